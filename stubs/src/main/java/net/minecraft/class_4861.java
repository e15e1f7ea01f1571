// Stand-in for Minecraft's forging screen handler (class_4861): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public abstract class class_4861 extends class_1703 {
}
