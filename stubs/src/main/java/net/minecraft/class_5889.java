// Stand-in for Minecraft's world border size packet (class_5889): not the real game class; carries the border.
package net.minecraft;

public record class_5889(class_2784 border) implements class_2596<Object> {
}
