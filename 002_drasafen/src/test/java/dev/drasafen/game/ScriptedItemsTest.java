/*
 * Runs imagined discovery items through a live host server. One frost wand is imagined once, and
 * each test hands the player a variant of it, sometimes reloads a counting program onto it, then
 * fires use, hit, consume and block events on the server thread. The results are read back as
 * counts in the held stack's script state. The state, use, consume and hit helpers all read the
 * main hand, so a test must first put its variant into slot 0 with hold or Creations.give.
 * Programs compile in the background, so until repeats an event until its count lands.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.ScriptProgram;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1838;
import net.minecraft.class_1934;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Discovery items, bows and armour running their Java and Lua programs as a player uses them (jobs 41, 42, 61), and
 * imagined foods and consumables (jobs 13, 66).
 */
class ScriptedItemsTest {
    /**
     * Started once for the whole class and shared by every test, so a test that switches the game
     * mode or moves the held stack puts it back before it ends.
     */
    private static Host host;
    /** One imagined creation; each test holds a copy of its own (another id) and reloads its program. */
    private static Discovery wand;

    @BeforeAll
    static void start() throws Exception {
        // A fresh temporary folder keeps configs and saves of other runs out, and the LoopbackAI
        // config is written into it before the host starts.
        Path run = Files.createTempDirectory("scripted-items");
        LoopbackAI.install(run.resolve("config"));
        host = HostLauncher.start(run);
        Creations.imagine(host, "frost wand");
        // Read from the main hand right after imagining, where Creations.imagine left the new
        // creation; every variant below is built from this definition.
        wand = host.runOnServer(() -> Stacks.definition(host.player().method_6047()));
    }

    /**
     * Fields come in pairs, a name then its JSON text, for example "readableName", "\"Humming
     * Lantern\"". With none, the stack is a plain copy under another id, as the field comment
     * says.
     */
    private static void hold(String... fields) {
        Creations.give(host, 0, Creations.variant(wand, fields));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static class_3222 player() {
        return host.player();
    }

    private static class_3218 world() {
        return host.server().method_30002();
    }

    /**
     * Every count check below goes through this, so it always describes whatever stack is in the
     * main hand at the moment of the call.
     */
    private static class_2487 state() {
        return host.runOnServer(() -> ScriptRuntime.state(player().method_6047()).method_10553());
    }

    /** Right-click with the held item, as the server handles it. */
    private static class_1269 use() {
        // Calls the held item's use method directly with the main hand, skipping packets, and
        // returns the value the tests compare with the expected use result.
        return host.runOnServer(() -> player().method_6047().method_7909().method_7836(world(), player(), class_1268.field_5808)
                .method_5467());
    }

    /**
     * The boolean only gives runOnServer a callable to run and is thrown away.
     */
    private static void consume() {
        host.runOnServer(() -> {
            var held = player().method_6047();
            return held.method_7909().method_7861(held, world(), player()) == null;
        });
    }

    /**
     * The target is a robot created in the world but never spawned. The cast means this helper
     * only works while the held item is a DiscoveryItem.
     */
    private static void hit() {
        host.runOnServer(() -> {
            var held = player().method_6047();
            return ((DiscoveryItem) held.method_7909()).method_7873(held, (class_1309) DrasaFen.ROBOT.method_5883(world()), player());
        });
    }

    /** Repeats a server-side event until the program, compiled in the background, has counted it. */
    private static <T> T until(String event, int count, Callable<T> action) throws Exception {
        T result = null;
        for (int i = 0; i < 200 && state().method_10550(event) < count; i++) {
            result = action.call();
            if (state().method_10550(event) < count) Thread.sleep(50);
        }
        assertEquals(count, state().method_10550(event), event + " " + state());
        return result;
    }

    @Test
    void javaItemRunsItsScriptEventsAfterAReload() throws Exception {
        // A plain copy with the counting program. Only the first on_use goes through until,
        // because the reload compiles in the background; once it has counted, the later events run
        // directly and each must count exactly once.
        hold();
        assertTrue(Creations.reload(host, Creations.counting("on_use on_use_block", "")).contains("Code reloaded"));
        assertEquals(class_1269.field_21466, until("on_use", 1, ScriptedItemsTest::use));
        hit();
        consume();
        // Block use is aimed at block 0, 63, 0 with the hit point at 0.5, 64, 0.5, and it must
        // give the same result as the plain use.
        class_1269 onBlock = host.runOnServer(() -> player().method_6047().method_7909().method_7884(new class_1838(player(),
                class_1268.field_5808, new class_3965(new class_243(0.5, 64, 0.5), class_2350.field_11036, new class_2338(0, 63, 0), false))));
        assertEquals(class_1269.field_21466, onBlock);
        // The inventory tick that ItemBehaviorMixin forwards.
        host.runOnServer(() -> ScriptRuntime.itemEvent("on_inventory_tick", player().method_6047(), player(), c -> c.amount = 0));
        for (String event : List.of("on_hit", "on_consume", "on_use_block", "on_inventory_tick"))
            assertEquals(1, state().method_10550(event), event + " " + state());
    }

    @Test
    void anImaginedFoodIsDeliveredAndItsFindGrantsTheFoodAdvancement() throws Exception {
        // The new creation lands in the main hand, as the wand did, so its family can be read from
        // there.
        Creations.imagine(host, "a warm food pie");
        assertEquals("food", host.runOnServer(() -> Stacks.definition(player().method_6047()).family()));
        assertTrue(host.runOnServer(() -> player().method_14236().method_12882(host.server().method_3851()
                .method_12896(DrasaFen.id("food"))).method_740()));
    }

    @Test
    void anImaginedConsumableCountsItsChargesAndIsThenUsedUp() throws Exception {
        Creations.imagine(host, "a healing consumable potion");
        Creations.warm(host);
        // The charge count comes from the creation's own traits, so the loop follows whatever it
        // was given. With uses 3, two consumes must count charges 1 and 2, and the third empties
        // the hand.
        int uses = host.runOnServer(() -> Stacks.definition(player().method_6047()).traits().consumable().uses());
        // Survival, per the comment in the next test, so consuming spends charges. The finally
        // puts the shared player back in the mode the other tests run in.
        host.runOnServer(() -> { player().method_7336(class_1934.field_9215); return null; });
        try {
            for (int charge = 1; charge < uses; charge++) {
                consume();
                assertEquals(charge, state().method_10550("_ic_charges"));
            }
            // The last charge removes the stack instead of adding to the count.
            consume();
            assertTrue(host.runOnServer(() -> player().method_6047().method_7960()));
        } finally {
            host.runOnServer(() -> { player().method_7336(class_1934.field_9220); return null; });
        }
    }

    @Test
    void aConsumableWhoseTraitsHoldOnlyFoodIsMade() {
        // The traits are replaced so they hold only a food entry and no consumable entry.
        hold("family", "\"consumable\"", "traits", "{\"food\":{\"nutrition\":4,\"saturation\":0.5,\"seconds\":1.6}}");
        assertEquals("consumable", host.runOnServer(() -> Stacks.definition(player().method_6047()).family()));
        // Used in survival, it is eaten as food: no charges are counted without a consumable entry.
        host.runOnServer(() -> { player().method_7336(class_1934.field_9215); return null; });
        try {
            // Only proves the food path runs without throwing; no charge count is checked.
            assertDoesNotThrow(ScriptedItemsTest::consume);
        } finally {
            host.runOnServer(() -> { player().method_7336(class_1934.field_9220); return null; });
        }
    }

    @Test
    void budgetOverrunStopsTheProgramAndAFailedSwapKeepsTheOldOne() throws Exception {
        hold("readableName", "\"Humming Lantern\"");
        // On on_consume, the extra line loops while c.tick >= 0 and its body never changes tick,
        // so only the tick budget can stop it.
        Creations.reload(host, Creations.counting("on_use",
                "if (\"on_consume\".equals(c.event)) while (c.tick >= 0) c.data.method_10569(\"spin\", 1);"));
        until("on_use", 1, ScriptedItemsTest::use);
        // Chat length is marked so that Creations.since only looks at lines that came after the
        // overrun.
        int before = host.chat().size();
        consume();
        assertTrue(state().method_10558("_ic_error").contains("Behavior exceeded its tick budget"), state().toString());
        assertTrue(Creations.since(host, before).stream().anyMatch(line -> line.contains("code stopped")), host.chat().toString());
        // A budget pause is not kept: the next event runs again.
        until("on_use", 2, ScriptedItemsTest::use);

        // The new program's on_init throws, so the running one stays.
        Creations.reload(host, Creations.counting("on_use",
                "if (\"on_init\".equals(c.event)) throw new IllegalStateException(\"broken\");"));
        before = host.chat().size();
        // A third on_use counted under the old program shows it kept handling events after the
        // failed swap.
        until("on_use", 3, ScriptedItemsTest::use);
        Creations.await(host, before, line -> line.contains("update could not initialize; previous behavior remains active"));
        assertFalse(state().method_10545("_ic_error"));
        // The failed init's own count was rolled back with its state.
        assertEquals(1, state().method_10550("on_init"));
    }

    @Test
    void luaItemRunsUntilItsCallLimitLatchesAnError() throws Exception {
        // The Lua program is attached to the given stack directly with withProgram, not through
        // Creations.reload.
        Creations.give(host, 0, Creations.variant(wand, "readableName", "\"Ember Charm\"").withProgram(new ScriptProgram(1, """
                function on_use(api, c) api.set('uses', api.get('uses', 0) + 1) api.create_body(0, 0, 0) return true end
                function on_body_tick(api, c) api.set('age', c.age) end
                function on_hit(api, c) api.sound('minecraft:field_14627', 1, 1) api.set('hits', 1) end
                function on_consume(api, c) for i = 1, 40 do api.get('uses', 0) end end
                """, "", 1, List.of(), null)));
        assertEquals(class_1269.field_21466, use());
        hit();
        // The hit ran on_hit, which stored hits 1 in the item's state.
        assertEquals(1, state().method_10550("hits"));
        // The body it made runs its own event.
        host.tick(3);
        // Three ticks let the body's age reach at least 2. Exactly one body within 8 blocks of the
        // player's box must have stored it.
        assertEquals(1, host.runOnServer(() -> world().method_8390(ScriptBodyEntity.class, player().method_5829().method_1014(8),
                body -> body.scriptState.method_10550("age") >= 2).size()));

        // A stored number is read back as that number.
        assertEquals(class_1269.field_21466, use());
        assertEquals(2, state().method_10550("uses"));

        int before = host.chat().size();
        // on_consume calls api.get 40 times in one event, which crosses the call limit and latches
        // the error.
        consume();
        assertTrue(state().method_10558("_ic_error").contains("Too many game operations"), state().toString());
        assertTrue(Creations.since(host, before).stream().anyMatch(line -> line.contains("behavior stopped")));
        // The latch holds: the item no longer runs Lua.
        assertNotEquals(class_1269.field_21466, use());
        // uses stays at 2 because the latched item no longer runs on_use.
        assertEquals(2, state().method_10550("uses"));
    }

    @Test
    void armourRunsOnUseAndOnWearAndBowsScaleTheirArrows() throws Exception {
        int slot = 0;
        hold("family", "\"armor\"", "traits", "{\"armor\":{\"slot\":\"head\",\"defense\":3,\"toughness\":0,"
                + "\"knockbackResistance\":0,\"durability\":100}}");
        Creations.reload(host, Creations.counting("on_use", ""));
        // Wears the helmet and empties slot 0, so only the worn copy exists while the ticks run.
        host.runOnServer(() -> {
            player().method_5673(class_1304.field_6169, player().method_6047());
            player().method_31548().method_5447(slot, net.minecraft.class_1799.field_8037);
            return null;
        });
        // Forty ticks must run on_wear at least twice. The check is a lower bound, not an exact
        // rate.
        host.tick(40);
        int worn = host.runOnServer(() -> ScriptRuntime.state(player().method_6118(class_1304.field_6169)).method_10550("on_wear"));
        assertTrue(worn >= 2, "on_wear ran " + worn);
        // Moves the helmet back into slot 0 so the main-hand helpers see it again.
        host.runOnServer(() -> {
            player().method_31548().method_5447(slot, player().method_6118(class_1304.field_6169));
            player().method_5673(class_1304.field_6169, net.minecraft.class_1799.field_8037);
            return null;
        });
        assertEquals(class_1269.field_21466, until("on_use", 1, ScriptedItemsTest::use));

        Discovery helmet = host.runOnServer(() -> Stacks.definition(player().method_6047()));
        // The helmet's definition becomes a bow with power 5 and a frost tag, and its armour
        // traits are cleared with null.
        Creations.give(host, slot, Creations.variant(helmet, "family", "\"weapon\"", "shape", "\"bow\"", "power", "5",
                "traits", "null", "tags", "[\"frost\"]"));
        class_1665 arrow = host.runOnServer(() -> (class_1665) ((DiscoveryBowItem) player().method_6047().method_7909())
                .method_57344(world(), player(), player().method_6047(), player().method_6079(), false));
        // The arrow's damage field is read by reflection. The tolerance only absorbs
        // floating-point error around the expected 1.7.
        var damage = class_1665.class.getDeclaredField("damage");
        damage.setAccessible(true);
        assertEquals(1.7, damage.getDouble(arrow), 1e-9);
    }
}
