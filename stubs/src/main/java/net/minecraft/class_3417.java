// Stand-in for Minecraft's sound event constants (class_3417): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_3417 {
}
