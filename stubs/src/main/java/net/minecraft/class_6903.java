// Stand-in for Minecraft's registry ops (class_6903): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_6903 {
}
