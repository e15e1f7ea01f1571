// Stand-in for Minecraft's repair item recipe (class_4317): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_4317 {
}
