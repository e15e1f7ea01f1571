/*
 * Starts a fresh server for each test in a JUnit temp directory to check world creation modes and
 * the build queue. The Captive and nightly-boss modes are written into the world folder before the
 * first start, which applies them. Captive gives a small bordered pad with a stocked chest, and
 * nightly bosses bring one sovereign boss each night. The build-queue tests queue blocks, a site,
 * templates and callback steps on the server thread. They then tick and check where blocks landed,
 * the order steps ran in, and that a slow step ends a tick's work.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.core.Discovery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.HostLauncher;
import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2595;
import net.minecraft.class_2960;
import net.minecraft.class_32;
import net.minecraft.class_3218;
import net.minecraft.class_3499;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Challenge modes a new world was created with, as its first start applies them, and the build queue. */
class WorldModesTest {
    /**
     * A new directory for each test, so each host starts a new world.
     */
    @TempDir
    Path run;

    private Host startWith(SoloModes.Mode mode) throws Exception {
        // Written before the host starts, so the first start finds the chosen mode.
        SoloModes.writeNewWorld(new class_32.class_5143(run.resolve("world")), mode);
        return HostLauncher.start(run);
    }

    @Test
    void aCaptiveWorldStartsOnAPadInsideAFiveBlockBorder() throws Exception {
        Host host = startWith(SoloModes.Mode.CAPTIVE);
        try {
            class_3218 world = host.server().method_30002();
            assertTrue(Captive.active(host.server()));
            // This 5 matches the border size that the /ic captive command prints.
            assertEquals(5, world.method_8621().method_11965());
            assertEquals(.5, world.method_8621().method_11964());
            // The pad at the world spawn column: grass under seven blocks of air, a stocked chest.
            assertEquals(class_2246.field_10219, world.method_8320(new class_2338(0, -61, 0)).method_26204());
            // The chest sits two blocks off the spawn column in x and z, one above the grass, and
            // its first slot must hold something.
            assertTrue(world.method_8321(new class_2338(-2, -60, -2)) instanceof class_2595 chest
                    && !chest.method_5438(0).method_7960());
            assertTrue(host.command("/ic captive").getFirst().contains("border: 5 blocks"));
            // A Captive island has its nightly boss, so SkyBlock counts as on.
            assertTrue(Skyblock.active(host.server()));
        } finally {
            host.stop();
        }
        // After the stop, the saved choice reports initialized, so the mode's setup is recorded as
        // done by the first start.
        assertTrue(Discovery.JSON.fromJson(Files.readString(SoloModes.file(run.resolve("world"))), SoloModes.Choice.class).initialized());
    }

    @Test
    void aNightlyBossesWorldMeetsOneSovereignEachNight() throws Exception {
        Host host = startWith(SoloModes.Mode.NIGHTLY_BOSSES);
        try {
            assertTrue(Skyblock.active(host.server()));
            // No boss by tick 12,900 and one within the next 200 ticks, so the first night's
            // arrival falls in that window.
            host.tick(12_900);
            assertEquals(List.of(), bosses(host));
            host.tick(200);
            List<class_1297> bosses = bosses(host);
            assertEquals(1, bosses.size());
            // The boss is a RobotEntity driven by Java behavior for the discovery with this fixed
            // id, and its arrival is announced in chat.
            assertTrue(bosses.getFirst() instanceof RobotEntity robot && robot.javaBehavior()
                    && robot.discovery().id().equals("b760a0082db7a9de5d055bf91f1e8f8e940668fca21a218b514ce19a4262c33e"));
            assertTrue(host.chat().contains("[chat] Ночь разрывается: пришёл Void Sovereign!"));
            // Slain, it does not come back the same night.
            host.runOnServer(() -> { bosses.getFirst().method_31472(); return null; });
            host.tick(400);
            assertEquals(List.of(), bosses(host));
        } finally {
            host.stop();
        }
    }

    private static List<class_1297> bosses(Host host) {
        // Collects, on the server thread, overworld entities that pass method_5805 and carry the
        // ic_night_boss tag, so a discarded boss drops out.
        return host.runOnServer(() -> {
            List<class_1297> found = new ArrayList<>();
            for (class_1297 e : host.server().method_30002().method_27909())
                if (e.method_5805() && e.method_5752().contains("ic_night_boss")) found.add(e);
            return found;
        });
    }

    @Test
    void theBuildQueuePlacesQueuedBlocksAndSitesInOrder() throws Exception {
        Host host = HostLauncher.start(run);
        try {
            List<String> order = new ArrayList<>();
            host.runOnServer(() -> {
                class_3218 world = host.server().method_30002();
                // Stone at (0,10,0) lies inside the site and must be cleared; stone at (1,7,1)
                // lies below it and is the ground that column's fill stops on.
                world.method_8652(new class_2338(0, 10, 0), class_2246.field_10340.method_9564(), 3);
                world.method_8652(new class_2338(1, 7, 1), class_2246.field_10340.method_9564(), 3);
                BuildQueue.block(world, new class_2338(5, 5, 5), class_2246.field_10431.method_9564());
                // Cleared from the top down; under the site, each column is filled to solid ground, at most 24 deep.
                BuildQueue.site(world, new class_2338(0, 10, 0), new class_2338(1, 11, 1), class_2246.field_10566.method_9564());
                // The step reads whether (0,10,0) is empty; it runs after the queued blocks, so it
                // records "after true".
                BuildQueue.then(() -> order.add("after " + world.method_8320(new class_2338(0, 10, 0)).method_26215()), e -> order.add("failed"));
                // A step that throws hands its exception to its handler, so "boom" is recorded and
                // the queue goes on.
                BuildQueue.then(() -> { throw new IllegalStateException("boom"); }, e -> order.add(e.getMessage()));
                // The total counts the single block, the 8 cells of the 2-by-2-by-2 site, 2 fill
                // blocks over the stone at y 7, 24 for each of the other three columns, the two
                // then steps, and one further entry.
                assertEquals(1 + 1 + 8 + 2 + 24 * 3 + 2, BuildQueue.pending());
                return null;
            });
            // About 12 ms of work a tick, so a cold start may take a few ticks.
            host.tick(20);
            class_3218 world = host.server().method_30002();
            // After 20 ticks the queue is empty. Column (1,1) got dirt at y 8 and keeps its stone
            // at y 7, while column (0,0) was filled from y 9 down to its 24-block limit at y -14.
            assertEquals(0, BuildQueue.pending());
            assertEquals(class_2246.field_10431, world.method_8320(new class_2338(5, 5, 5)).method_26204());
            assertEquals(class_2246.field_10566, world.method_8320(new class_2338(1, 8, 1)).method_26204());
            assertEquals(class_2246.field_10340, world.method_8320(new class_2338(1, 7, 1)).method_26204());
            assertEquals(class_2246.field_10566, world.method_8320(new class_2338(0, -14, 0)).method_26204());
            // Steps run in the order they were queued, after the blocks queued before them.
            assertEquals(List.of("after true", "boom"), order);
        } finally {
            host.stop();
        }
    }

    @Test
    void aTemplateAfterAQueuedBlockLetsTheTickStopOnTime() throws Exception {
        Host host = HostLauncher.start(run);
        try {
            List<Integer> ticks = new ArrayList<>();
            host.runOnServer(() -> {
                class_3218 world = host.server().method_30002();
                // A one-block stone template registered under test:hut, so BuildQueue.template can
                // find it by that name.
                class_3499 hut = new class_3499();
                hut.blocks.put(new class_2338(0, 0, 0), class_2246.field_10340.method_9564());
                world.method_8503().method_27727().register(class_2960.method_60654("test:hut"), hut);
                BuildQueue.block(world, new class_2338(5, 5, 5), class_2246.field_10431.method_9564());
                // A step that takes longer than a tick's 12 ms: the template after it is the tick's last job.
                BuildQueue.then(() -> {
                    ticks.add(host.server().method_3780());
                    // Busy-waits 20 ms, past the tick's 12 ms budget.
                    for (long t = System.nanoTime(); System.nanoTime() - t < 20_000_000L; ) Thread.onSpinWait();
                }, e -> {});
                for (int i = 0; i < 3; i++) BuildQueue.template(world, "test:hut", new class_2338(0, 20 + i, 0), null);
                BuildQueue.then(() -> ticks.add(host.server().method_3780()), e -> {});
                return null;
            });
            host.tick(5);
            // Both steps ran within 5 ticks, and the last one ran on a later tick than the slow
            // step, so the queue did not finish the remaining work in the slow step's tick.
            assertEquals(2, ticks.size());
            assertTrue(ticks.get(1) > ticks.get(0), ticks.toString());
        } finally {
            host.stop();
        }
    }
}
