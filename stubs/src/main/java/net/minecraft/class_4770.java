// Stand-in for Minecraft's fire block (class_4770): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_4770 extends class_2248 {
}
