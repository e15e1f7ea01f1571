// Stand-in for Minecraft's title packet (class_5904): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_5904() {
}
