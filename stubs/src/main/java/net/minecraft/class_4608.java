// Stand-in for Minecraft's overlay texture (not the real thing): packs the overlay coordinates, the
// second telling a hurt tint (3) from none (10).
package net.minecraft;

public final class class_4608 {
    public static final int field_21444 = method_23624(0, false);

    public static int method_23624(float whiteness, boolean hurt) {
        return (int) (whiteness * 15) | (hurt ? 3 : 10) << 16;
    }

    private class_4608() {
    }
}
