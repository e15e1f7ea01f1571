// Stand-in for Minecraft's packet codec (class_9139): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_9139<B, V> {
}
