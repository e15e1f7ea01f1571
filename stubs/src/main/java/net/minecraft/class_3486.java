// Stand-in for Minecraft's fluid tags (class_3486): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_3486 {
}
