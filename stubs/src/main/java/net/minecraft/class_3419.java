// Stand-in for Minecraft's sound category (class_3419): not the real game enum.
package net.minecraft;

public enum class_3419 {
	field_15245, field_15248, field_15251, field_15256
}
