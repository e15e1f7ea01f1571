// Stand-in for Minecraft's flying item entity (class_3856): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_3856 {
}
