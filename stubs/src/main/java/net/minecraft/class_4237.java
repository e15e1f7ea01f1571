// Stand-in for Minecraft's sound loader (not the real thing): only the target of a client mixin.
package net.minecraft;

/**
 * This class is empty here; the game's sound loader loads and caches sound files.
 */
public class class_4237 {
}
