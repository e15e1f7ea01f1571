// Stand-in for Minecraft's spawn group (intermediary class_1311); not the real game.
package net.minecraft;

/**
 * Only three of the game's spawn groups exist in this stub.
 */
public enum class_1311 { field_6302, field_6294, field_17715 }
