// Stand-in for Minecraft's entity hit result (class_3966): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3966 extends class_239 {
}
