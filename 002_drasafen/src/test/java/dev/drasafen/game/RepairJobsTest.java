/*
 * Runs the /ic repair commands end to end on one host with LoopbackAI, reusing CreationJobsTest's
 * helpers by setting its static host. A block and a lantern creation are imagined once in start
 * and shared. Commands rewrite the catalog entries, so each test compares a fresh catalog() read
 * with the held copy rather than trusting the static fields.
 */
package dev.drasafen.game;

import static dev.drasafen.game.CreationJobsTest.awaitChat;
import static dev.drasafen.game.CreationJobsTest.catalog;
import static dev.drasafen.game.CreationJobsTest.hold;
import static dev.drasafen.game.CreationJobsTest.held;
import static dev.drasafen.game.CreationJobsTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.core.Discovery;
import dev.drasafen.runtime.LivePrograms;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.minecraft.class_1268;
import net.minecraft.class_1838;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /ic physics, complete, classify, remodel and refresh on what the host player holds or looks at. */
class RepairJobsTest {
    private static Host host;
    /**
     * Shared creations that several tests rewrite; treat these as the first saved versions only.
     */
    private static Discovery block;
    private static Discovery lantern;

    @BeforeAll
    static void start() throws Exception {
        Path run = Files.createTempDirectory("repair-jobs");
        LoopbackAI.install(run.resolve("config"));
        host = HostLauncher.start(run);
        // The statically imported helpers read CreationJobsTest.host, so it must be set before
        // imagine is called.
        CreationJobsTest.host = host;
        // The player stands on stone and looks straight down at it.
        host.runOnServer(() -> {
            host.player().method_37908().method_8652(new class_2338(0, 63, 0), class_2246.field_10340.method_9564(), 3);
            host.player().method_5808(0.5, 64, 0.5, 0, 90);
            return null;
        });
        block = CreationJobsTest.imagine("glowing stone block");
        lantern = CreationJobsTest.imagine("humming copper lantern");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void physicsRewritesTheHeldBlocksProperties() throws Exception {
        assertEquals("block", block.family());
        hold(catalog(block.id()));
        type("/ic physics");
        awaitChat("Physical properties are in its tooltip.");
        // physics changed the saved traits, and the held copy was updated to match the catalog.
        assertNotEquals(block.blockTraits(), catalog(block.id()).blockTraits());
        assertEquals(catalog(block.id()).blockTraits(), held().blockTraits());
    }

    @Test
    void completeGivesThePlacedBlockLookedAtItsCodeAndLight() throws Exception {
        hold(lantern);
        // A lantern is neither a block, a creature nor a vehicle, so the command refuses it.
        assertTrue(type("/ic complete").contains(
                "[chat] Hold a discovered block, creature or vehicle to complete its defining functionality."));

        hold(catalog(block.id()));
        class_2338 placed = new class_2338(0, 64, 0);
        // The held block is used on the stone the player looks down at, which places it at placed,
        // one above the stone at y 63.
        host.runOnServer(() -> {
            class_3222 player = host.player();
            return player.method_6047().method_7909().method_7884(new class_1838(player, class_1268.field_5808,
                    (class_3965) player.method_5745(player.method_55754(), 0, false)));
        });
        // An empty hand makes /ic complete act on the placed block that the player looks at.
        hold(null);
        type("/ic complete");
        awaitChat("Updated ");
        Discovery completed = catalog(block.id());
        class_3218 world = host.player().method_37908();
        host.runOnServer(() -> {
            DiscoveryBlock.Data data = (DiscoveryBlock.Data) world.method_8321(placed);
            assertEquals(completed.program(), data.discovery.program());
            // The placed block's LIGHT property must equal the completed luminance.
            assertEquals(completed.blockTraits().luminance(), world.method_8320(placed).method_11654(DiscoveryBlock.LIGHT));
            return null;
        });
    }

    @Test
    void completeOnACreatureRevisesItsCode() throws Exception {
        // imagine leaves the robot's item held, which /ic complete then targets.
        Discovery robot = CreationJobsTest.imagine("helper robot");
        assertEquals("robot", robot.family());
        type("/ic complete");
        awaitChat("Java code updated.");
        assertNotEquals(robot.program(), catalog(robot.id()).program());
        assertEquals(catalog(robot.id()).program(), held().program());
    }

    @Test
    void classifyGivesALegacyItemItsFamilyAndCode() throws Exception {
        // A block without a program is refused, because classify only takes handheld items.
        hold(catalog(block.id()).withProgram(null));
        assertTrue(type("/ic classify").contains("[chat] Hold a legacy handheld item without generated behavior to"
                + " repair its primary interaction."));
        // A copy from before creations had code, ticking in the inventory as ItemBehaviorMixin makes it.
        hold(lantern.withProgram(null));
        // Ticks once before classify, as a real old copy would be ticked in the inventory.
        inventoryTick();
        host.tick(2);
        type("/ic classify");
        awaitChat("Interaction and equipment stats rebuilt");
        // A second tick pulls the newly saved program into the held stack.
        inventoryTick();
        assertNotNull(held().program());
        assertEquals(catalog(lantern.id()).program(), held().program());
    }

    @Test
    void remodelRedrawsTheHeldCopyAndRefreshBringsAnOldCopyUpToDate() throws Exception {
        Discovery before = catalog(lantern.id());
        hold(before);
        type("/ic remodel");
        awaitChat("Model rebuilt.");
        Discovery redrawn = catalog(lantern.id());
        assertNotEquals(before.art(), redrawn.art());
        assertEquals(redrawn.art(), held().art());

        // The pre-remodel copy is held again to show that refresh applies the saved art.
        hold(before);
        type("/ic refresh");
        awaitChat("Saved appearance, behavior and block physics applied.");
        assertEquals(redrawn.art(), held().art());
    }

    /** What ItemBehaviorMixin does for the held stack on each inventory tick. */
    private static void inventoryTick() {
        // The result is discarded; only the effect on the held stack matters.
        host.runOnServer(() -> LivePrograms.item(host.player().method_6047(), host.player().method_37908()));
    }
}
