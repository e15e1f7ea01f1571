// Stand-in for Minecraft's container component (class_9288): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_9288() {
}
