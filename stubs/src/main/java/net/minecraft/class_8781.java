// Stand-in for Minecraft's placed advancement (class_8781): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_8781 {
}
