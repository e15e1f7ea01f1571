package dev.drasafen.game;

/**
 * A mob that remembers the spawn reason it was finalized with. WishSpawnOriginMixin adds it to
 * every mob; WishDrops reads it to tell natural mobs from farmed or summoned ones.
 */
public interface WishSpawnOrigin {
    /** The spawn reason's constant name, or "" when it is unknown. */
    String drasafen$spawnOrigin();
}
