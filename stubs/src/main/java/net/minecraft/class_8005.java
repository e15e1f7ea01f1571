// Stand-in for Minecraft's advancement display tree (class_8005): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_8005 {
}
