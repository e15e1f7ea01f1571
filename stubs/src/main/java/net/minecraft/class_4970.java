// Stand-in for Minecraft's abstract block (class_4970): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public abstract class class_4970 {
}
