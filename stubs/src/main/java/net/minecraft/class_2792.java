// Stand-in for Minecraft's server play packet listener (intermediary class_2792); not the real game.
package net.minecraft;

public interface class_2792 {}
