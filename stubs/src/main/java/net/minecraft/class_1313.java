// Stand-in for Minecraft's movement type (intermediary class_1313); not the real game.
package net.minecraft;

/**
 * Only two of the game's five movement types exist here.
 */
public enum class_1313 { field_6308, field_6305 }
