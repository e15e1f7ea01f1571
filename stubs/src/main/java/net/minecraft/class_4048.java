// Stand-in for Minecraft's entity dimensions (class_4048): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_4048(float comp_2185, float comp_2186) {
}
