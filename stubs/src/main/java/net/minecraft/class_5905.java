// Stand-in for Minecraft's title fade packet (class_5905): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_5905() {
}
