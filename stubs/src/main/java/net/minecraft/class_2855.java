// Stand-in for Minecraft's item rename packet (intermediary class_2855); not the real game. Named by a mixin only.
package net.minecraft;

public class class_2855 implements class_2596<class_2792> {}
