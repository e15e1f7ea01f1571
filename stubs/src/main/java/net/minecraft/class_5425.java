// Stand-in for Minecraft's server world access (class_5425): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_5425 {
}
