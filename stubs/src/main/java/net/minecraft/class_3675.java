// Stand-in for Minecraft's input utilities (not the real thing): there is no keyboard, so a key reads as held only
// while the host (or a test) holds it in HELD.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class class_3675 {
    /** The key codes held down. */
    public static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    public static boolean method_15987(long window, int key) {
        // The window is ignored here, whereas Minecraft asks GLFW for the key state.
        return HELD.contains(key);
    }

    private class_3675() {
    }
}
