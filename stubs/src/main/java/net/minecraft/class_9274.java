// Stand-in for Minecraft's attribute modifier slot (class_9274): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public enum class_9274 {
}
