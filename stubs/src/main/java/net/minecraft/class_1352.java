// Stand-in for Minecraft's AI goal (intermediary class_1352); not the real game. Goals are kept but not run here.
package net.minecraft;

/**
 * Empty here; the game's goal has start, tick and stop hooks.
 */
public abstract class class_1352 {
}
