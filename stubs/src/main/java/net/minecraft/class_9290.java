// Stand-in for Minecraft's lore component (class_9290): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_9290() {
}
