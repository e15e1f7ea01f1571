// Stand-in for Minecraft's tracked data key (intermediary class_2940); not the real game. An index and a value type.
package net.minecraft;

public record class_2940<T>(int comp_2327, class_2941<T> comp_2328) {}
