// Stand-in for Minecraft's dynamic registry manager (class_5455): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_5455 extends class_7225.class_7874 {
}
