// Stand-in for Minecraft's flat generator layer (class_3229): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3229 {
}
