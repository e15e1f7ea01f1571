// Stand-in for Minecraft's item group keys (class_7706): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_7706 {
}
