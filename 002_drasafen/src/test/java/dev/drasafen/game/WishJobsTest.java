/*
 * Runs the wish features end to end on one shared host with LoopbackAI installed. Using a wish
 * item opens WishScreen on the client; the typed wish reaches WishRitual, a dream trial runs, and
 * the grant arrives in chat and the inventory. /ic wishfor grants right away, or through the
 * mailbox file for a player who has left. /ic wishes edits, saves and reloads the WishDropEconomy
 * config, and kills or chest loot drop wish items through WishDrops. Grants finish asynchronously,
 * so await ticks the server while it polls. Tests share the player's mode, its permission level
 * and the host profile, and restore them in finally blocks.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.drasafen.DrasaFen;
import dev.drasafen.client.WishScreen;
import dev.drasafen.core.WishDropEconomy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1313;
import net.minecraft.class_1528;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_47;
import net.minecraft.class_52;
import net.minecraft.class_5218;
import net.minecraft.class_5819;
import net.minecraft.class_7924;
import net.minecraft.class_8567;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The wish jobs as the host player starts them: wish items, /ic wishfor, /ic wishes and wish drops. */
class WishJobsTest {
    private static Path run;
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        run = Files.createTempDirectory("wish-jobs");
        LoopbackAI.install(run.resolve("config"));
        host = HostLauncher.start(run);
        // The join is handled on the next tick, as in the game.
        host.tick(2);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void aWishShardOpensTheScreenTakesTheOfferingAndGrantsAfterTheDream() {
        class_3222 player = host.player();
        host.runOnServer(() -> {
            // All of these steps run in one server call, so the screen checks see their results
            // before any tick passes.
            land(player);
            player.method_5673(class_1304.field_6173, new class_1799(DrasaFen.WISH_SHARD));
            var client = host.client();
            // Using the shard with the client's world and player opens WishScreen on the client
            // side.
            DrasaFen.WISH_SHARD.method_7836(client.field_1687, client.field_1724, class_1268.field_5808);
            var screen = assertInstanceOf(WishScreen.class, client.field_1755);
            // "hi" is shorter than the 3-character minimum that the later refusal message states.
            type(screen, "hi");
            press(screen, "Make the wish");
            // Too short: the screen stays and nothing is sent.
            assertSame(screen, client.field_1755);
            // Typing appends to the field, so the wish sent is "hi a lantern that sings".
            type(screen, " a lantern that sings");
            press(screen, "Make the wish");
            assertNull(client.field_1755);
            return null;
        });
        host.tick(1);
        assertTrue(host.runOnServer(() -> player.method_6047().method_7960()), "the offering is taken");
        assertTrue(host.runOnServer(() -> DreamTrials.active(player)), "the dream starts");
        // One wish at a time, and a pause between wishes.
        host.runOnServer(() -> {
            player.method_5673(class_1304.field_6173, new class_1799(DrasaFen.WISH_CRYSTAL));
            // A second wish made while the first dream is still running must be refused with the
            // still-being-created line.
            WishRitual.make(player, "a second wish", 0);
            return null;
        });
        assertTrue(shownSince(0).contains("[chat] /imagine · Your previous wish is still being created."));

        // The grant waits for the dreamer: waking is one way back.
        host.command("/ic wake");
        await(host, () -> host.chat().stream().anyMatch(line -> line.startsWith("[chat] Granted: ")));
        List<String> shown = host.chat();
        assertTrue(shown.contains("[subtitle] Minor Wish"), shown::toString);
        // Finds the first inventory stack whose definition has wish tier 1, the tier shown by the
        // Minor Wish subtitle.
        var object = host.runOnServer(() -> {
            for (int i = 0; i < player.method_31548().method_5439(); i++) {
                var d = Stacks.definition(player.method_31548().method_5438(i));
                if (d != null && Stacks.wishTier(d) == 1) return d;
            }
            return null;
        });
        assertNotNull(object, "the created object is in the inventory");
        // The new object is researched and celebrated.
        assertTrue(host.runOnServer(() -> ResearchState.get(host.server()).profile(player.method_5667()).seen.contains(object.id())));
        assertTrue(player.packets.stream().anyMatch(p -> p instanceof Network.Response r && r.kind().equals("celebrate")
                && r.json().contains(object.readableName())));
        // The crystal held for the refused second wish is still there.
        assertEquals(DrasaFen.WISH_CRYSTAL, host.runOnServer(() -> player.method_6047().method_7909()));

        int before = host.chat().size();
        host.runOnServer(() -> {
            // Escape cancels: nothing is sent.
            var client = host.client();
            DrasaFen.WISH_CRYSTAL.method_7836(client.field_1687, client.field_1724, class_1268.field_5808);
            type(assertInstanceOf(WishScreen.class, client.field_1755), "a wish not made");
            // 256 is the GLFW key code for Escape.
            client.field_1755.method_25404(256, 0, 0);
            assertNull(client.field_1755);
            return null;
        });
        host.tick(1);
        host.runOnServer(() -> {
            // The third wish comes too soon after the grant. The 301-character wish is one over
            // the 300 limit, and the cooldown line is also shown. Only these two lines may appear
            // after the mark.
            WishRitual.make(player, "a third wish", 0);
            WishRitual.make(player, "x".repeat(301), 0);
            return null;
        });
        assertEquals(List.of("[chat] /imagine · Wait a moment before making another wish.",
                "[chat] A wish needs 3 to 300 characters."), shownSince(before));
        assertEquals(1, host.runOnServer(() -> player.method_6047().method_7947()), "refused wishes keep the item");
    }

    @Test
    void wishForGrantsAnOnlinePlayerWithNoOfferingOrDream() {
        assertEquals(List.of("[chat] Unknown player Nobody"), host.command("/ic wishfor Nobody 2 a golden bell"));
        // Tier 4 is refused by the argument's bounds before the command runs; tier 2 is the Great
        // Wish.
        assertTrue(host.command("/ic wishfor Host 4 a golden bell").getFirst().contains("must not be more than 3"));
        assertEquals(List.of("[chat] Wishing for Host (Great Wish): a golden bell"),
                host.command("/ic wishfor Host 2 a golden bell"));
        assertFalse(host.runOnServer(() -> DreamTrials.active(host.player())));
        await(host, () -> host.chat().contains("[subtitle] Great Wish"));
        host.runOnServer(() -> {
            // At level 1 the command cannot be seen at all, which brigadier reports as unknown.
            // The finally puts level 4 back.
            host.player().setPermissionLevel(1);
            return null;
        });
        try {
            assertTrue(host.command("/ic wishfor Host 1 a bell").getFirst().contains("Unknown or incomplete command"));
        } finally {
            host.runOnServer(() -> {
                host.player().setPermissionLevel(4);
                return null;
            });
        }

        // A player who has left is found in the user cache: the grant waits in the mailbox for the next join.
        class_3222 player = host.player();
        var client = host.client().field_1724;
        host.runOnServer(() -> {
            // The leave is acted out by hand: the disconnect event fires, the player leaves the
            // server's list, and the client player is cleared. The command then runs as the
            // server's own source, since no player is online.
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, host.server());
            host.server().method_3760().remove(player);
            host.client().field_1724 = null;
            return host.dispatcher().execute("ic wishfor Host 1 a silver spoon", host.server().method_3739());
        });
        Path mailbox = host.server().method_27050(class_5218.field_24188).resolve("drasafen/mailbox.json");
        // Waits until the mailbox file holds more than the two characters of an empty object.
        await(host, () -> mailbox.toFile().length() > "{}".length());
        // Rejoining restores the list entry and the client player before the join event fires,
        // which delivers the mailed grant.
        host.runOnServer(() -> {
            host.server().method_3760().add(player);
            host.client().field_1724 = client;
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, null, host.server());
            return null;
        });
        await(host, () -> host.chat().getLast().startsWith("[chat] /imagine · Delivered "));
    }

    @Test
    void wishesShowsEditsSavesAndAppliesTheDropSettings() throws Exception {
        Path file = run.resolve("config/drasafen-solo-wishes.json");
        assertTrue(host.command("/ic wishes").getFirst().startsWith("[chat] Wish drops: true | multiplier 1.0"));
        assertTrue(host.command("/ic wishes help").getFirst().contains("/ic wishes chance <source>"));
        assertEquals(List.of("[chat] Wish preset: grindy. Saved and active; acquisition history is unchanged."),
                host.command("/ic wishes preset grindy"));
        assertTrue(economy().lifetimeScarcity);

        // The 50 percent is saved as the fraction 0.5, and the test expects it at index 3 of the
        // elite array.
        host.command("/ic wishes chance elite hard 50");
        // The three tier shares total 100. The refused change below, 10, 30 and 59, totals 99 and
        // is turned away by the config check.
        host.command("/ic wishes tiers boss 10 30 60");
        host.command("/ic wishes progression grace_kills 7");
        host.command("/ic wishes multiplier 2.5");
        var saved = WishDropEconomy.Config.load(file);
        assertEquals(0.5, saved.chances.get("elite")[3]);
        assertEquals(60, saved.tiers(WishDropEconomy.Source.BOSS)[2]);
        assertEquals(7, saved.hostileGraceKills);
        assertEquals(2.5, economy().dropMultiplier);

        // Out of bounds: brigadier refuses the value, or the config check does; nothing changes.
        assertTrue(host.command("/ic wishes multiplier 11").getFirst().contains("must not be more than 10"));
        assertTrue(host.command("/ic wishes progression recovery_seconds 59").getFirst().contains("must not be less than 60"));
        assertEquals(List.of("[chat] Wish settings unchanged: boss tier shares must total 100, not 99.0"),
                host.command("/ic wishes tiers boss 10 30 59"));
        assertEquals(60, economy().tiers(WishDropEconomy.Source.BOSS)[2]);

        host.command("/ic wishes enabled false");
        assertFalse(WishDrops.active(host.server()));
        // The file is edited on disk while drops are off, and reload applies it: drops come back
        // on and the grace kills become 9.
        Files.writeString(file, "{\"enabled\": true, \"hostileGraceKills\": 9}");
        assertEquals(List.of("[chat] Wish settings reloaded. Acquisition history is unchanged."),
                host.command("/ic wishes reload"));
        assertTrue(WishDrops.active(host.server()));
        assertEquals(9, economy().hostileGraceKills);
        host.command("/ic wishes reset");
        // Reset goes back to the vanilla preset and saves it, so lifetime scarcity is false in the
        // file as well.
        assertEquals(WishDropEconomy.Config.preset("vanilla").hostileGraceKills, economy().hostileGraceKills);
        assertFalse(WishDropEconomy.Config.load(file).lifetimeScarcity);

        // The host of an integrated server may edit without operator rights; anyone else needs op2.
        host.runOnServer(() -> {
            // Level 0: the host of the integrated server may still use the command; once another
            // profile is host, it is hidden.
            host.player().setPermissionLevel(0);
            return null;
        });
        try {
            assertTrue(host.command("/ic wishes show").getFirst().startsWith("[chat] Wish drops:"));
            host.server().setHost(new GameProfile(UUID.randomUUID(), "Other"));
            assertTrue(host.command("/ic wishes show").getFirst().contains("Unknown or incomplete command"));
        } finally {
            host.server().setHost(Host.PROFILE);
            host.runOnServer(() -> {
                host.player().setPermissionLevel(4);
                return null;
            });
        }
    }

    @Test
    void killsAndContainersDropWishesBySourceAndKeepTheLedger() throws Exception {
        // Everything is reset, then hostile, boss and elite chances are set to 100, so every
        // eligible kill drops exactly one wish.
        host.command("/ic wishes reset");
        host.command("/ic wishes repeat false");
        host.command("/ic wishes chance hostile 100");
        host.command("/ic wishes chance boss 100");
        host.command("/ic wishes chance elite 100");
        class_3222 player = host.player();
        host.runOnServer(() -> {
            // Survival, because a creative player is not eligible, as the last check shows.
            player.method_7336(class_1934.method_8378("survival", null));
            return null;
        });
        try {
            // The spawn-origin mixin is not applied by this host: a mob that reports its origin stands in for it.
            assertEquals(1, kill(new NaturalMob("NATURAL")), "a natural hostile mob");
            assertEquals(0, kill(new NaturalMob("SPAWNER")), "a farmed mob never drops");
            // A plain mob reports no origin and is treated as not eligible.
            assertEquals(0, kill(new class_1588(class_1299.field_6051, world())), "an unknown origin is not eligible");
            @SuppressWarnings({"unchecked", "rawtypes"})
            class_1528 wither = new class_1528((class_1299) class_1299.field_6051, world());
            assertEquals(1, kill(wither), "a boss drops whatever its origin");
            class_1588 tide = new NaturalMob("NATURAL");
            tide.method_5780("ic_tide");
            assertEquals(0, kill(tide), "void tide mobs never drop");

            // This host loads no loot data, so the tables are handed to the load event as the game does at start.
            // A chest's table holds a wish once per chest; the loot mixin hands each roll to WishDrops.
            class_2378<class_52> tables = new class_2378<>(class_7924.field_50079);
            // Empty tables are registered under vanilla ids and handed to the load event so that
            // WishDrops can attach to them.
            class_52 dungeon = class_2378.method_10230(tables, class_2960.method_60654("minecraft:chests/simple_dungeon"), new class_52());
            class_52 vault = class_2378.method_10230(tables, class_2960.method_60654("minecraft:chests/trial_chambers/reward_ominous"), new class_52());
            LootTableEvents.ALL_LOADED.invoker().onLootTablesLoaded(null, tables);
            assertEquals(1, host.runOnServer(() -> openChest(dungeon, player)).size());
            assertEquals(0, host.runOnServer(() -> openChest(dungeon, player)).size(), "the chest was claimed");
            // A vault rewards each eligible player once.
            assertEquals(0, host.runOnServer(() -> openChest(vault, null)).size());
            assertEquals(1, host.runOnServer(() -> openChest(vault, player)).size());
            assertEquals(0, host.runOnServer(() -> openChest(vault, player)).size());

            // The ledger is flushed every 200 ticks.
            Path ledger = host.server().method_27050(class_5218.field_24188).resolve("drasafen/wish-drops/ledger.json");
            assertFalse(Files.exists(ledger) && Files.readString(ledger).contains("5|64|5"));
            host.tick(200);
            // 5|64|5 matches the chest origin 5.5, 64, 5.5 from openChest, written once the
            // 200-tick flush has run.
            assertTrue(Files.readString(ledger).contains("5|64|5"));
        } finally {
            host.runOnServer(() -> {
                player.method_7336(class_1934.method_8378("creative", null));
                return null;
            });
        }
        // A creative player is not eligible.
        assertEquals(0, kill(new NaturalMob("NATURAL")));
    }

    /** A mob that remembers its spawn reason, as WishSpawnOriginMixin makes every mob do. */
    private static final class NaturalMob extends class_1588 implements WishSpawnOrigin {
        private final String origin;

        NaturalMob(String origin) {
            super(class_1299.field_6051, world());
            this.origin = origin;
        }

        @Override
        public String drasafen$spawnOrigin() {
            return origin;
        }
    }

    /** The host player kills the mob near spawn; returns the wish items it dropped. */
    private static int kill(class_1588 mob) {
        return host.runOnServer(() -> {
            class_3218 world = world();
            class_2338 at = host.player().method_24515().method_10069(3, 0, 0);
            mob.method_5808(at.method_10263() + .5, at.method_10264(), at.method_10260() + .5, 0, 0);
            world.method_8649(mob);
            mob.method_5643(world.method_48963().method_48802(host.player()), 10_000);
            int wishes = 0;
            for (class_1542 item : world.method_18467(class_1542.class, new class_238(at).method_1014(2))) {
                if (item.method_6983().method_7909() instanceof WishItem) wishes++;
                item.method_31472();
            }
            return wishes;
        });
    }

    /**
     * The loot context has origin 5.5, 64, 5.5, the given player or none, and a random seeded with
     * 1. WishDrops then appends to the table's loot, and the list collects what it added.
     */
    private static List<class_1799> openChest(class_52 table, class_3222 player) {
        var drops = new java.util.ArrayList<class_1799>();
        var parameters = new class_8567.class_8568(world()).method_51874(class_181.field_24424, new class_243(5.5, 64, 5.5))
                .method_51877(class_181.field_1226, player).method_51875(null);
        WishDrops.appendContainerLoot(table, new class_47(parameters, class_5819.method_43049(1)), drops::add);
        return drops;
    }

    private static class_3218 world() {
        return host.server().method_30002();
    }

    /**
     * Reads the live config each time, so it reflects the latest command or reload.
     */
    private static WishDropEconomy.Config economy() {
        return WishDrops.economy(host.server()).config();
    }

    /** The player stands on a block, as its client reports after landing. */
    private static void land(class_3222 player) {
        player.method_37908().method_8652(player.method_24515().method_10074(), class_2246.field_10340.method_9564(), 3);
        player.method_5784(class_1313.field_6308, new class_243(0, -0.5, 0));
    }

    private static void type(WishScreen screen, String text) {
        // One typed character at a time, as key presses would send them.
        for (char c : text.toCharArray()) screen.method_25400(c, 0);
    }

    /**
     * Presses the first button whose label matches exactly and throws if none does, so a renamed
     * button fails loudly.
     */
    private static void press(WishScreen screen, String label) {
        for (class_339 widget : screen.buttons)
            if (widget instanceof class_4185 button && button.message().getString().equals(label)) {
                button.method_25306();
                return;
            }
        throw new AssertionError("no button " + label);
    }

    private static List<String> shownSince(int index) {
        List<String> shown = host.chat();
        // Clamps the start so that a chat shorter than index gives an empty list rather than an
        // exception.
        return shown.subList(Math.min(index, shown.size()), shown.size());
    }

    /** Ticks the host until done holds, for at most about ten seconds. */
    static void await(Host host, BooleanSupplier done) {
        for (int i = 0; i < 500 && !host.runOnServer(done::getAsBoolean); i++) {
            host.tick(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(host.runOnServer(done::getAsBoolean), () -> String.join("\n", host.chat()));
    }
}
