// Stand-in for Minecraft's world save path (class_5218): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public final class class_5218 {
}
