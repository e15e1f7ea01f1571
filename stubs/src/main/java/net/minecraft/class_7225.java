// Stand-in for Minecraft's registry wrapper (class_7225): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_7225<T> {
}
