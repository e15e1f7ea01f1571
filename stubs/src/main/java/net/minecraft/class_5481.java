// Stand-in for Minecraft's ordered text (not the real thing): one line of plain text.
package net.minecraft;

public record class_5481(String text) {
}
