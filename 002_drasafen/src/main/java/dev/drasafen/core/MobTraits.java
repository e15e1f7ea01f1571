/*
 * A record of loot behavior that the constructor normalizes and that checked() validates on demand
 * before it is used.
 */
package dev.drasafen.core;

import java.util.List;

/**
 * What a creature creation counts as and what it drops. nativeType is the vanilla entity type it
 * counts as (null for none); lootMode is vanilla (the loot table, or the native type's), drops
 * (the listed drops) or self (its own item).
 */
public record MobTraits(String nativeType, String lootTable, String lootMode, boolean ownerPickup, List<Drop> drops) {
    /** A drop rolled with the given chance, in a count from min to max; item is an item id or "discovery:id". */
    public record Drop(String item, double chance, int min, int max) {}

    public MobTraits {
        // A null list becomes empty and any other list is copied unmodifiable, so drops is never
        // null.
        drops = drops == null ? List.of() : List.copyOf(drops);
    }

    /** Rejects an unknown loot mode and drops that cannot be rolled. Returns this. */
    public MobTraits checked() {
        if (!List.of("vanilla", "drops", "self").contains(lootMode))
            throw new IllegalArgumentException("lootMode must be vanilla, drops or self");
        // The negated range test also rejects a NaN chance, because every comparison with NaN is
        // false. A drop with min 2 and max 1 fails, and one with min 0 and max 0 passes.
        for (Drop d : drops)
            if (d == null || d.item() == null || d.item().isBlank() || !(d.chance() >= 0 && d.chance() <= 1)
                    || d.min() < 0 || d.max() < d.min())
                throw new IllegalArgumentException("Each drop needs an item, a chance of 0..1 and 0 <= min <= max");
        return this;
    }
}
