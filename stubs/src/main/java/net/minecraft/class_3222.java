// Stand-in for Minecraft's server player (class_3222): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3222 extends class_1657 {
}
