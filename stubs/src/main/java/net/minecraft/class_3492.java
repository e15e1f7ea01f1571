// Stand-in for Minecraft's structure placement data (class_3492): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3492 {
}
