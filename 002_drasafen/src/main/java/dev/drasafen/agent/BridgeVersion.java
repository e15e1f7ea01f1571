/*
 * Gathers the version-specific calls AgentBridge uses: the fixed version string "1.21.1", a string
 * derived from a class_3218, and the class_3218 reached from a player.
 */
package dev.drasafen.agent;

import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Minecraft-version seam for the optional external harness. */
final class BridgeVersion {
    static String minecraft() { return "1.21.1"; }
    static String dimension(class_3218 world) { return world.method_27983().method_29177().toString(); }
    static class_3218 level(class_3222 player) { return player.method_51469(); }
}
