// Stand-in for Minecraft's entity pose (class_4050): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public enum class_4050 {
}
