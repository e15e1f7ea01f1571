// Stand-in for Minecraft's spawn reason (class_3730): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public enum class_3730 {
}
