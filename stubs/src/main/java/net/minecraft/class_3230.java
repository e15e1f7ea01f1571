// Stand-in for Minecraft's chunk ticket type (class_3230): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_3230<T> {
}
