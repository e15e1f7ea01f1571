// Stand-in for Minecraft's buffer renderer (not the real thing): drawing a built buffer does nothing.
package net.minecraft;

public final class class_286 {
    public static void method_43433(class_287 built) {
    }

    private class_286() {
    }
}
