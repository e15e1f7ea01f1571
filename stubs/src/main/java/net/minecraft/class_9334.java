// Stand-in for Minecraft's data component types (class_9334): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_9334 {
}
