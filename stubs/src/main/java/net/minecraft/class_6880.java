// Stand-in for Minecraft's registry entry (class_6880): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_6880<T> {
}
