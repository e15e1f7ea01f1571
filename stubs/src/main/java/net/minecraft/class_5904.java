// Stand-in for Minecraft's title packet (class_5904): not the real game class; carries the title text.
package net.minecraft;

public record class_5904(class_2561 comp_2979) implements class_2596<Object> {
}
