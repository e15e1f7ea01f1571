// Stand-in for Minecraft's screen handler property (class_3915): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public abstract class class_3915 {
}
