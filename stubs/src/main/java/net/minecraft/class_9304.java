// Stand-in for Minecraft's item enchantments component (class_9304): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_9304() {
}
