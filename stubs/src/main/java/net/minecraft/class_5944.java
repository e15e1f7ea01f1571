// Stand-in for Minecraft's shader program (not the real thing): a handle with no GPU program.
package net.minecraft;

public class class_5944 {
}
