// Stand-in for Minecraft's campfire block (class_3922): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3922 extends class_2248 {
}
