// Stand-in for Minecraft's block entity renderer factory (not the real thing): it builds a renderer
// from a context.
package net.minecraft;

public interface class_5614<T extends class_2586> {
    class_827<T> create(class_5615 context);

    /**
     * Empty here; Minecraft's context also hands out models, dispatchers and the font.
     */
    final class class_5615 {
    }
}
