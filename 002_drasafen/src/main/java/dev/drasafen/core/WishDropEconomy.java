/*
 * Keeps a world's record of wish rolls and claims, and computes each roll's chance and tier from a
 * Config. The constructor reads or starts the ledger and refuses a file whose region size differs
 * from the config's. roll, claimVault and claimChest change the ledger in memory under the
 * instance lock and set dirty; flush persists it. roll takes the chance as a function of the
 * player's earned wishes and lost rolls, which the static chance fits once source and difficulty
 * are fixed, and a won roll's tier comes from Config.tier.
 */
package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The wish-drop ledger of one world and the rules of its rolls. The ledger keeps, per player, the
 * wishes earned, the rolls lost since the last win, the regions of recent wins and the vaults
 * claimed, and per region the chests already looted. It lives in ledger.json in the world's
 * drasafen/wish-drops folder and is written by flush.
 */
public final class WishDropEconomy {
    /** What a roll comes from. ENCOUNTER is the end of a SkyBlock Void Tide. */
    public enum Source { BOSS, ELITE, HOSTILE, ENCOUNTER }

    /** The chance of one roll, given the player's earned wishes and lost rolls since the last win. */
    @FunctionalInterface
    public interface Chance {
        /**
         * Gets the counts from before this roll is applied; roll compares the result with its
         * random value, so 1 or more always wins for random below 1.
         */
        double of(int earned, int attempts);
    }

    private static final class Player {
        /**
         * earned only grows; attempts is reset to 0 by every win and counts lost rolls of every
         * source.
         */
        int earned, attempts;
        /** Region key to the time of the last win there, in epoch ms. */
        Map<String, Long> wins = new HashMap<>();
        /**
         * Vault keys of the form dimension|x|y|z, one per vault this player has claimed.
         */
        Set<String> vaults = new HashSet<>();
    }

    private static final class Ledger {
        /** The region size the chest receipts were partitioned with. */
        int regionBlocks;
        /**
         * Keyed by UUID.toString(); a player's record is created on their first roll or vault
         * claim.
         */
        Map<String, Player> players = new HashMap<>();
        /** Region key to the positions of looted chests in it. */
        Map<String, Set<String>> chests = new HashMap<>();
    }

    private final Path file;
    private final Ledger ledger;
    /**
     * Not final, because configure swaps it without reopening the ledger.
     */
    private Config config;
    /**
     * Set by every change to the ledger and cleared only after a flush writes it.
     */
    private boolean dirty;

    /**
     * Opens the ledger in directory, or starts an empty one. A damaged ledger, or one written with
     * another regionBlocks, throws, so history is never overwritten by mistake.
     */
    public WishDropEconomy(Path directory, Config config) throws IOException {
        this.file = directory.resolve("ledger.json");
        this.config = config;
        if (Files.exists(file)) {
            Ledger read = Discovery.JSON.fromJson(Files.readString(file), Ledger.class);
            if (read == null || read.players == null || read.chests == null)
                throw new IOException("Wish-drop ledger is damaged: " + file);
            // Chest receipts are filed under region keys derived from regionBlocks, so another
            // size would put new receipts under different keys: a chest at x 300 is in region 1
            // with 256 blocks but region 2 with 128.
            if (read.regionBlocks != config.regionBlocks)
                throw new IOException("The wish-drop ledger was written with regionBlocks " + read.regionBlocks
                        + ", the config has " + config.regionBlocks);
            ledger = read;
        } else {
            ledger = new Ledger();
            // A new ledger adopts the config's region size, which every later open must match.
            ledger.regionBlocks = config.regionBlocks;
        }
    }

    public synchronized Config config() {
        return config;
    }

    /** Takes a checked config; its regionBlocks must equal the ledger's, which WishDrops ensures. */
    public synchronized void configure(Config config) {
        this.config = config;
    }

    /** Wishes the player has won over the world's lifetime. */
    public synchronized int earned(UUID owner) {
        Player player = ledger.players.get(owner.toString());
        return player == null ? 0 : player.earned;
    }

    /**
     * Rolls once for owner: false while drops are disabled. With the repeat penalty, a win in the
     * same region within repeatRecoverySeconds scales the chance by the share of that time passed.
     * A win raises earned and clears the lost rolls; a loss counts one more.
     */
    public synchronized boolean roll(UUID owner, Source source, String dimension, int x, int z, double random,
                                     long nowMs, Chance chance) {
        if (!config.enabled) return false;
        // Creates the player's record before the outcome is known, so even a first lost roll is
        // stored.
        Player player = ledger.players.computeIfAbsent(owner.toString(), id -> new Player());
        long recovery = config.repeatRecoverySeconds * 1000L;
        // Drops wins at least one recovery window old, so wins holds only regions still under
        // penalty.
        player.wins.values().removeIf(time -> nowMs - time >= recovery);
        String region = region(dimension, x, z);
        double probability = chance.of(player.earned, player.attempts);
        Long last = player.wins.get(region);
        // Only a recent win in this same region scales the chance. With a recovery of 600 s, a win
        // 150 s ago gives 150000 / 600000 = 0.25, so a chance of 0.02 becomes 0.005.
        if (config.repeatPenalty && last != null) probability *= Math.clamp((nowMs - last) / (double) recovery, 0, 1);
        // Set before the outcome because a loss and a win both change the ledger.
        dirty = true;
        // The negation makes a NaN probability count as a loss.
        if (!(random < probability)) {
            player.attempts++;
            return false;
        }
        player.earned++;
        player.attempts = 0;
        // Stores the win time, which restarts this region's recovery window.
        player.wins.put(region, nowMs);
        return true;
    }

    /** True the first time this player opens the vault at this position. */
    public synchronized boolean claimVault(UUID owner, String dimension, int x, int y, int z) {
        Player player = ledger.players.computeIfAbsent(owner.toString(), id -> new Player());
        boolean first = player.vaults.add(dimension + "|" + x + "|" + y + "|" + z);
        // Only a first claim marks the ledger dirty; a repeat changes nothing.
        dirty |= first;
        return first;
    }

    /** True the first time anyone loots the chest at this position. */
    public synchronized boolean claimChest(String dimension, int x, int y, int z) {
        // Chest receipts belong to no player: the dimension and region are the map key and the
        // position goes in the set, so the first opener takes the claim for everyone.
        boolean first = ledger.chests.computeIfAbsent(region(dimension, x, z), key -> new HashSet<>())
                .add(x + "|" + y + "|" + z);
        dirty |= first;
        return first;
    }

    /** Writes the ledger when it changed since the last flush. */
    public synchronized void flush() throws IOException {
        if (!dirty) return;
        // If the write throws, dirty stays true and the next flush tries again.
        Catalog.atomicWrite(file, Discovery.JSON.toJson(ledger));
        dirty = false;
    }

    private String region(String dimension, int x, int z) {
        // floorDiv rounds toward negative infinity, so with 256 blocks x -1 falls in region -1 and
        // x 0..255 in region 0, and no region spans the origin.
        return dimension + "|" + Math.floorDiv(x, ledger.regionBlocks) + "|" + Math.floorDiv(z, ledger.regionBlocks);
    }

    /**
     * The chance of one roll: the base chance at this difficulty times the multiplier, halved for
     * every earnedPerDifficultyStep wishes earned when lifetime scarcity is on. A player's starter
     * wish is certain on the hostileGraceKills-th hostile kill without one.
     */
    public static double chance(Config config, Source source, int difficulty, int earned, int attempts) {
        // attempts + 1 counts this roll, so with hostileGraceKills 40 the roll after 39 lost ones
        // returns 1. Lost elite or boss rolls also add to attempts, and the grace applies even on
        // peaceful, where the hostile base chance is 0.
        if (config.starter(source, earned) && attempts + 1 >= config.hostileGraceKills) return 1;
        // Grindy, hostile, normal (index 2): 0.003 times multiplier 1 gives 0.003.
        double chance = config.base(source, difficulty) * config.dropMultiplier;
        // earned is divided by a double, so the halving is smooth: with step 5, 10 earned keeps a
        // quarter of the chance and 2 earned about 0.76 of it.
        if (config.lifetimeScarcity) chance *= Math.pow(0.5, earned / config.earnedPerDifficultyStep);
        // The clamp keeps a multiplier of up to 10 from pushing the chance past 1.
        return Math.clamp(chance, 0, 1);
    }

    /** Spawn reasons of mobs a player makes or farms at will; they never drop wishes. */
    private static final Set<String> EXCLUDED = Set.of("SPAWNER", "SPAWN_EGG", "COMMAND", "DISPENSER", "BREEDING",
            "BUCKET", "CONVERSION");
    /** Spawn reasons of mobs the world brought on its own. */
    private static final Set<String> ELIGIBLE = Set.of("NATURAL", "CHUNK_GENERATION", "STRUCTURE", "PATROL", "EVENT",
            "REINFORCEMENT", "JOCKEY", "MOB_SUMMONED", "TRIGGERED", "TRIAL_SPAWNER");

    /** True for an origin that rules a mob out, bosses included. An unknown origin ("") is not excluded. */
    public static boolean excludedOrigin(String origin) {
        // origin must not be null, because sets made by Set.of throw NullPointerException from
        // contains(null).
        return EXCLUDED.contains(origin);
    }

    /** True for an origin that lets an ordinary mob roll. An unknown origin ("") is not eligible. */
    public static boolean eligibleOrigin(String origin) {
        // A reason in neither set is neither excluded nor eligible, so the two tests are not
        // opposites.
        return ELIGIBLE.contains(origin);
    }

    /**
     * The settings of wish drops, edited by /ic wishes on a copy and saved as JSON. chances holds
     * per source key four fractions, for peaceful, easy, normal and hard; tierWeights holds per
     * source key the Minor, Great and Legendary shares, which add up to 100.
     */
    public static final class Config {
        /**
         * A bare new Config has false and 0 everywhere; preset fills every field, and load always
         * starts from a preset.
         */
        public boolean enabled, starterWish, difficultyScaling, lifetimeScarcity, repeatPenalty;
        public double dropMultiplier, earnedPerDifficultyStep;
        public int hostileGraceKills, repeatRecoverySeconds;
        /** The region size of the repeat penalty and of chest receipts; it never changes for a world. */
        public int regionBlocks;
        /**
         * Source key to four fractions indexed by difficulty, 0 peaceful to 3 hard; chance(Source,
         * int, double) changes these arrays in place.
         */
        public Map<String, double[]> chances = new TreeMap<>();
        /**
         * Source key to the three shares, in the order Minor, Great, Legendary.
         */
        public Map<String, double[]> tierWeights = new TreeMap<>();

        /** The command word and JSON key of a source: boss, elite, hostile or encounter. */
        public static String key(Source source) {
            // ENCOUNTER gives "encounter"; Locale.ROOT keeps the result the same under any default
            // locale.
            return source.name().toLowerCase(Locale.ROOT);
        }

        /**
         * "vanilla", the single-player default: generous chances, no lifetime scarcity. "grindy",
         * the dedicated-server default: rarer drops that grow rarer with every wish earned.
         */
        public static Config preset(String name) {
            Config c = new Config();
            c.enabled = true;
            c.starterWish = true;
            c.difficultyScaling = true;
            c.repeatPenalty = true;
            c.dropMultiplier = 1;
            c.regionBlocks = 256;
            // Any other name throws, so a typo never yields a half-filled config.
            switch (name) {
                case "vanilla" -> {
                    c.lifetimeScarcity = false;
                    c.earnedPerDifficultyStep = 10;
                    c.hostileGraceKills = 40;
                    c.repeatRecoverySeconds = 600;
                    c.set(Source.BOSS, new double[] {1, 1, 1, 1}, 20, 50, 30);
                    c.set(Source.ELITE, new double[] {0.15, 0.15, 0.2, 0.25}, 70, 25, 5);
                    // A hostile kill on peaceful wins by chance at 0, but the starter grace in
                    // chance still returns 1.
                    c.set(Source.HOSTILE, new double[] {0, 0.01, 0.015, 0.02}, 90, 9, 1);
                    // Shares of 0, 100, 0 make every encounter wish Great.
                    c.set(Source.ENCOUNTER, new double[] {0.5, 0.5, 0.6, 0.75}, 0, 100, 0);
                }
                case "grindy" -> {
                    c.lifetimeScarcity = true;
                    c.earnedPerDifficultyStep = 5;
                    c.hostileGraceKills = 100;
                    c.repeatRecoverySeconds = 1800;
                    c.set(Source.BOSS, new double[] {0.5, 0.5, 0.6, 0.75}, 50, 40, 10);
                    c.set(Source.ELITE, new double[] {0.05, 0.05, 0.08, 0.1}, 80, 18, 2);
                    c.set(Source.HOSTILE, new double[] {0, 0.002, 0.003, 0.005}, 95, 4.5, 0.5);
                    c.set(Source.ENCOUNTER, new double[] {0.25, 0.25, 0.3, 0.4}, 0, 100, 0);
                }
                default -> throw new IllegalArgumentException("Unknown wish preset " + name + "; use vanilla or grindy");
            }
            return c;
        }

        /**
         * The chances array is stored as given; the shares are packed into a new array in Minor,
         * Great, Legendary order.
         */
        private void set(Source source, double[] chances, double minor, double great, double legendary) {
            this.chances.put(key(source), chances);
            tierWeights.put(key(source), new double[] {minor, great, legendary});
        }

        /** The dedicated-server config: the file over the grindy preset, or the preset alone when there is no file. */
        public static Config load(Path file) throws IOException {
            return load(file, "grindy");
        }

        /**
         * The file's values over the preset's, so a file that lacks a setting or a source keeps the
         * preset's value; the result is checked.
         */
        static Config load(Path file, String preset) throws IOException {
            // An unknown preset throws IllegalArgumentException before the file is touched.
            Config base = preset(preset);
            // With no file the preset is returned as is, without checked().
            if (!Files.exists(file)) return base;
            // Turns the preset into a JSON tree so the file can overlay it key by key.
            JsonObject merged = Discovery.JSON.toJsonTree(base).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()) {
                JsonElement current = merged.get(entry.getKey());
                // Merges one level deep for object settings: a file holding only chances.boss
                // replaces the boss array and keeps the preset's elite, hostile and encounter
                // arrays.
                if (current != null && current.isJsonObject() && entry.getValue().isJsonObject()) {
                    for (Map.Entry<String, JsonElement> inner : entry.getValue().getAsJsonObject().entrySet())
                        current.getAsJsonObject().add(inner.getKey(), inner.getValue());
                } else {
                    // Every other value, arrays and nulls included, replaces the preset's value
                    // whole.
                    merged.add(entry.getKey(), entry.getValue());
                }
            }
            // Merged values must still pass checked(), so bad input throws
            // IllegalArgumentException.
            return Discovery.JSON.fromJson(merged, Config.class).checked();
        }

        public void save(Path file) throws IOException {
            // Writes the fields as they are; checked() is not called here.
            Catalog.atomicWrite(file, Discovery.JSON.toJson(this));
        }

        /** A deep copy, so edits to it leave this config as it was. */
        public Config copy() {
            return Discovery.JSON.fromJson(Discovery.JSON.toJson(this), Config.class);
        }

        /** Enforces the bounds of the /ic wishes commands and whole tables for every source. Returns this. */
        public Config checked() {
            // Each bound is negated so a NaN fails it.
            if (!(dropMultiplier >= 0 && dropMultiplier <= 10)) throw new IllegalArgumentException("dropMultiplier must be 0..10");
            if (!(earnedPerDifficultyStep >= 0.001 && earnedPerDifficultyStep <= 1000))
                throw new IllegalArgumentException("earnedPerDifficultyStep must be 0.001..1000");
            if (hostileGraceKills < 1 || hostileGraceKills > 10_000) throw new IllegalArgumentException("hostileGraceKills must be 1..10000");
            if (repeatRecoverySeconds < 60 || repeatRecoverySeconds > 31_622_400)
                throw new IllegalArgumentException("repeatRecoverySeconds must be 60..31622400");
            // At least 1, so region() never divides by zero.
            if (regionBlocks < 1) throw new IllegalArgumentException("regionBlocks must be at least 1");
            if (chances == null || tierWeights == null) throw new IllegalArgumentException("chances and tierWeights are required");
            for (Source source : Source.values()) {
                double[] chance = chances.get(key(source));
                if (chance == null || chance.length != 4) throw new IllegalArgumentException(key(source) + " needs four chances");
                for (double value : chance)
                    if (!(value >= 0 && value <= 1)) throw new IllegalArgumentException(key(source) + " chances must be 0..100%");
                double[] tiers = tierWeights.get(key(source));
                if (tiers == null || tiers.length != 3) throw new IllegalArgumentException(key(source) + " needs three tier shares");
                double total = 0;
                for (double share : tiers) {
                    if (!(share >= 0 && share <= 100)) throw new IllegalArgumentException(key(source) + " tier shares must be 0..100");
                    total += share;
                }
                // The tolerance accepts float sums such as 95 + 4.5 + 0.5 that may miss 100 by
                // rounding.
                if (Math.abs(total - 100) > 1e-6)
                    throw new IllegalArgumentException(key(source) + " tier shares must total 100, not " + total);
            }
            return this;
        }

        /** Sets the chance, a fraction, at one difficulty (0..3), or at all of them for -1. */
        public void chance(Source source, int difficulty, double value) {
            double[] chance = chances.get(key(source));
            // Any negative difficulty fills all four; 0..3 sets one; above 3 throws
            // ArrayIndexOutOfBoundsException. value is not range-checked here.
            if (difficulty < 0) Arrays.fill(chance, value);
            else chance[difficulty] = value;
        }

        /** The chance at this difficulty; without difficulty scaling every difficulty uses normal's. */
        public double base(Source source, int difficulty) {
            // Out-of-range difficulties are clamped: 5 reads hard, index 3.
            return chances.get(key(source))[difficultyScaling ? Math.clamp(difficulty, 0, 3) : 2];
        }

        /** The Minor, Great and Legendary shares. */
        public double[] tiers(Source source) {
            // Returns the stored array itself, so writing to it changes this config.
            return tierWeights.get(key(source));
        }

        /** True while a player who has earned nothing is owed a starter Minor wish from hostile kills. */
        public boolean starter(Source source, int earned) {
            // Only hostile rolls can be starters, and only until the first wish is earned.
            return starterWish && earned == 0 && source == Source.HOSTILE;
        }

        /**
         * The tier of a won roll, 1 Minor, 2 Great or 3 Legendary, drawn by the shares with random
         * in 0..1; a starter wish is always Minor. 0 only when every share is 0.
         */
        public int tier(Source source, boolean starter, double random) {
            if (starter) return 1;
            double[] shares = tiers(source);
            double total = shares[0] + shares[1] + shares[2];
            if (total <= 0) return 0;
            // Vanilla hostile shares are 90, 9, 1: random 0.95 gives point 95, past 90 but under
            // 99, so Great; random 0.5 gives Minor.
            double point = random * total;
            if (point < shares[0]) return 1;
            if (point < shares[0] + shares[1]) return 2;
            return 3;
        }
    }
}
