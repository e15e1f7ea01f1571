// Stand-in for Minecraft's input utilities (not the real thing): there is no keyboard, so no key
// reads as held.
package net.minecraft;

public final class class_3675 {
    public static boolean method_15987(long window, int key) {
        return false;
    }

    private class_3675() {
    }
}
