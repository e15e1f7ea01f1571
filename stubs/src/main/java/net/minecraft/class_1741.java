// Stand-in for Minecraft's armour material (intermediary class_1741); not the real game.
package net.minecraft;

public record class_1741(int comp_2298) {}
