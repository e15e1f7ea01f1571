// Stand-in for Minecraft's feature flags (class_7701): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_7701 {
}
