// Stand-in for Minecraft's default attribute container (class_5132): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_5132 {
}
