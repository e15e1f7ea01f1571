// Stand-in for Minecraft's registry keys (class_7924): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_7924 {
}
