/*
 * Starts one host server for the whole class and drives captive mode through the same commands and
 * advancement calls a player would trigger. It checks the overworld border, the chat lines, the
 * saved switch and the per-player ledger. The tests run in their Order because they share one
 * world: the first leaves captive off, the second turns it on while one advancement is already
 * held, and the third reads a ledger into the same player. Game objects are only touched inside
 * host.runOnServer, and the helpers return plain values.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;
import host.HostLauncher;
import net.minecraft.class_2487;
import net.minecraft.class_2784;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8779;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Captive mode as an operator switches it and a player earns advancements in it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CaptiveTest {
    /**
     * The server's run folder. The first test reads the saved captive state from under it.
     */
    private static Path run;
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        run = Files.createTempDirectory("captive");
        host = HostLauncher.start(run);
        // The coordinates set here come back as the border centre once captive is turned on.
        host.runOnServer(() -> { host.player().method_5808(10.5, 70, -3.5, 0, 0); return null; });
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** The overworld border's size and centre. (No game class in a signature: JUnit would load it before the host.) */
    private static List<Double> border() {
        class_2784 border = host.server().method_30002().method_8621();
        // The order is fixed: index 0 is the size, and indexes 1 and 2 are the centre, as the
        // tests read them.
        return List.of(border.method_11965(), border.method_11964(), border.method_11980());
    }

    /** The border size of the world drasafen:path. */
    private static double borderSize(String path) {
        return host.runOnServer(() -> host.server().method_3847(class_5321.method_29179(class_7924.field_41223, DrasaFen.id(path)))
                .method_8621().method_11965());
    }

    /** An advancement award as the game makes it, with the calls the advancement mixin adds around it. */
    private static boolean award(class_3222 player, String id) {
        return host.runOnServer(() -> {
            class_8779 advancement = host.server().method_3851().method_12896(class_2960.method_60654(id));
            // This is the same order the mixin uses: beforeGrant runs first, and completed runs
            // only when the grant returned true, so an advancement the player already has is never
            // reported.
            Captive.beforeGrant(player);
            boolean granted = player.method_14236().method_12878(advancement, "discovered");
            if (granted) Captive.completed(player, advancement);
            return granted;
        });
    }

    @Test
    @Order(1)
    void anOperatorSwitchesCaptiveOnAndOff() throws Exception {
        double size = border().get(0);
        // While captive is off, only the status message is shown and the claim subcommand is not
        // registered.
        assertEquals(List.of("[chat] Captive выключен. Новый мир: кнопка Captive в главном меню."), host.command("/ic captive"));
        assertTrue(host.command("/ic captive claim").getFirst().contains("Unknown or incomplete command"));

        // Turning captive on with 0 counted achievements sets the border to 5 blocks.
        assertEquals(List.of("[chat] Captive · achievements: 0 · border: 5 blocks. Find whole wishes through exploration and combat."),
                host.command("/ic captive on"));
        // The border is centred on the player's position set in start.
        assertEquals(10.5, border().get(1));
        assertEquals(-3.5, border().get(2));
        assertTrue(host.command("/ic captive claim").getFirst().startsWith("[chat] Captive · achievements: 0"));

        host.command("/ic captive off");
        // Turning captive off puts back the border size that was read before it was turned on.
        assertEquals(size, border().get(0));
        assertFalse(JsonParser.parseString(Files.readString(run.resolve("world/drasafen/captive.json")))
                .getAsJsonObject().get("enabled").getAsBoolean());
    }

    @Test
    @Order(2)
    void eachNewAdvancementWidensTheBorderOnceAndTheLedgerGoesWithThePlayer() {
        class_3222 player = host.player();
        // A world added after the overworld follows its border; the dream's was detached at start and stays put.
        host.runOnServer(() -> {
            // This world is added before captive is turned on, and it must follow the overworld
            // border from then on.
            host.server().addWorld(class_5321.method_29179(class_7924.field_41223, DrasaFen.id("elsewhere")));
            return null;
        });
        // Read now so the test can prove later that this world's border never moved.
        double dream = borderSize("dream");
        // Held before the mode is on: counted at the start, with no reward.
        award(player, "drasafen:robot");
        host.command("/ic captive on");
        // 5 blocks plus 1 for the advancement held before captive was on gives 6. The start-up
        // counts it without any chat reward.
        assertEquals(6.0, border().get(0));

        assertTrue(award(player, "drasafen:food"));
        // The next new advancement counts as number 2 and widens the border by one block.
        assertEquals(7.0, border().get(0));
        assertEquals("[chat] Captive · achievement 2 · border expanded", host.chat().getLast());
        // The world added later now has the overworld's size, and the dream world keeps its old
        // size.
        assertEquals(List.of(7.0, dream), List.of(borderSize("elsewhere"), borderSize("dream")));
        // The root of a tab is not eligible.
        award(player, "drasafen:first");
        // The tab root is granted, but the size stays 7.
        assertEquals(7.0, border().get(0));

        // The ledger is saved into the player's data and read back from it: a counted advancement stays counted.
        class_2487 data = new class_2487();
        host.runOnServer(() -> { Captive.writePlayer(player, data); return null; });
        // A new player object built from Host.PROFILE reads back the ledger that the first player
        // wrote.
        class_3222 again = host.runOnServer(() -> {
            class_3222 copy = new class_3222(host.server(), host.server().method_30002(), Host.PROFILE);
            Captive.readPlayer(copy, data);
            return copy;
        });
        int shown = host.chat().size();
        // The grant is new to this player object, but the ledger already counts food, so the
        // border stays at 7 and no chat line is added.
        assertTrue(award(again, "drasafen:food"));
        assertEquals(7.0, border().get(0));
        assertEquals(shown, host.chat().size());

        // On a Captive island SkyBlock turns on as its nightly boss mode.
        assertEquals(List.of("[chat] SkyBlock mode on: wishing stars and one nightly boss are on; wish raids are off."),
                host.command("/ic skyblock on"));
    }

    @Test
    @Order(3)
    void claimDeliversLegacyRewardsKeptInTheLedger() {
        class_3222 player = host.player();
        class_2487 data = new class_2487();
        // A ledger with 2 shards, 0 crystals and 1 heart, stored under the key the ledger uses,
        // gives the 3 pending rewards the status line reports.
        data.method_10582("ic_captive_progress", "{\"initialized\":true,\"earned\":[],\"shards\":2,\"crystals\":0,\"hearts\":1}");
        host.runOnServer(() -> { Captive.readPlayer(player, data); return null; });
        assertTrue(host.command("/ic captive").getFirst().endsWith("legacy rewards awaiting space: 3"));
        host.command("/ic captive claim");
        // The claim put the 2 shards in the first slot and the heart in the second.
        assertEquals(2, host.runOnServer(() -> player.method_31548().method_5438(0).method_7947()));
        assertEquals(DrasaFen.WISH_HEART, host.runOnServer(() -> player.method_31548().method_5438(1).method_7909()));
        // Once everything is delivered, the status no longer shows pending rewards.
        assertFalse(host.command("/ic captive").getFirst().contains("awaiting"));
    }
}
