// Stand-in for Minecraft's block hit result (class_3965): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3965 extends class_239 {
}
