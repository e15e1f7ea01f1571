/*
 * Generates a 16x16 ARGB pixel array for a Discovery, repeatably from its seed and id. Each pixel
 * is a random shade of the base colour or, one time in eight when flecked, the accent. Non-block
 * icons are then cut to a disc with a dark rim.
 */
package dev.drasafen.core;

import java.util.Random;

/**
 * The raster drawn for a creation without authored art: 16x16 ARGB in its colour, flecked with its
 * accent unless its pattern is plain, varied by its seed. The tile fills the square; the icon is a
 * round gem with a darker rim, or the tile itself for blocks.
 */
public final class ProceduralArt {
    private static final int SIZE = 16;

    private ProceduralArt() {}

    public static int[] pixels(Discovery d, boolean tile) {
        // Mixing in the id's hash keeps the output repeatable for one creation while two creations
        // that share a seed still differ.
        Random random = new Random(d.seed() ^ d.id().hashCode());
        int[] pixels = new int[SIZE * SIZE];
        boolean flecked = !"plain".equals(d.pattern());
        for (int i = 0; i < pixels.length; i++) {
            // Each pixel is the colour lightened or darkened by up to 12%, or the accent.
            int rgb = flecked && random.nextInt(8) == 0 ? d.accent() : shade(d.color(), 0.88 + random.nextDouble() * 0.24);
            pixels[i] = 0xFF000000 | rgb;
        }
        if (tile || "block".equals(d.family())) return pixels;
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++) {
                // Distance from the grid centre, measured at pixel centres: beyond 6.5 a pixel
                // becomes fully transparent, from 5.5 to 6.5 it becomes the 55% rim, and inside it
                // keeps its colour. Corner pixel (0,0) is about 10.6 away and clears.
                double r = Math.hypot(x + 0.5 - SIZE / 2.0, y + 0.5 - SIZE / 2.0);
                int i = y * SIZE + x;
                pixels[i] = r > 6.5 ? 0 : r > 5.5 ? 0xFF000000 | shade(d.color(), 0.55) : pixels[i];
            }
        return pixels;
    }

    private static int shade(int rgb, double factor) {
        // The clamp matters only for factors above 1: with factor 1.12, a channel of 240 gives 268
        // and is held at 255.
        int r = (int) Math.min(255, ((rgb >> 16) & 0xFF) * factor);
        int g = (int) Math.min(255, ((rgb >> 8) & 0xFF) * factor);
        int b = (int) Math.min(255, (rgb & 0xFF) * factor);
        return r << 16 | g << 8 | b;
    }
}
