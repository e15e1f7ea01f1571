// Stand-in for Minecraft's prioritized goal (class_4135): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_4135 {
}
