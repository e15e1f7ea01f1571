/*
 * Tests WishDropEconomy in four areas: its drop-chance arithmetic, its tier pick, its presets with
 * their validation and file loading, and the on-disk ledger of earned wishes, claims and repeat
 * penalties. Most tests start from a preset and change one field at a time, so each assertion
 * isolates a single factor. roll takes a Chance callback as its last argument. With CERTAIN the
 * callback always returns 1, so whether a roll wins depends only on the config, the penalty and
 * the random number passed in. Ledger files go under the JUnit temporary directory, so every test
 * starts with an empty ledger.
 */
package dev.drasafen.core;

import static dev.drasafen.core.WishDropEconomy.Source.BOSS;
import static dev.drasafen.core.WishDropEconomy.Source.ELITE;
import static dev.drasafen.core.WishDropEconomy.Source.HOSTILE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WishDropEconomyTest {
    /**
     * JUnit gives each test method a new empty directory, so ledgers never carry over between
     * tests.
     */
    @TempDir
    Path dir;

    /**
     * Returns 1 whatever the earned count and attempt count are.
     */
    private static final WishDropEconomy.Chance CERTAIN = (earned, attempts) -> 1;

    @Test
    void chanceScalesWithDifficultyMultiplierScarcityAndStarterGrace() {
        var c = WishDropEconomy.Config.preset("vanilla");
        // Difficulty 1 has no entry of its own and gets this -1 value. Difficulty 3 gets its own
        // 0.4 from the next line.
        c.chance(ELITE, -1, 0.1);
        c.chance(ELITE, 3, 0.4);
        c.dropMultiplier = 2;
        // 0.4 for difficulty 3 times a dropMultiplier of 2 gives 0.8. Difficulty 1 gives 0.1 × 2 =
        // 0.2.
        assertEquals(0.8, WishDropEconomy.chance(c, ELITE, 3, 0, 0), 1e-9);
        assertEquals(0.2, WishDropEconomy.chance(c, ELITE, 1, 0, 0), 1e-9);
        c.difficultyScaling = false;
        // With difficultyScaling off, difficulty 3 also falls back to the -1 value: 0.1 × 2 = 0.2.
        assertEquals(0.2, WishDropEconomy.chance(c, ELITE, 3, 0, 0), 1e-9);
        c.lifetimeScarcity = true;
        c.earnedPerDifficultyStep = 4;
        // With lifetime scarcity on, 8 earned wishes and a step of 4 bring 0.2 down to 0.05, a
        // quarter of it.
        assertEquals(0.05, WishDropEconomy.chance(c, ELITE, 3, 8, 0), 1e-9);
        c.chance(BOSS, -1, 1);
        // A BOSS base of 1 doubled by the multiplier still gives exactly 1, so the chance does not
        // go above 1.
        assertEquals(1, WishDropEconomy.chance(c, BOSS, 2, 0, 0), 1e-9);

        // The starter wish is certain on the grace kill, for hostile kills of a player without wishes.
        c.hostileGraceKills = 5;
        // With hostileGraceKills at 5, a kill count of 4 is the grace kill and gets a chance of 1.
        // A count of 3, or 1 wish already earned, does not.
        assertEquals(1, WishDropEconomy.chance(c, HOSTILE, 2, 0, 4), 1e-9);
        assertTrue(WishDropEconomy.chance(c, HOSTILE, 2, 0, 3) < 1);
        assertTrue(WishDropEconomy.chance(c, HOSTILE, 2, 1, 4) < 1);
        c.starterWish = false;
        // Turning starterWish off removes the certain grace drop even on the grace kill.
        assertTrue(WishDropEconomy.chance(c, HOSTILE, 2, 0, 4) < 1);
    }

    @Test
    void tiersFollowTheSharesAndAStarterIsMinor() {
        var c = WishDropEconomy.Config.preset("vanilla");
        // Weights of 70, 25 and 5 split the roll into ranges: below 0.70 gives tier 1 and from
        // 0.70 up to about 0.95 gives tier 2. The 0.70 case shows that each lower edge belongs to
        // the higher tier.
        c.tierWeights.put("elite", new double[] {70, 25, 5});
        assertEquals(1, c.tier(ELITE, false, 0.69));
        assertEquals(2, c.tier(ELITE, false, 0.70));
        assertEquals(2, c.tier(ELITE, false, 0.94));
        assertEquals(3, c.tier(ELITE, false, 0.96));
        // A starter drop is tier 1 even at 0.99, which would otherwise be tier 3.
        assertEquals(1, c.tier(ELITE, true, 0.99));
        // Only a HOSTILE kill by a player with 0 wishes counts as a starter. A BOSS kill never
        // does.
        assertTrue(c.starter(HOSTILE, 0));
        assertFalse(c.starter(HOSTILE, 1));
        assertFalse(c.starter(BOSS, 0));
    }

    @Test
    void presetsAreValidAndBadConfigsAreRefused() {
        WishDropEconomy.Config.preset("vanilla").checked();
        WishDropEconomy.Config.preset("grindy").checked();
        assertTrue(WishDropEconomy.Config.preset("grindy").lifetimeScarcity);
        // An unknown preset name is refused.
        assertThrows(IllegalArgumentException.class, () -> WishDropEconomy.Config.preset("easy"));
        var c = WishDropEconomy.Config.preset("vanilla");
        // Each bad config is a fresh copy of c, so only one field is wrong when checked runs.
        var copy = c.copy();
        // Weights that add up to 95 are refused by checked.
        copy.tierWeights.put("boss", new double[] {50, 40, 5});
        assertThrows(IllegalArgumentException.class, copy::checked);
        copy = c.copy();
        // 59 seconds is below the lowest recovery time that checked allows.
        copy.repeatRecoverySeconds = 59;
        assertThrows(IllegalArgumentException.class, copy::checked);
    }

    @Test
    void loadLaysTheFileOverThePresetAndSavesRoundTrip() throws IOException {
        Path file = dir.resolve("wishes.json");
        // With no file present, load matches the grindy preset, at least for hostileGraceKills.
        assertEquals(WishDropEconomy.Config.preset("grindy").hostileGraceKills, WishDropEconomy.Config.load(file).hostileGraceKills);
        Files.writeString(file, "{\"dropMultiplier\": 3, \"tierWeights\": {\"boss\": [10, 10, 80]}}");
        // A partial file only overrides the keys it names: boss tiers come from the file, while
        // elite tiers keep the vanilla preset's values.
        var solo = SoloWishPolicy.Config.load(file);
        assertEquals(3, solo.dropMultiplier);
        assertArrayEquals(new double[] {10, 10, 80}, solo.tiers(BOSS));
        assertArrayEquals(WishDropEconomy.Config.preset("vanilla").tiers(ELITE), solo.tiers(ELITE));
        solo.chance(HOSTILE, 1, 0.5);
        // SoloWishPolicy saves a file that WishDropEconomy.Config can load, so the two share one
        // file format. Index 1 of "hostile" is the entry set just above.
        solo.save(file);
        assertEquals(0.5, WishDropEconomy.Config.load(file).chances.get("hostile")[1]);
        Files.writeString(file, "{\"dropMultiplier\": 30}");
        // load validates what it reads: a dropMultiplier of 30 is refused.
        assertThrows(IllegalArgumentException.class, () -> SoloWishPolicy.Config.load(file));
    }

    @Test
    void ledgerKeepsEarnedWishesAndClaimsAcrossARestart() throws IOException {
        var config = WishDropEconomy.Config.preset("vanilla");
        var ledger = dir.resolve("wish-drops");
        var alice = UUID.randomUUID();
        var bob = UUID.randomUUID();
        var economy = new WishDropEconomy(ledger, config);
        // A BOSS roll with CERTAIN wins. The HOSTILE roll that follows loses, because its callback
        // gives 0.1 and the random number passed is 0.5.
        assertTrue(economy.roll(alice, BOSS, "minecraft:overworld", 10, 10, 0.5, 1_000, CERTAIN));
        assertFalse(economy.roll(alice, HOSTILE, "minecraft:overworld", 10, 10, 0.5, 1_000, (earned, attempts) -> 0.1));
        // A chest claim succeeds the first time. After the restart the same claim fails, while the
        // same numbers in another dimension still succeed.
        assertTrue(economy.claimChest("minecraft:overworld", 1, 64, 1));
        // Vault claims are kept per player, so bob can claim after the restart where alice cannot.
        assertTrue(economy.claimVault(alice, "minecraft:overworld", 5, 60, 5));
        // Writes the ledger before a second instance opens the same directory.
        economy.flush();

        var reopened = new WishDropEconomy(ledger, config);
        assertEquals(1, reopened.earned(alice));
        assertFalse(reopened.claimChest("minecraft:overworld", 1, 64, 1));
        assertTrue(reopened.claimChest("minecraft:the_nether", 1, 64, 1));
        assertFalse(reopened.claimVault(alice, "minecraft:overworld", 5, 60, 5));
        assertTrue(reopened.claimVault(bob, "minecraft:overworld", 5, 60, 5));
        // The lost roll was remembered: attempts is 1 for the next chance.
        int[] seen = new int[2];
        // The callback receives 1 earned (the boss win) and 1 attempt (the lost hostile roll),
        // which shows both values survived the restart.
        reopened.roll(alice, HOSTILE, "minecraft:overworld", 5000, 5000, 0.99, 2_000, (earned, attempts) -> {
            seen[0] = earned;
            seen[1] = attempts;
            return 0;
        });
        assertArrayEquals(new int[] {1, 1}, seen);

        var other = config.copy();
        other.regionBlocks = 128;
        // The ledger is tied to the regionBlocks value it was written with, so a config with a
        // different value cannot open it.
        assertThrows(IOException.class, () -> new WishDropEconomy(ledger, other));
    }

    @Test
    void rollsRespectEnabledAndTheRepeatPenalty() throws IOException {
        var config = WishDropEconomy.Config.preset("vanilla");
        var economy = new WishDropEconomy(dir, config);
        var alice = UUID.randomUUID();
        // The recovery time in milliseconds, the same unit as the time argument of roll.
        long recovery = config.repeatRecoverySeconds * 1000L;
        assertTrue(economy.roll(alice, BOSS, "minecraft:overworld", 0, 0, 0.0, 0, CERTAIN));
        // The same region right after a win: the chance is scaled to nothing.
        assertFalse(economy.roll(alice, BOSS, "minecraft:overworld", 1, 1, 0.0, 0, CERTAIN));
        // Another region is untouched, and half the recovery time restores half the chance.
        assertTrue(economy.roll(alice, BOSS, "minecraft:overworld", 1000, 0, 0.9, 2, CERTAIN));
        // At half the recovery time the chance in that region is 0.5. A random number of 0.6
        // therefore loses and 0.4 wins.
        assertFalse(economy.roll(alice, BOSS, "minecraft:overworld", 1, 1, 0.6, recovery / 2, CERTAIN));
        assertTrue(economy.roll(alice, BOSS, "minecraft:overworld", 1, 1, 0.4, recovery / 2, CERTAIN));
        config.repeatPenalty = false;
        // With the penalty off, 0.9 wins in the same region.
        assertTrue(economy.roll(alice, BOSS, "minecraft:overworld", 1, 1, 0.9, recovery / 2 + 1, CERTAIN));
        config.enabled = false;
        // A disabled economy never drops, however long ago the last win was.
        assertFalse(economy.roll(alice, BOSS, "minecraft:overworld", 0, 0, 0.0, recovery * 10, CERTAIN));
        // Four wins in total: the first roll, the other region, 0.4 and the roll with the penalty
        // off.
        assertEquals(4, economy.earned(alice));
    }

    @Test
    void spawnOriginsAndLootTablesDecideWhatMayDrop() {
        // The empty origin is in neither list, and SPAWNER is not eligible.
        assertTrue(WishDropEconomy.excludedOrigin("SPAWN_EGG"));
        assertFalse(WishDropEconomy.excludedOrigin(""));
        assertTrue(WishDropEconomy.eligibleOrigin("NATURAL"));
        assertFalse(WishDropEconomy.eligibleOrigin(""));
        assertFalse(WishDropEconomy.eligibleOrigin("SPAWNER"));
        // The ominous trial-chamber reward counts as ELITE and is claimed per player. The simple
        // dungeon chest is shared, and village and entity tables give no reward at all.
        var vault = WishLootPolicy.reward("minecraft:chests/trial_chambers/reward_ominous").orElseThrow();
        assertTrue(vault.perPlayer());
        assertEquals(ELITE, vault.source());
        assertFalse(WishLootPolicy.reward("minecraft:chests/simple_dungeon").orElseThrow().perPlayer());
        assertTrue(WishLootPolicy.reward("minecraft:chests/village/village_weaponsmith").isEmpty());
        assertTrue(WishLootPolicy.reward("minecraft:entities/zombie").isEmpty());
    }
}
