// Stand-in for Minecraft's server world (class_3218): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3218 extends class_1937 {
}
