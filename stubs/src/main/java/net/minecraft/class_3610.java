// Stand-in for Minecraft's fluid state (class_3610): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3610 {
}
