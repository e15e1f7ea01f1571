// Stand-in for Minecraft's spawn data (intermediary class_1315); not the real game. Named by a mixin only.
package net.minecraft;

public interface class_1315 {}
