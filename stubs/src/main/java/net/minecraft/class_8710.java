// Stand-in for Minecraft's custom payload (class_8710): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_8710 {
}
