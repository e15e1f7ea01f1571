// Stand-in for Minecraft's trade selection packet (intermediary class_2863); not the real game. Named by a mixin only.
package net.minecraft;

public class class_2863 implements class_2596<class_2792> {}
