// Stand-in for Minecraft's raycast context (class_3959): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3959 {
}
