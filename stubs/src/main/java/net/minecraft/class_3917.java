// Stand-in for Minecraft's screen handler type (class_3917): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3917<T extends class_1703> {
}
