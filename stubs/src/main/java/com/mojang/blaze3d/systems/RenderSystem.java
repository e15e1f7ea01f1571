// Stand-in for the game's RenderSystem (not the real thing): keeps the render state the project sets and reads
// back (shader, textures and colour), and draws nothing. A texture set by identifier gets a
// stable number, as a GPU texture id would be.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

public final class RenderSystem {
    private static Supplier<class_5944> shader = () -> null;
    private static final int[] TEXTURES = new int[12];
    private static final Map<class_2960, Integer> TEXTURE_IDS = new HashMap<>();
    private static final float[] COLOR = {1, 1, 1, 1};

    private RenderSystem() {}

    public static class_5944 getShader() { return shader.get(); }
    /**
     * Stores the supplier and calls it on every getShader; the game's RenderSystem calls it once,
     * when the shader is set.
     */
    public static void setShader(Supplier<class_5944> program) { shader = program; }

    public static int getShaderTexture(int unit) { return TEXTURES[unit]; }
    public static void setShaderTexture(int unit, int texture) { TEXTURES[unit] = texture; }

    public static void setShaderTexture(int unit, class_2960 texture) {
        TEXTURES[unit] = TEXTURE_IDS.computeIfAbsent(texture, unused -> TEXTURE_IDS.size() + 1);
    }

    public static float[] getShaderColor() { return COLOR; }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        COLOR[0] = red;
        COLOR[1] = green;
        COLOR[2] = blue;
        COLOR[3] = alpha;
    }

    // Blend, depth and cull switches have no state to keep: nothing is drawn.
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean write) {}
    public static void enableCull() {}
    public static void disableCull() {}
}
