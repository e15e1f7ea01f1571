// Stand-in for Minecraft's warden entity (class_7260): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public abstract class class_7260 extends class_1588 {
}
