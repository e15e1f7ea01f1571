/*
 * Checks two refusals on a live server that both tests share. A wish made while the player is in
 * mid-air never starts the dream and returns the wish heart to the hand. The plan checker rejects
 * item plans that break its limits, and each refusal gives a message naming the rule it broke.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A wish that cannot finish gives its offering back; a plan the engine cannot hand over is refused. */
class WishRefundTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        Path run = Files.createTempDirectory("wish-refund");
        LoopbackAI.install(run.resolve("config"));
        host = HostLauncher.start(run);
        host.tick(2);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void aWishThatCannotEnterTheDreamIsRefunded() {
        var player = host.player();
        // The host player stands on nothing: the dream refuses a wisher in mid-air.
        int before = host.chat().size();
        host.runOnServer(() -> {
            player.method_5673(class_1304.field_6173, new class_1799(DrasaFen.WISH_HEART));
            WishRitual.make(player, "a castle in the clouds", 0);
            return null;
        });
        List<String> shown = host.chat().subList(before, host.chat().size());
        assertEquals("[chat] /imagine · Land safely before entering the dream.", shown.getLast(), shown::toString);
        assertFalse(host.runOnServer(() -> DreamTrials.active(player)));
        // Read on the server thread; the wish heart equipped before the wish is what comes back.
        assertEquals(DrasaFen.WISH_HEART, host.runOnServer(() -> player.method_6047().method_7909()),
                "the offering is back in hand");
    }

    @Test
    void plansAreRefusedForUnknownItemsWishCurrencyTooManyStacksOrNothing() {
        // 4096 bread passes: that is exactly 64 stacks of 64, the largest amount accepted here.
        var check = WishRitual.planCheck(host.server());
        check.check(JsonParser.parseString(plan("[{\"item\":\"minecraft:bread\",\"count\":4096}]", false, null))
                .getAsJsonObject());
        // Each plan maps to a fragment of its refusal message: 4097 needs 65 stacks of 64, a wish
        // currency item is refused, a count of 0 is below 1, an empty plan grants nothing, and an
        // object with a blank brief is refused.
        Map<String, String> refused = Map.of(
                plan("[{\"item\":\"minecraft:bread\",\"count\":4097}]", false, null), "65 stacks",
                plan("[{\"item\":\"minecraft:no_such_thing\",\"count\":1}]", false, null), "Not a Minecraft 1.21.1 item",
                plan("[{\"item\":\"drasafen:wish_shard\",\"count\":1}]", false, null), "earned through gameplay",
                plan("[{\"item\":\"minecraft:bread\",\"count\":0}]", false, null), "at least 1",
                plan("[]", false, null), "Grant vanilla items, a new object, or both.",
                plan("[]", true, "  "), "describe it in objectBrief");
        refused.forEach((bad, reason) -> assertTrue(assertThrows(IllegalArgumentException.class,
                () -> check.check(JsonParser.parseString(bad).getAsJsonObject())).getMessage().contains(reason), bad));
        // Tiers outside 1..3 throw, and 4 is the first value above that range.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> WishRitual.tierFor(host.server(), 4))
                .getMessage().contains("1..3"));
    }

    private static String plan(String items, boolean object, String brief) {
        // The brief is quoted without escaping, so it must hold no quote marks; null becomes a
        // JSON null.
        return "{\"items\":" + items + ",\"object\":" + object + ",\"objectBrief\":"
                + (brief == null ? "null" : "\"" + brief + "\"") + ",\"plan\":\"p\",\"title\":\"t\",\"keeperLine\":\"k\"}";
    }
}
