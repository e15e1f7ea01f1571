// Stand-in for Minecraft's world view (class_4538): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_4538 {
}
