// Stand-in for Minecraft's custom NBT data component (class_9279): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_9279 {
}
