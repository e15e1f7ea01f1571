/*
 * Exercises the project calls that the mixins route through: stack merge checks in Stacks,
 * per-position block physics in BlockPhysics, the inventory-tick program refresh in LivePrograms,
 * and screen callback containment in ScreenCallbacks. World work runs inside host.runOnServer.
 * Values that must be checked after that lambda returns are captured in arrays or atomics. The
 * design helper builds each Discovery from JSON, so the creation's identity and hardness vary per
 * test.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.BlockTraits;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.ScriptProgram;
import dev.drasafen.runtime.LivePrograms;
import dev.drasafen.runtime.ScreenCallbacks;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import host.Host;
import host.HostLauncher;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The project calls that the identity, block physics, screen containment and item tick mixins make. */
class MixinLogicTest {
    /**
     * One host serves every test in the class. It is started once before the first test and
     * stopped after the last, so tests share its server, world and player.
     */
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = HostLauncher.start(Files.createTempDirectory("mixin-logic"));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void onlyTheSameDiscoveryOrTwoPlainStacksMayMerge() {
        Discovery sword = design("Ember Sword", 3);
        class_1799 bread = new class_1799(class_1802.field_8279);
        // Two plain stacks of the same item are compatible, so incompatible returns false.
        assertFalse(Stacks.incompatible(bread, new class_1799(class_1802.field_8279)));
        // Checked in both orders so the rule cannot depend on which stack is the merge target.
        assertTrue(Stacks.incompatible(bread, Stacks.create(sword)));
        assertTrue(Stacks.incompatible(Stacks.create(sword), bread));
        // Another version of the same creation still merges; another creation never does.
        assertFalse(Stacks.incompatible(Stacks.create(sword), Stacks.create(sword.withTraits(null))));
        // design takes the id from Discovery.hash of the name, so this creation differs from the
        // sword by id even though the hardness is the same.
        assertTrue(Stacks.incompatible(Stacks.create(sword), Stacks.create(design("Frost Sword", 3))));
    }

    @Test
    void aDiscoveryBlockKeepsItsPhysicsWhileItIsBeingMined() {
        class_2338 pos = new class_2338(3, 70, 3);
        Discovery stone = design("Hard Ember", 7);
        BlockTraits traits = stone.blockTraits();
        // A one-slot array lets the postMine callback record the physics it sees mid-removal, so
        // the result can be asserted after runOnServer returns.
        BlockTraits[] during = new BlockTraits[1];
        host.runOnServer(() -> {
            class_3218 world = host.server().method_30002();
            class_2680 state = DrasaFen.DISCOVERY_BLOCK.method_9564();
            world.method_8652(pos, state, 3);
            // The data is built for this position and state and given the discovery before it is
            // added to the world, so BlockPhysics.at can find the traits through it.
            DiscoveryBlock.Data data = new DiscoveryBlock.Data(pos, state);
            data.discovery = stone;
            world.method_8438(data);
            // What the hardness and explosion mixins read.
            assertEquals(7f, BlockPhysics.at(world, pos).hardness());
            // postMine receives the physics read before removal. The callback removes the block
            // and then reads again, and the test expects the traits to still be visible inside it.
            BlockPhysics.postMine(world, pos, BlockPhysics.at(world, pos), () -> {
                world.method_8650(pos, false);
                during[0] = BlockPhysics.at(world, pos);
            });
            // Once postMine returns, both the block data and the physics lookup are gone, so the
            // kept physics lasts only for the callback.
            assertNull(world.method_8321(pos));
            assertNull(BlockPhysics.at(world, pos));
            return null;
        });
        assertEquals(traits, during[0]);
    }

    @Test
    void anInventoryTickSwapsInTheLatestProgramAndClearsAStop() {
        // Same creation with two programs: the stack is built from saved while latest is
        // published, so the tick has something to replace.
        Discovery saved = design("Tick Lamp", 1).withProgram(new ScriptProgram(2, "class A {}", "", 1.0, null, null));
        Discovery latest = saved.withProgram(new ScriptProgram(2, "class B {}", "", 1.0, null, null));
        host.runOnServer(() -> {
            LivePrograms.publish(host.server(), latest);
            class_1799 stack = Stacks.create(saved);
            class_2487 state = ScriptRuntime.state(stack);
            // The state is read, given an error marker, and stored back through the two-argument
            // form, so the stack carries a stop before the tick.
            state.method_10582("_ic_error", "on_use failed");
            ScriptRuntime.state(stack, state);
            // LivePrograms.item is the tick entry point. Its result carries the latest program,
            // and the next line checks that the stack itself was rewritten too.
            assertEquals(latest.program(), LivePrograms.item(stack, host.server().method_30002()).program());
            assertEquals(latest.program(), Stacks.definition(stack).program());
            // The same refresh removes _ic_error, which is what clearing the stop means here.
            assertFalse(ScriptRuntime.state(stack).method_10545("_ic_error"));
            return null;
        });
    }

    @Test
    void aFailingGeneratedScreenIsStoppedOnceAndStillCloses() {
        class_1657 player = host.player();
        class_1703 screen = menu();
        // Counts only the callbacks that actually ran.
        AtomicInteger ran = new AtomicInteger();
        host.runOnServer(() -> {
            ScreenCallbacks.run(screen, player, () -> { throw generated(); });
            // A second generated failure on an already stopped screen; the chat check below
            // expects no second notice.
            ScreenCallbacks.run(screen, player, () -> { throw generated(); });
            // Skipped because the screen is stopped, so it does not count.
            ScreenCallbacks.run(screen, player, ran::incrementAndGet);
            assertFalse(ScreenCallbacks.canUse(screen, player));
            // Closing still runs its callback. This is the single increment that leaves ran at 1.
            ScreenCallbacks.close(screen, player, ran::incrementAndGet);
            return null;
        });
        assertEquals(1, ran.get());
        assertEquals(1, host.chat().stream().filter(line -> line.contains("Generated interface stopped")).count());

        // A fault outside generated code is the game's own: it is not contained.
        class_1703 other = menu();
        // An exception without a generated frame propagates out of run and out of runOnServer.
        assertThrows(IllegalStateException.class, () -> host.runOnServer(() -> {
            ScreenCallbacks.run(other, player, () -> { throw new IllegalStateException("vanilla"); });
            return null;
        }));
        // The other screen was never stopped, so it stays usable.
        assertTrue(host.runOnServer(() -> ScreenCallbacks.canUse(other, player)));
    }

    /** A failure thrown from generated screen code. */
    private static RuntimeException generated() {
        RuntimeException failure = new RuntimeException("generated click failed");
        // The whole trace is replaced by one frame in the dev.drasafen.generated package. That
        // frame is what separates this failure from the IllegalStateException below, which keeps
        // its real trace.
        failure.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("dev.drasafen.generated.ShopScreen", "click", null, 12)});
        return failure;
    }

    private static class_1703 menu() {
        // method_7597 always returns true, so the false from ScreenCallbacks.canUse can only come
        // from the stop.
        return new class_1703(null, 7) {
            @Override
            public boolean method_7597(class_1657 player) {
                return true;
            }

            @Override
            public class_1799 method_7601(class_1657 player, int index) {
                return class_1799.field_8037;
            }
        };
    }

    /** A block creation of the given hardness. */
    private static Discovery design(String name, float hardness) {
        // Builds version 2 JSON. For "Ember Sword" the name becomes "ember_sword", and a hardness
        // of 7 is concatenated into the traits string as 7.0.
        JsonObject json = new JsonObject();
        json.addProperty("version", 2);
        json.addProperty("id", Discovery.hash(name));
        json.addProperty("name", name.toLowerCase().replace(' ', '_'));
        json.addProperty("readableName", name);
        json.addProperty("family", "block");
        json.addProperty("shape", "cube");
        json.addProperty("detail", "plain");
        json.add("parents", JsonParser.parseString("[{\"key\":\"minecraft:ice\",\"name\":\"ice\"},"
                + "{\"key\":\"minecraft:bread\",\"name\":\"bread\"}]"));
        json.add("traits", JsonParser.parseString("{\"block\":{\"basis\":\"ember\",\"miningBlock\":\"stone\","
                + "\"soundBlock\":\"stone\",\"hardness\":" + hardness + ",\"resistance\":9,\"requiresTool\":true}}"));
        return Discovery.JSON.fromJson(json, Discovery.class);
    }
}
