// Stand-in for Minecraft's native image (not the real thing): an in-memory grid of ABGR pixels,
// read from PNG with javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useStb is ignored and the pixels live in a Java array; the game's image allocates native
     * memory.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    /**
     * Decodes with javax.imageio here; the game's image decodes with STB.
     */
    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) throw new IOException("Not a readable image");
        class_1011 image = new class_1011(read.getWidth(), read.getHeight(), true);
        for (int y = 0; y < image.height; y++) for (int x = 0; x < image.width; x++) {
            int argb = read.getRGB(x, y);
            image.method_4305(x, y, argb & 0xFF00FF00 | argb >>> 16 & 0xFF | (argb & 0xFF) << 16);
        }
        return image;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public int method_4315(int x, int y) {
        return pixels()[y * width + x];
    }

    public void method_4305(int x, int y, int abgr) {
        pixels()[y * width + x] = abgr;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
