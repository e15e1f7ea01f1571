// Stand-in for Minecraft's creative slot packet (intermediary class_2873); not the real game. Named by a mixin only.
package net.minecraft;

public class class_2873 implements class_2596<class_2792> {}
