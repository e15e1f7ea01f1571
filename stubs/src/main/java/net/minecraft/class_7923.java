// Stand-in for Minecraft's registries (class_7923): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_7923 {
}
