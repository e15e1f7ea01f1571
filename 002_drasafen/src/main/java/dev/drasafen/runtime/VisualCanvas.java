/*
 * Defines the drawing and sound surface that visual scripts draw through. Textures are registered
 * by name with RGBA pixels and then used by world-space quads, billboards and lines, and by
 * screen-space text, rectangles and images; model part poses, camera and screen mode are set here
 * too. Default methods build a box from six quads and a sound from SoundSynthesis output, both
 * resting on the abstract primitives.
 */
package dev.drasafen.runtime;

import net.minecraft.class_243;

public interface VisualCanvas {
    void texture(String name, int width, int height, int[] rgba);

    void quad(String texture, class_243 a, class_243 b, class_243 c, class_243 d,
            float u0, float v0, float u1, float v1, int tint, boolean luminous);

    /**
     * Draws an axis-aligned box as six quads, each using the full texture (UV 0,0 to 1,1) with the
     * same tint and luminous flag.
     */
    default void box(String texture, class_243 min, class_243 max, int tint, boolean luminous) {
        // Rejects null corners, a non-finite sum of the two method_1027 values (NaN included), and
        // any axis where max does not exceed min, so a flat or inverted box throws instead of
        // drawing degenerate faces.
        if (min == null || max == null || !Double.isFinite(min.method_1027() + max.method_1027())
                || max.field_1352 <= min.field_1352 || max.field_1351 <= min.field_1351
                || max.field_1350 <= min.field_1350) {
            throw new IllegalArgumentException("Box needs finite positive dimensions");
        }
        // Corner names give x, y, z in that order, with 0 taking the min coordinate and 1 the max;
        // for example p110 is (max x, max y, min z).
        class_243 p000 = new class_243(min.field_1352, min.field_1351, min.field_1350);
        class_243 p010 = new class_243(min.field_1352, max.field_1351, min.field_1350);
        class_243 p110 = new class_243(max.field_1352, max.field_1351, min.field_1350);
        class_243 p100 = new class_243(max.field_1352, min.field_1351, min.field_1350);
        class_243 p001 = new class_243(min.field_1352, min.field_1351, max.field_1350);
        class_243 p011 = new class_243(min.field_1352, max.field_1351, max.field_1350);
        class_243 p111 = new class_243(max.field_1352, max.field_1351, max.field_1350);
        class_243 p101 = new class_243(max.field_1352, min.field_1351, max.field_1350);
        // Faces in call order: min z, max z, min x, max x, max y, min y.
        quad(texture, p000, p010, p110, p100, 0, 0, 1, 1, tint, luminous);
        quad(texture, p101, p111, p011, p001, 0, 0, 1, 1, tint, luminous);
        quad(texture, p001, p011, p010, p000, 0, 0, 1, 1, tint, luminous);
        quad(texture, p100, p110, p111, p101, 0, 0, 1, 1, tint, luminous);
        quad(texture, p010, p011, p111, p110, 0, 0, 1, 1, tint, luminous);
        quad(texture, p001, p000, p100, p101, 0, 0, 1, 1, tint, luminous);
    }

    void billboard(String texture, class_243 center, float width, float height,
            float roll, int tint, boolean luminous);

    void line(class_243 a, class_243 b, float width, int color);

    void text(String value, int x, int y, int color);

    void rect(int x, int y, int width, int height, int color);

    void image(String texture, int x, int y, int width, int height, int tint);

    void pose(int part, class_243 position, class_243 rotation, class_243 scale);

    void camera(float yaw, float pitch, float distance);

    void screen(String mode, boolean freeLook);

    void defineSound(String id, int sampleRate, float[] monoSamples);

    /**
     * SoundSynthesis renders a sweep from startHz to endHz with the given noise and seed into mono
     * samples at its own SAMPLE_RATE, and those samples are registered through the primitive
     * overload under id.
     */
    default void defineSound(String id, String waveform, double seconds,
            double startHz, double endHz, double noise, long seed) {
        defineSound(id, SoundSynthesis.SAMPLE_RATE, SoundSynthesis.render(waveform, seconds,
                startHz, endHz, noise, seed));
    }

    void playSound(String id, class_243 position, float volume, float pitch);
}
