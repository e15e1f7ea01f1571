// Stand-in for Minecraft's registry entry list (class_6885): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_6885<T> {
}
