// Stand-in for Minecraft's block render type (intermediary class_2464); not the real game.
package net.minecraft;

public enum class_2464 { field_11455, field_11458 }
