// Stand-in for Minecraft's attribute modifiers component (class_9285): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_9285() {
}
