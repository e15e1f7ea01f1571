// Stand-in for Minecraft's spawn reason (class_3730): not the real game enum; the reasons named.
package net.minecraft;

public enum class_3730 {
	field_16467
}
