// Stand-in for Minecraft's entity pose (class_4050): not the real game enum; only named as a parameter type.
package net.minecraft;

public enum class_4050 {
}
