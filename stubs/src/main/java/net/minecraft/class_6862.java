// Stand-in for Minecraft's tag key (class_6862): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_6862<T>() {
}
