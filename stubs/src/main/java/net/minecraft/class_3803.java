// Stand-in for Minecraft's grindstone screen handler (class_3803): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3803 extends class_1703 {
}
