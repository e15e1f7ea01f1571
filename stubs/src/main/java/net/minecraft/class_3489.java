// Stand-in for Minecraft's item tags (class_3489): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_3489 {
}
