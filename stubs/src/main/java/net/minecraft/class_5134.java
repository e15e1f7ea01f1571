// Stand-in for Minecraft's entity attribute constants (class_5134): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_5134 {
}
