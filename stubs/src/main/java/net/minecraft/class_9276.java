// Stand-in for Minecraft's bundle contents component (class_9276): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_9276() {
}
