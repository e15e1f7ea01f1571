// Stand-in for Minecraft's chunk section position (class_4076): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_4076 {
}
