// Stand-in for Minecraft's entity pose (class_4050): not the real game enum; only the pose an entity stands in.
package net.minecraft;

public enum class_4050 {
	field_18076
}
