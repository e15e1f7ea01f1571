// Stand-in for Minecraft's random source (class_5819): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_5819 {
}
