/*
 * Static helpers that read a typed value from an NBT compound only when the key is present and
 * return the given fallback otherwise, plus one that sets a player's selected inventory slot
 * directly.
 */
package dev.drasafen.game;

import net.minecraft.class_2487;
import net.minecraft.class_3222;

/** Centralized small version differences. */
public final class Compat {
    /**
     * The fallback covers only a missing key; when the key is present, the type-specific getter is
     * used.
     */
    public static String getString(class_2487 tag, String key, String fallback) { return tag.method_10545(key) ? tag.method_10558(key) : fallback; }
    public static int getInt(class_2487 tag, String key, int fallback) { return tag.method_10545(key) ? tag.method_10550(key) : fallback; }
    public static long getLong(class_2487 tag, String key, long fallback) { return tag.method_10545(key) ? tag.method_10537(key) : fallback; }
    public static float getFloat(class_2487 tag, String key, float fallback) { return tag.method_10545(key) ? tag.method_10583(key) : fallback; }
    public static double getDouble(class_2487 tag, String key, double fallback) { return tag.method_10545(key) ? tag.method_10574(key) : fallback; }
    public static boolean getBoolean(class_2487 tag, String key, boolean fallback) { return tag.method_10545(key) ? tag.method_10577(key) : fallback; }
    public static byte getByte(class_2487 tag, String key, byte fallback) { return tag.method_10545(key) ? tag.method_10571(key) : fallback; }
    public static short getShort(class_2487 tag, String key, short fallback) { return tag.method_10545(key) ? tag.method_10568(key) : fallback; }
    /**
     * Writes the slot field directly with no range check, so the caller must pass a valid slot
     * index.
     */
    public static void selectSlot(class_3222 player, int slot) { player.method_31548().field_7545 = slot; }
    private Compat() {}
}
