// Stand-in for Minecraft's container button click packet (intermediary class_2811); not the real game. Named by a mixin only.
package net.minecraft;

public class class_2811 implements class_2596<class_2792> {}
