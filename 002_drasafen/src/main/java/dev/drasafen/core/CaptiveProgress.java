/*
 * Keeps one player's Captive ledger: a set of advancement ids already counted, and three counts of
 * wish items still owed. A ledger read back from JSON goes through checked before use. baseline
 * then records the advancements held when the mode began, without awarding them. complete counts
 * each later advancement once, and its ordinal is the set's new size.
 */
package dev.drasafen.core;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A player's Captive ledger, kept as JSON in the player's data: the eligible advancements already
 * counted, and wish items still waiting for inventory space.
 */
public final class CaptiveProgress {
    /** The result of counting one new advancement: ordinal is how many this player has counted so far. */
    public record Award(int ordinal) {}

    /** False until the advancements the player had before the mode counted are recorded. */
    public boolean initialized;
    /**
     * Advancement ids in first-counted order. checked rebuilds this as a LinkedHashSet, so a
     * repeated id is stored once and complete can rely on add returning false for it.
     */
    public Collection<String> earned = new LinkedHashSet<>();
    /** Wish items owed to the player. */
    public int shards, crystals, hearts;

    /** Rejects a ledger that cannot be right. Returns this. */
    public CaptiveProgress checked() {
        if (earned == null || earned.stream().anyMatch(id -> id == null || id.isBlank())
                || shards < 0 || crystals < 0 || hearts < 0)
            throw new IllegalArgumentException("Invalid Captive ledger");
        earned = new LinkedHashSet<>(earned);
        return this;
    }

    /** Counts advancements the player already holds, without awarding them, and marks the ledger initialized. */
    public void baseline(List<String> existing) {
        earned.addAll(existing);
        initialized = true;
    }

    /**
     * Counts a newly completed advancement, or returns null when it was already counted. With
     * legacyReward, the award also owes the player one wish shard, as the mode once paid.
     */
    public Award complete(String advancement, boolean legacyReward) {
        if (!earned.add(advancement)) return null;
        if (legacyReward) shards++;
        // Baseline entries count toward the ordinal: after a baseline of three advancements, the
        // first new one returns Award(4).
        return new Award(earned.size());
    }
}
