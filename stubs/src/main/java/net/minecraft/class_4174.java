// Stand-in for Minecraft's food component (class_4174): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_4174() {
}
