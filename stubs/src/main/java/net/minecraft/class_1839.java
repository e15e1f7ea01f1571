// Stand-in for Minecraft's item use action (intermediary class_1839); not the real game.
package net.minecraft;

public enum class_1839 { field_8952, field_8950, field_8946, field_8953 }
