// Stand-in for Minecraft's title fade packet (class_5905): not the real game class; fade in, stay and fade out ticks.
package net.minecraft;

public record class_5905(int comp_2980, int comp_2981, int comp_2982) implements class_2596<Object> {
}
