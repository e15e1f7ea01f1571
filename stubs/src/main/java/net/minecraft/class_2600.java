// Stand-in for Minecraft's network thread helpers (intermediary class_2600); not the real game.
package net.minecraft;

public final class class_2600 {
    private class_2600() {}

    /** Makes sure the packet is handled on the server thread; packets are already handled there in this host. */
    public static <T> void method_11073(class_2596<T> packet, T listener, class_3218 world) {}
}
