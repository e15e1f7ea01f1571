// Stand-in for Minecraft's selected slot packet (intermediary class_2735); not the real game.
package net.minecraft;

public record class_2735(int comp_2911) implements class_2596<Object> {
}
