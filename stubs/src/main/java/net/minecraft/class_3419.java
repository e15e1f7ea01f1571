// Stand-in for Minecraft's sound category (class_3419): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public enum class_3419 {
}
