// Stand-in for Minecraft's textured model data (not the real thing): a model tree and its texture
// size, from which model parts are built.
package net.minecraft;

public record class_5607(class_5609 data, int textureWidth, int textureHeight) {
    public static class_5607 method_32110(class_5609 data, int textureWidth, int textureHeight) {
        return new class_5607(data, textureWidth, textureHeight);
    }

    public class_630 method_32109() {
        // Texture size is unused here; Minecraft maps each cuboid's texture with it.
        return data.method_32111().build();
    }
}
