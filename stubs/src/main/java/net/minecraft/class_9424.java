// Stand-in for Minecraft's tool component (class_9424): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_9424() {
}
