// Stand-in for Minecraft's world border size packet (class_5889): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_5889() {
}
