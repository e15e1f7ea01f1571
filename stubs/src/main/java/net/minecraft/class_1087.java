// Stand-in for Minecraft's baked model (not the real thing): only named by a client mixin.
package net.minecraft;

public interface class_1087 {
}
