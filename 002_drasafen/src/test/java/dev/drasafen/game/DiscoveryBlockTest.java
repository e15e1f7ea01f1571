/*
 * Follows one scripted discovery block through a single host: a sensor-tagged variant of an
 * imagined creation, reprogrammed to count every event, is placed, ticked, used, updated, stepped
 * on, saved, loaded into a fresh block entity and broken. The counting program keeps one integer
 * per event name in the block entity's script state, so each check reads how often an event fired.
 * Its on_use branch configures processor slots 0 and 1 with one item and opens a processor menu.
 * Later assertions read that menu's progress and the slot rules it set.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1838;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_5455;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A scripted discovery block from its placing to its breaking (job 43), with its processor slots (job 46). */
class DiscoveryBlockTest {
    /**
     * Shared by the single test; start must run before any helper touches it.
     */
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        Path run = Files.createTempDirectory("discovery-block");
        // Installed into the run's config before the host starts, so the host finds it when it
        // launches.
        LoopbackAI.install(run.resolve("config"));
        host = HostLauncher.start(run);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static class_3218 world() {
        return host.server().method_30002();
    }

    private static DiscoveryBlock.Data data(class_2338 pos) {
        // Read on the server thread; the cast throws if anything other than a discovery block
        // entity stands at pos.
        return host.runOnServer(() -> (DiscoveryBlock.Data) world().method_8321(pos));
    }

    private static int count(class_2338 pos, String event) {
        // Reads the integer the counting program keeps under the event's name.
        return data(pos).scriptState.method_10550(event);
    }

    @Test
    void placedBlockRunsItsEventsSensesAndSavesUntilItBreaks() throws Exception {
        // The variant gets a fresh id and the sensor tag. Because give selects it, reload below
        // writes its sources under that new id.
        int slot = Creations.imagine(host, "glowing block");
        Discovery imagined = host.runOnServer(() -> Stacks.definition(host.player().method_6047()));
        Creations.give(host, slot, Creations.variant(imagined, "tags", "[\"sensor\"]"));
        assertTrue(Creations.reload(host, Creations.counting("on_use", """
                if ("on_use".equals(c.event)) {
                    c.configureProcessor(0, 1, net.minecraft.class_1802.field_8426);
                    c.openProcessor(net.minecraft.class_2561.method_43470("Still"), 0, 1, "on_tick", 30000, java.util.Objects::nonNull);
                }""")).contains("Code reloaded"));
        // Warmed before placing, so the on_place event is not paused by the first class load.
        Creations.warm(host);

        // One block along x from the player's feet, so the player stands beside the block for the
        // sensor.
        class_2338 pos = host.runOnServer(() -> host.player().method_24515().method_10069(1, 0, 0));
        // Uses the held item on the top face of pos, as a click there would.
        class_1269 placed = host.runOnServer(() -> host.player().method_6047().method_7909().method_7884(new class_1838(host.player(),
                class_1268.field_5808, new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false))));
        assertEquals(class_1269.field_5812, placed);
        // Placing must fire on_place exactly once.
        assertEquals(1, count(pos, "on_place"));
        var state = host.runOnServer(() -> world().method_8320(pos));
        assertEquals(imagined.blockTraits().luminance(), state.method_11654(DiscoveryBlock.LIGHT));

        host.tick(20);
        // Asks for 19 of the 20 ticks, leaving one tick of slack.
        assertTrue(count(pos, "on_tick") >= 19, "on_tick " + count(pos, "on_tick"));
        // The sensor found the player beside it.
        assertTrue(host.runOnServer(() -> world().method_8320(pos).method_11654(DiscoveryBlock.POWERED)));

        // Calls the block's use handler directly; the program's on_use opens the processor menu,
        // which the next lines check.
        class_1269 used = host.runOnServer(() -> ((DiscoveryBlock) DrasaFen.DISCOVERY_BLOCK).method_55766(world().method_8320(pos),
                world(), pos, host.player(), new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false)));
        assertEquals(class_1269.field_21466, used);
        // The processor menu, shown by the client's screen, reads its progress from the program's state.
        ProcessorScreenHandler menu = assertInstanceOf(ProcessorScreenHandler.class, host.player().field_7512);
        assertInstanceOf(dev.drasafen.client.ProcessorScreen.class, host.client().field_1755);
        host.tick(2);
        // Two ticks after opening, progress still equals the live on_tick count, so the menu
        // follows the program's state rather than a value copied at opening.
        assertEquals(count(pos, "on_tick"), menu.progress());
        host.runOnServer(() -> {
            // These direct calls yield on_neighbor and on_step. Together with the earlier use,
            // each of the three events must have fired once.
            DrasaFen.DISCOVERY_BLOCK.method_9612(world().method_8320(pos), world(), pos, DrasaFen.DISCOVERY_BLOCK, pos.method_10084(), false);
            DrasaFen.DISCOVERY_BLOCK.method_9591(world(), pos, world().method_8320(pos), host.player());
            return null;
        });
        for (String event : List.of("on_use", "on_neighbor", "on_step")) assertEquals(1, count(pos, event), event);

        // The processor's slot rules: accepted input from above only, output taken from below only.
        DiscoveryBlock.Data data = data(pos);
        class_1799 ice = new class_1799(class_1802.field_8426);
        // Slot 0 takes only the configured item and only from above; slot 1 never takes input.
        assertTrue(data.method_5492(0, ice, class_2350.field_11036));
        assertFalse(data.method_5492(0, new class_1799(class_1802.field_8279), class_2350.field_11036));
        assertFalse(data.method_5492(1, ice, class_2350.field_11036));
        assertFalse(data.method_5492(0, ice, class_2350.field_11033));
        // Extraction is allowed from slot 1 downward, not from slot 0 sideways.
        assertTrue(data.method_5493(1, ice, class_2350.field_11033));
        assertFalse(data.method_5493(0, ice, class_2350.field_11034));

        // Saved and loaded by a block entity that has no world.
        host.runOnServer(() -> {
            // An item in slot 0 makes the save carry inventory as well as the program and the
            // state.
            data.method_5447(0, new class_1799(class_1802.field_8426));
            return null;
        });
        class_2487 saved = host.runOnServer(() -> data.method_38244(class_5455.INSTANCE));
        // Built with no world, so loading must not depend on one.
        DiscoveryBlock.Data copy = new DiscoveryBlock.Data(pos, state);
        copy.method_11014(saved, class_5455.INSTANCE);
        assertEquals(data.discovery.program(), copy.discovery.program());
        assertEquals(1, copy.scriptState.method_10550("on_use"));
        assertEquals(class_1802.field_8426, copy.method_5438(0).method_7909());
        // Saving the copy again must give the same text, so a round trip neither loses nor adds
        // anything.
        assertEquals(saved.toString(), copy.method_38244(class_5455.INSTANCE).toString());

        host.runOnServer(() -> {
            // The break handler runs before removal, so on_break reaches the live entity.
            DrasaFen.DISCOVERY_BLOCK.method_9576(world(), pos, world().method_8320(pos), host.player());
            return world().method_8650(pos, false);
        });
        // data still refers to the removed entity, whose state keeps the break count.
        assertEquals(1, data.scriptState.method_10550("on_break"));
        assertTrue(data.method_5442());
    }
}
