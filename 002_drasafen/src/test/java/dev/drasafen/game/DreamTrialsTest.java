/*
 * Exercises dream trials with one shared host and runs its tests in a fixed order: each leaves the
 * player back in the overworld for the next, and the last one restarts the host. Each test stands
 * the player on a block in survival, starts a dream through begin, then drives it with chat
 * commands, network requests, raw key presses or damage, reading progress from the evidence map.
 * The callbacks passed to begin append passed, cancelled or awakened to calls, and tests clear
 * that list at their end so each one asserts only its own sequence. The journal file under
 * dream-returns exists while a dream is active and brings the player back after a crash.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import host.Host;
import host.HostLauncher;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1313;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3675;
import net.minecraft.class_5889;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Dream trials as a paid wish starts them (DreamTrials.begin), played and left through the player's requests. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DreamTrialsTest {
    /**
     * Kept so the last test can restart the host in the same run directory and find the journal
     * there.
     */
    private static Path run;
    private static Host host;
    /**
     * Shared across tests; the callbacks append here, and each test clears it at its end.
     */
    private static final List<String> calls = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        run = Files.createTempDirectory("dream-trials");
        host = HostLauncher.start(run);
        host.tick(1);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Stands the player on a block at (x, 0, z), in survival, as before a wish. */
    private static void standAt(int x, int z) {
        class_3222 player = host.player();
        player.method_7336(class_1934.field_9215);
        // The block sits one below y 0, and the player is placed at its centre, x + 0.5 and z +
        // 0.5.
        player.method_51469().method_8652(new class_2338(x, -1, z), class_2246.field_10340.method_9564(), 3);
        player.method_5808(x + .5, 0, z + .5, 0, 0);
        // Moving half a block down lands the player on that block, as if it had walked there.
        player.method_5784(class_1313.field_6308, new class_243(0, -.5, 0));
    }

    private static void begin(UUID wish) {
        host.runOnServer(() -> {
            // The callbacks only record their names, so tests see which outcomes were reported and
            // in what order.
            DreamTrials.begin(host.player(), wish, () -> calls.add("passed"), () -> calls.add("cancelled"),
                    () -> calls.add("awakened"));
            return null;
        });
    }

    private static Map<String, Object> evidence() {
        // Per-player facts the dream exposes, under keys such as trial, checkpoints, runes,
        // sequence, mistakes, cleared and completed.
        return host.runOnServer(() -> DreamTrials.evidence(host.player()));
    }

    /** Lands the player's feet on (x, y, z) in the dream, as its client would, and lets the server see it. */
    private static void stepOn(double x, double y, double z) {
        // Positions are set on the server thread; the tick after lets the dream see the landing.
        host.runOnServer(() -> {
            host.player().method_5808(x, y, z, 0, 0);
            host.player().method_5784(class_1313.field_6308, new class_243(0, -.5, 0));
            return null;
        });
        host.tick(1);
    }

    private static boolean nightVision() {
        // Tracks the effect the first test gives, to show effects stay with the body and come back
        // on waking.
        return host.player().method_6026().stream().anyMatch(e -> e.method_5579() == class_1294.field_5925);
    }

    private static class_2338 pos(Object text) {
        // Parses text such as "3, 72, -5" into a block position, the form evidence reports
        // positions in.
        String[] parts = text.toString().split(", ");
        return new class_2338(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    @Test
    @Order(1)
    void aDreamIsBuiltPlayedAndLeftWithIcWake() throws Exception {
        class_3222 player = host.player();
        host.runOnServer(() -> {
            // Health 15, food 9 and selected slot 4 are all checked again after /ic wake, to prove
            // they were restored.
            standAt(3, 4);
            player.method_6092(new class_1293(class_1294.field_5925, 6000));
            player.method_6033(15);
            player.method_7344().method_7580(9);
            player.method_31548().field_7545 = 4;
            return null;
        });
        class_3218 overworld = host.server().method_30002();
        begin(UUID.randomUUID());

        // The arena stands in drasafen:dream and the player is in it, its body asleep where it stood.
        class_3218 dream = host.server().method_3847(DreamCourse.WORLD);
        assertEquals(dream, player.method_37908());
        assertEquals(class_2246.field_9987, dream.method_8320(new class_2338(0, 72, 0)).method_26204());
        assertEquals(new class_243(.5, 80, .5), player.method_19538());
        // Searches the overworld where the player left: its box at (0.5, 80, 0.5) moved by (3,
        // -80, 4) lands at (3.5, 0, 4.5), grown by 2 on each side.
        List<DreamBody> bodies = overworld.method_18467(DreamBody.class, player.method_5829().method_989(3, -80, 4).method_1014(2));
        assertEquals(1, bodies.size());
        assertEquals("Host · dreaming", bodies.getFirst().method_5477().getString());
        // The journal, named by the player's UUID, is written as soon as the dream begins.
        assertTrue(Files.exists(run.resolve("world/drasafen/dream-returns/" + player.method_5667() + ".json")));
        // At the next tick it is sent the dream's own border, which the overworld's no longer drives.
        host.runOnServer(() -> { overworld.method_8621().method_11969(100); return null; });
        host.tick(1);
        assertTrue(player.packets.stream().anyMatch(p -> p instanceof class_5889 b && b.border() == dream.method_8621()));
        assertNotEquals(100, dream.method_8621().method_11965());

        // The dreamer is protected: no damage, no item use. Its effects stayed with the body.
        host.runOnServer(() -> {
            assertFalse(nightVision());
            assertFalse(player.method_5643(overworld.method_48963().method_48802(player), 5));
            assertEquals(class_1269.field_5814, UseItemCallback.EVENT.invoker().interact(player, dream, class_1268.field_5808).method_5467());
            assertTrue(DreamProtection.blocks(player));
            return null;
        });

        // The "next" request goes through the trials in turn, until the starlit path.
        host.tick(30);
        // At most three requests: each must change the trial, and the loop stops once parkour is
        // current, so parkour comes within three steps.
        for (int i = 0; i < 3 && !evidence().get("trial").equals("parkour"); i++) {
            String before = (String) evidence().get("trial");
            ClientPlayNetworking.send(new Network.Request("dream", "next", 0));
            // Waits 31 ticks after each request before reading the new trial.
            host.tick(31);
            assertNotEquals(before, evidence().get("trial"));
        }
        // Walking the checkpoints and the exit clears it.
        List<?> checkpoints = (List<?>) evidence().get("checkpoints");
        for (Object checkpoint : checkpoints) {
            class_2338 at = pos(checkpoint);
            // Lands at +1 in x and z from each checkpoint's position, in the listed order.
            stepOn(at.method_10263() + 1, at.method_10264(), at.method_10260() + 1);
        }
        // Then steps on the exit at (32.5, 80, 1.5).
        stepOn(32.5, 80, 1.5);
        assertEquals(true, evidence().get("cleared"));
        // Clearing a trial reports passed but does not end the dream.
        assertEquals(List.of("passed"), calls);

        // /ic wake returns the player to its body, as it was, and ends the journal.
        host.command("/ic wake");
        assertEquals(overworld, player.method_37908());
        // Back at the spot standAt(3, 4) set up, (3.5, 0, 4.5).
        assertEquals(new class_243(3.5, 0, 4.5), player.method_19538());
        assertEquals(class_1934.field_9215, player.field_13974.method_14257());
        assertFalse(player.method_31549().field_7480);
        assertEquals(15, player.method_6032());
        assertEquals(9, player.method_7344().method_7586());
        assertEquals(4, player.method_31548().field_7545);
        assertTrue(nightVision());
        assertFalse(DreamTrials.active(player));
        assertTrue(bodies.getFirst().method_31481());
        assertFalse(Files.exists(run.resolve("world/drasafen/dream-returns/" + player.method_5667() + ".json")));
        // Waking adds awakened after passed.
        assertEquals(List.of("passed", "awakened"), calls);
        calls.clear();
    }

    @Test
    @Order(2)
    void runesAreWalkedInTheOrderShownThenSparksAreCaught() {
        host.runOnServer(() -> { standAt(0, 0); return null; });
        begin(UUID.randomUUID());
        host.tick(30);
        while (!evidence().get("trial").equals("runes")) {
            ClientPlayNetworking.send(new Network.Request("dream", "next", 0));
            host.tick(31);
        }
        host.tick(95);
        List<?> runes = (List<?>) evidence().get("runes");
        List<?> sequence = (List<?>) evidence().get("sequence");
        // Picks a pad that cannot be the first in the order: if the sequence starts at 2, (2 + 1)
        // % 4 is 3, and % 4 keeps the index within four runes.
        int wrong = ((Integer) sequence.getFirst() + 1) % 4;
        class_2338 pad = pos(runes.get(wrong));
        stepOn(pad.method_10263() + .5, pad.method_10264(), pad.method_10260() + .5);
        // One wrong step counts as one mistake.
        assertEquals(1, evidence().get("mistakes"));
        host.tick(115);
        for (Object index : sequence) {
            pad = pos(runes.get((Integer) index));
            stepOn(pad.method_10263() + .5, pad.method_10264(), pad.method_10260() + .5);
            // Stepping back to the centre (0.5, 80, 0.5) between pads makes each next pad a fresh
            // landing.
            stepOn(.5, 80, .5);
        }
        assertEquals(true, evidence().get("cleared"));
        assertEquals(List.of("passed"), calls);

        // Next come the sparks: each hovers over the pad its sequence names; six catches clear it again.
        ClientPlayNetworking.send(new Network.Request("dream", "next", 0));
        host.tick(31);
        assertEquals("sparks", evidence().get("trial"));
        for (int caught = 0; caught < 6; caught++) {
            // Re-reads sequence on each catch, and catch n goes to entry n % 3, so six catches
            // visit entries 0, 1, 2, 0, 1, 2.
            pad = pos(runes.get((Integer) ((List<?>) evidence().get("sequence")).get(caught % 3)));
            stepOn(pad.method_10263() + .5, pad.method_10264(), pad.method_10260() + .5);
        }
        assertEquals(2, evidence().get("completed"));
        // The second clear adds no second passed.
        assertEquals(List.of("passed"), calls);
        // Wakes so the next test starts in the overworld; clearing afterwards drops the awakened
        // this added.
        host.command("/ic wake");
        calls.clear();
    }

    @Test
    @Order(3)
    void aHitOnTheSleepingBodyWakesThePlayerAndLandsOnIt() {
        host.runOnServer(() -> { standAt(0, 0); return null; });
        begin(UUID.randomUUID());
        host.tick(1);
        class_3222 player = host.player();
        float health = player.method_6032();
        host.runOnServer(() -> {
            // The body lies 80 below the player's dream position, as in the first test, because
            // standAt(0, 0) put the player there.
            DreamBody body = host.server().method_30002().method_18467(DreamBody.class, player.method_5829().method_989(0, -80, 0).method_1014(2)).getFirst();
            var zombie = class_1299.field_6051.method_5883(host.server().method_30002());
            assertTrue(body.method_5643(new class_1282("mob", zombie, zombie), 4));
            return null;
        });
        assertFalse(DreamTrials.active(player));
        assertEquals(host.server().method_30002(), player.method_37908());
        // The 4 damage dealt to the body lands on the returned player.
        assertEquals(health - 4, player.method_6032());
        assertTrue(host.chat().getLast().contains("Your body was attacked"));
        assertEquals(List.of("awakened"), calls);
        calls.clear();
    }

    @Test
    @Order(4)
    void inTheDreamRawRGoesOnAndGWakes() {
        host.runOnServer(() -> { standAt(0, 0); return null; });
        begin(UUID.randomUUID());
        host.tick(30);
        String before = (String) evidence().get("trial");
        // The client polls the raw keys each tick; a press is its going down.
        class_3675.HELD.add(82);
        host.tick(1);
        class_3675.HELD.clear();
        host.tick(31);
        assertNotEquals(before, evidence().get("trial"));
        class_3675.HELD.add(71);
        host.tick(1);
        class_3675.HELD.clear();
        // Two ticks after release are enough for the wake to finish.
        host.tick(2);
        assertFalse(DreamTrials.active(host.player()));
        assertEquals(host.server().method_30002(), host.player().method_37908());
        calls.clear();
    }

    @Test
    @Order(5)
    void aJournalLeftByACrashReturnsThePlayerAtTheNextJoin() throws Exception {
        host.runOnServer(() -> { standAt(6, 7); return null; });
        begin(UUID.randomUUID());
        Path journal = run.resolve("world/drasafen/dream-returns/" + host.player().method_5667() + ".json");
        // A crash: the server goes without the dream being ended, so its journal stays.
        String left = Files.readString(journal);
        host.stop();
        // A clean stop would have returned the player and refunded the wish.
        assertEquals(List.of("cancelled"), calls);
        Files.writeString(journal, left);

        // Restarting in the same run directory lets the rewritten journal act when the player
        // joins.
        host = HostLauncher.start(run);
        host.tick(2);
        class_3222 player = host.player();
        // Back at the spot standAt(6, 7) set up, (6.5, 0, 7.5).
        assertEquals(new class_243(6.5, 0, 7.5), player.method_19538());
        assertEquals(class_1934.field_9215, player.field_13974.method_14257());
        assertTrue(host.chat().contains("[chat] You have returned from an interrupted dream."));
        // The journal is removed once it has been used.
        assertFalse(Files.exists(journal));
    }
}
