// Stand-in for Minecraft's shape context (class_3726): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_3726 {
}
