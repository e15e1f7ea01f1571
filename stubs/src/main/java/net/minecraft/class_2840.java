// Stand-in for Minecraft's recipe placing packet (intermediary class_2840); not the real game. Named by a mixin only.
package net.minecraft;

public class class_2840 implements class_2596<class_2792> {}
