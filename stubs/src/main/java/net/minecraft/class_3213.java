// Stand-in for Minecraft's server boss bar (class_3213): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3213 {
}
