// Stand-in for Minecraft's loot context parameters (class_8567): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_8567 {
}
