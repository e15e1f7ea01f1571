// Stand-in for Minecraft's world renderer (not the real thing): this host keeps no light levels, so
// every position reads as fully lit.
package net.minecraft;

public final class class_761 {
    public static int method_23794(class_1937 world, class_2338 pos) {
        return 0xF000F0;
    }

    private class_761() {
    }
}
