// Stand-in for Minecraft's vertex consumer provider (not the real thing): the consumer to write a
// render layer's vertices into.
package net.minecraft;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);
}
