// Stand-in for Minecraft's window (not the real thing): a framebuffer size and a GUI scale that
// gives the scaled size screens are laid out at. There is no real window behind it.
package net.minecraft;

public class class_1041 {
    private final int width;
    private final int height;
    private double scale;

    public class_1041(int width, int height) {
        this.width = width;
        this.height = height;
        scale = method_4476(0, false);
    }

    /** The largest scale (up to the chosen one; 0 chooses none) that keeps 320x240 on screen. */
    public int method_4476(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        // With forceUnicode, an odd scale above 1 drops by one here; the game's window raises it
        // by one.
        if (forceUnicode && scale % 2 != 0 && scale > 1) scale--;
        return scale;
    }

    public void method_15997(double scale) {
        this.scale = scale;
    }

    public double method_4495() {
        return scale;
    }

    public int method_4489() {
        return width;
    }

    public int method_4506() {
        return height;
    }

    public int method_4486() {
        return (int) Math.ceil(width / scale);
    }

    public int method_4502() {
        return (int) Math.ceil(height / scale);
    }

    /**
     * Always 0 here, not a GLFW window handle.
     */
    public long method_4490() {
        return 0L;
    }
}
