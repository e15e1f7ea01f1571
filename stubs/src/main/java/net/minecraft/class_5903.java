// Stand-in for Minecraft's subtitle packet (class_5903): not the real game class; carries the subtitle text.
package net.minecraft;

public record class_5903(class_2561 comp_2978) implements class_2596<Object> {
}
