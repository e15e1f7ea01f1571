// Stand-in for Minecraft's shape context (class_3726): not the real game interface; who asks for a shape.
package net.minecraft;

public interface class_3726 {
}
