// Stand-in for Minecraft's registry byte buffer (class_9129): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_9129 extends class_2540 {
}
