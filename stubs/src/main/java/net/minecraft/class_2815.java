// Stand-in for Minecraft's container close packet (intermediary class_2815); not the real game. Named by a mixin only.
package net.minecraft;

public class class_2815 implements class_2596<class_2792> {}
