// Stand-in for Minecraft's beacon update packet (intermediary class_2866); not the real game. Named by a mixin only.
package net.minecraft;

public class class_2866 implements class_2596<class_2792> {}
