// Stand-in for Minecraft's property delegate (class_3913): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_3913 {
}
