// Stand-in for Minecraft's subtitle packet (class_5903): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_5903() {
}
