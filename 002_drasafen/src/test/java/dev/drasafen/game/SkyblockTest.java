/*
 * Drives SkyBlock through operator commands on one shared host and checks both chat replies and
 * the saved skyblock.json. The tests run in @Order and build on each other: test 1 leaves the mode
 * on, test 2 raises the tide count to 1, and test 4 reads a hunger built from wishes. The Void
 * Tide is watched through living mobs tagged ic_tide, which killTide removes between waves. Test 5
 * restarts the host on an edited save file, so it must stay last.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;
import host.HostLauncher;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1313;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The SkyBlock commands an operator types, and the Void Tide and void hunger they drive. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SkyblockTest {
    private static Path run;
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        run = Files.createTempDirectory("skyblock");
        host = HostLauncher.start(run);
        // An island at the world spawn, the player standing on it in survival.
        host.runOnServer(() -> {
            class_3218 world = host.server().method_30002();
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++)
                world.method_8652(new class_2338(x, 63, z), class_2246.field_10340.method_9564(), 3);
            host.player().method_7336(class_1934.field_9215);
            host.player().method_5808(.5, 64, .5, 0, 0);
            // The half-block downward move settles the player onto the stone.
            host.player().method_5784(class_1313.field_6308, new class_243(0, -.5, 0));
            return null;
        });
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static JsonObject saved() throws Exception {
        // Read from disk, so a check only passes once the command has written the file.
        return JsonParser.parseString(Files.readString(run.resolve("world/drasafen/skyblock.json"))).getAsJsonObject();
    }

    private static List<class_1308> tideMobs() {
        return host.runOnServer(() -> {
            List<class_1308> mobs = new java.util.ArrayList<>();
            for (class_1297 e : host.server().method_30002().method_27909())
                if (e instanceof class_1308 mob && e.method_5805() && e.method_5752().contains("ic_tide")) mobs.add(mob);
            return mobs;
        });
    }

    private static void killTide() {
        // The list is gathered first, then the kills run in a second server call.
        List<class_1308> mobs = tideMobs();
        host.runOnServer(() -> { for (class_1308 mob : mobs) mob.method_5768(); return null; });
    }

    @Test
    @Order(1)
    void theSkyblockCommandsSwitchTheModeAndItsCommandsFollow() throws Exception {
        assertTrue(host.command("/ic void").getFirst().contains("Unknown or incomplete command"));
        assertEquals(List.of("[chat] SkyBlock mode on: wishing stars and Void Tides are on."), host.command("/ic skyblock on"));
        assertEquals("on", saved().get("mode").getAsString());
        assertTrue(host.command("/ic void").getFirst().contains("Night encounters: 0"));
        assertTrue(host.command("/ic star").getFirst().contains("Falling-star rewards are retired"));
        // The percentage is stored as a fraction: 0.5 becomes 0.005, one block in 200.
        assertTrue(host.command("/ic skyblock stone 0.5").getFirst().contains("0.5% (one per 200 blocks)"));
        assertEquals(0.005, saved().get("stoneChance").getAsDouble());

        host.command("/ic skyblock off");
        assertEquals("off", saved().get("mode").getAsString());
        assertTrue(host.command("/ic tide").getFirst().contains("Unknown or incomplete command"));
        // Auto stays off without a SkyBlock pack or a Captive island.
        assertEquals(List.of("[chat] SkyBlock mode auto: wishing stars and encounters are off."), host.command("/ic skyblock auto"));
        // Leaves the mode on, which the later ordered tests rely on.
        host.command("/ic skyblock on");
    }

    @Test
    @Order(2)
    void aTideRunsItsThreeWavesAndBreaks() throws Exception {
        assertTrue(host.command("/ic tide").contains("[chat] The Void Tide rises! Hold your island."));
        assertEquals(List.of("[chat] A tide is already on."), host.command("/ic tide"));
        for (int wave = 1; wave <= 3; wave++) {
            // Wave sizes are 2 + 2 × wave: 4, 6, then 8 mobs.
            assertEquals(2 + 2 * wave, tideMobs().size(), "wave " + wave);
            killTide();
            // 180 ticks lets the next wave rise; after the third, 20 ticks are enough for the
            // break message.
            host.tick(wave < 3 ? 180 : 20);
        }
        assertTrue(host.chat().contains("[actionbar] The void gathers again…"));
        assertTrue(host.chat().stream().anyMatch(line -> line.contains("The tide breaks.")));
        assertEquals(1, saved().get("tides").getAsInt());
        // The tide from test 2 is the first recorded encounter.
        assertTrue(host.command("/ic void").getFirst().contains("Night encounters: 1"));
    }

    @Test
    @Order(3)
    void aHeraldTideEndsWithTheHeraldAlone() {
        host.command("/ic tide herald");
        for (int wave = 1; wave <= 3; wave++) {
            killTide();
            // Each of the three waves is cleared, leaving only the herald once the ticks have run.
            host.tick(180);
        }
        List<class_1308> herald = tideMobs();
        assertEquals(1, herald.size());
        assertEquals("Herald of the Void", herald.getFirst().method_5477().getString());
        assertEquals(120, herald.getFirst().method_6063());
        killTide();
        host.tick(20);
    }

    @Test
    @Order(4)
    void wishesFeedTheVoidUntilATideComesAtNight() throws Exception {
        host.runOnServer(() -> { Skyblock.wished(host.player(), 1); return null; });
        assertTrue(host.chat().getLast().contains("Void hunger 1/4"));
        host.runOnServer(() -> { Skyblock.wished(host.player(), 2); return null; });
        assertTrue(host.chat().getLast().contains("The void has noticed your wishes."));
        assertTrue(saved().get("tidePending").getAsBoolean());
        // By day nothing comes; once night falls, the pending tide rises.
        host.tick(100);
        assertEquals(0, tideMobs().size());
        // Thirteen thousand more ticks bring night, and the pending tide raises its first wave of
        // 4.
        host.tick(13_000);
        assertEquals(4, tideMobs().size());
        killTide();
    }

    @Test
    @Order(5)
    void leavingNightModeDropsTheBossNightFromTheHunger() throws Exception {
        // A Nightly Bosses world whose last boss came on day 5.
        host.stop();
        Files.writeString(run.resolve("world/drasafen/skyblock.json"), "{\"mode\":\"night\",\"hunger\":5}");
        host = HostLauncher.start(run);
        host.command("/ic skyblock on");
        host.runOnServer(() -> { Skyblock.wished(host.player(), 1); return null; });
        assertTrue(host.chat().getLast().contains("Void hunger 1/4"));
    }
}
