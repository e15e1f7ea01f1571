// Stand-in for Minecraft's container click packet (intermediary class_2813); not the real game. Named by a mixin only.
package net.minecraft;

public class class_2813 implements class_2596<class_2792> {}
