// Stand-in for Minecraft's weighted sound set (not the real thing): an id and an optional subtitle.
package net.minecraft;

public record class_1146(class_2960 id, String subtitle) {
}
