// Stand-in for Minecraft's player renderer (not the real thing): only the target of a client mixin.
package net.minecraft;

public class class_1007 {
}
