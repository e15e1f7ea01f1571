// Stand-in for Minecraft's loot context parameter (intermediary class_169); not the real game. A name for a value of type T.
package net.minecraft;

public record class_169<T>(class_2960 comp_1890) {}
