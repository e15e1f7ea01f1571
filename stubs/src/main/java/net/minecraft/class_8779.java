// Stand-in for Minecraft's advancement entry (class_8779): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_8779() {
}
