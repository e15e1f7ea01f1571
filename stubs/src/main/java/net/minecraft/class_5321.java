// Stand-in for Minecraft's registry key (class_5321): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_5321<T> {
}
