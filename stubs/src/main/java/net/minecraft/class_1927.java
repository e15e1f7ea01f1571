// Stand-in for Minecraft's explosion (intermediary class_1927); not the real game. Named by a mixin only.
package net.minecraft;

public class class_1927 {}
