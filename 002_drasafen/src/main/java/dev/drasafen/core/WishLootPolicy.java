/*
 * Maps a loot table id to the wish roll it allows, if any: the source whose chance and tier shares
 * apply, and whether the roll is per player or per chest. The checks run from most specific to
 * most general, and anything that reaches the end is an ordinary structure chest.
 */
package dev.drasafen.core;

import java.util.Optional;
import java.util.Set;

/**
 * Which loot tables may hold a wish. Trial-chamber vault rewards are rolled once per player and
 * vault; structure chests once per chest, for whoever opens it first.
 */
public final class WishLootPolicy {
    /** The source whose chance and tier shares a container's roll uses, and whether it is per player. */
    public record Reward(WishDropEconomy.Source source, boolean perPlayer) {}

    /** Treasure chests of the hardest structures, rolled as ELITE. */
    private static final Set<String> TREASURE = Set.of("minecraft:chests/end_city_treasure",
            "minecraft:chests/ancient_city", "minecraft:chests/bastion_treasure", "minecraft:chests/woodland_mansion",
            "minecraft:chests/stronghold_library");

    /**
     * Vault rewards (chests/trial_chambers/reward…) are per player and ELITE; treasure chests are
     * ELITE; other structure chests are HOSTILE. Village and bonus chests, and every table that is
     * not a vanilla chest, hold no wish.
     */
    public static Optional<Reward> reward(String tableId) {
        // A null id, or any table outside vanilla chests such as entity or block loot, returns
        // empty.
        if (tableId == null || !tableId.startsWith("minecraft:chests/")) return Optional.empty();
        // Checked first and by prefix, so "minecraft:chests/trial_chambers/reward_rare" is a
        // per-player ELITE roll while "trial_chambers/corridor" falls through to HOSTILE.
        if (tableId.startsWith("minecraft:chests/trial_chambers/reward"))
            return Optional.of(new Reward(WishDropEconomy.Source.ELITE, true));
        if (TREASURE.contains(tableId)) return Optional.of(new Reward(WishDropEconomy.Source.ELITE, false));
        // The prefix covers every village chest; the bonus chest must match exactly.
        if (tableId.startsWith("minecraft:chests/village/") || tableId.equals("minecraft:chests/spawn_bonus_chest"))
            return Optional.empty();
        // Every other vanilla chest, such as "minecraft:chests/simple_dungeon", rolls once per
        // chest as HOSTILE.
        return Optional.of(new Reward(WishDropEconomy.Source.HOSTILE, false));
    }

    private WishLootPolicy() {}
}
