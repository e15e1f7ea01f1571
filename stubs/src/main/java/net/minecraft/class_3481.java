// Stand-in for Minecraft's block tags (class_3481): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_3481 {
}
