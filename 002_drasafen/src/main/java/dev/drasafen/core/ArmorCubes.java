package dev.drasafen.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Cubes worn on top of armor. Each cube hangs on a body bone and is painted in one palette
 * ink. The worn model uses a 128x128 texture; the atlas is painted at 2 pixels per texture unit,
 * so it is 256x256.
 */
public final class ArmorCubes {
    /** Upper bound, matching the capability map's armor_cubes_max. */
    public static final int MAX = 56;
    private static final int TEXTURE = 128;
    private static final int SCALE = 2;

    private ArmorCubes() {}

    /**
     * One worn cube. bone is head, body, left_arm, right_arm, left_leg or right_leg; x, y, z is
     * its low corner in that bone's model space (pixels, y down, as in the player model) and w, h,
     * d its size; pitch, yaw and roll (degrees) turn it about its own centre. emissive cubes also
     * glow.
     */
    public record Cube(String bone, float x, float y, float z, float w, float h, float d,
                       float pitch, float yaw, float roll, int ink, boolean emissive) {}

    /**
     * A cube placed for the model builder: its texture corner (u, v) in the 128x128 texture, its
     * offset and size relative to its pivot, the pivot in bone space and the turn in radians.
     */
    public record Baked(String bone, int u, int v, boolean mirror, float ox, float oy, float oz,
                        float w, float h, float d, float px, float py, float pz,
                        float pitch, float yaw, float roll) {}

    /**
     * Lays every cube's texture net out in rows across the 128x128 texture, in list order. A net is
     * 2(w+d) wide and d+h tall. Throws IllegalArgumentException for too many cubes, a bad size or
     * nets that do not fit.
     */
    public static List<Baked> bake(List<Cube> cubes) {
        if (cubes.size() > MAX) throw new IllegalArgumentException("At most " + MAX + " armor cubes");
        List<Baked> baked = new ArrayList<>();
        int u = 0, v = 0, rowHeight = 0;
        for (Cube c : cubes) {
            if (!(c.w() > 0 && c.h() > 0 && c.d() > 0 && c.w() <= 64 && c.h() <= 64 && c.d() <= 64))
                throw new IllegalArgumentException("Armor cube sizes must be within 0..64");
            int width = (int) Math.ceil(2 * (c.w() + c.d())), height = (int) Math.ceil(c.d() + c.h());
            if (u + width > TEXTURE) { u = 0; v += rowHeight; rowHeight = 0; }
            if (width > TEXTURE || v + height > TEXTURE)
                throw new IllegalArgumentException("Armor cubes do not fit their 128x128 texture");
            float rad = (float) (Math.PI / 180);
            baked.add(new Baked(c.bone(), u, v, false, -c.w() / 2, -c.h() / 2, -c.d() / 2, c.w(), c.h(), c.d(),
                    c.x() + c.w() / 2, c.y() + c.h() / 2, c.z() + c.d() / 2,
                    c.pitch() * rad, c.yaw() * rad, c.roll() * rad));
            u += width;
            rowHeight = Math.max(rowHeight, height);
        }
        return baked;
    }

    /** Paints each cube's net in its ink: {base, glow}, 256x256 ARGB each, glow only for emissive cubes. */
    public static int[][] paint(List<Cube> cubes, List<String> palette) {
        int size = TEXTURE * SCALE;
        int[] base = new int[size * size], glow = new int[size * size];
        List<Baked> baked = bake(cubes);
        for (int i = 0; i < baked.size(); i++) {
            Baked b = baked.get(i);
            Cube c = cubes.get(i);
            int color = VisualDesign.argb(palette, c.ink());
            int x1 = (int) Math.ceil((b.u() + 2 * (b.w() + b.d())) * SCALE);
            int y1 = (int) Math.ceil((b.v() + b.d() + b.h()) * SCALE);
            for (int y = b.v() * SCALE; y < y1; y++)
                for (int x = b.u() * SCALE; x < x1; x++) {
                    base[y * size + x] = color;
                    if (c.emissive()) glow[y * size + x] = color;
                }
        }
        return new int[][] {base, glow};
    }
}
