/*
 * Decides two-handed holding from the shape alone: only a non-null creation whose shape is "gun"
 * qualifies.
 */
package dev.drasafen.core;

/** How guns are handled. */
public final class GunHandling {
    private GunHandling() {}

    /** Guns are held with both hands. */
    public static boolean twoHanded(Discovery item) {
        return item != null && "gun".equals(item.shape());
    }
}
