/*
 * Places a crafter with the host player, moves two stacks into its inputs and presses buttons on
 * the client's crafter screen, with LoopbackAI installed in the run's config folder. The first
 * test combines a pair once, checks that the result is catalogued and marked as seen, makes it
 * twice more with ×2 and then opens the journal. The second test breaks the model name in the
 * settings file to check that a failed answer keeps the ingredients. await and catalog come from
 * CreationJobsTest, and start puts this class's host into that class so those helpers run against
 * this server.
 */
package dev.drasafen.game;

import static dev.drasafen.game.CreationJobsTest.await;
import static dev.drasafen.game.CreationJobsTest.catalog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.DrasaFen;
import dev.drasafen.client.CrafterScreen;
import dev.drasafen.client.JournalScreen;
import dev.drasafen.core.Discovery;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1838;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4185;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The crafter as the host player places, opens and works it, against the AI stand-in. */
class CrafterJobTest {
    private static Host host;
    private static Path settings;
    /**
     * Where the crafter is placed. The setup puts stone under this position so the placement has
     * something to rest on.
     */
    private static final class_2338 CRAFTER = new class_2338(0, 64, 0);

    @BeforeAll
    static void start() throws Exception {
        Path run = Files.createTempDirectory("crafter-job");
        // Installed before the host starts. settings is the file that the failure test rewrites
        // and then restores.
        LoopbackAI.install(run.resolve("config"));
        settings = run.resolve("config/drasafen-openai.json");
        host = HostLauncher.start(run);
        // The imported helpers read CreationJobsTest.host, so it must point at this server before
        // any test runs.
        CreationJobsTest.host = host;
        // Standing on stone, looking down at it, the player places the crafter from the hand.
        host.runOnServer(() -> {
            class_3222 player = host.player();
            player.method_37908().method_8652(CRAFTER.method_10074(), class_2246.field_10340.method_9564(), 3);
            player.method_5808(0.5, 64, 0.5, 0, 90);
            player.method_31548().method_5447(player.method_31548().field_7545, new class_1799(DrasaFen.CRAFTER));
            return player.method_6047().method_7909().method_7884(new class_1838(player, class_1268.field_5808,
                    (class_3965) player.method_5745(player.method_55754(), 0, false)));
        });
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Right-clicks the crafter and shift-clicks the two stacks from the inventory into its inputs. */
    private static void open(class_1792 first, class_1792 second) {
        host.runOnServer(() -> {
            class_3222 player = host.player();
            // Three of each item, so a test can count 2 left after one combine and none left after
            // a double.
            player.method_31548().method_5447(9, new class_1799(first, 3));
            player.method_31548().method_5447(10, new class_1799(second, 3));
            DrasaFen.CRAFTER.method_55766(player.method_37908().method_8320(CRAFTER), player.method_37908(), CRAFTER,
                    player, (class_3965) player.method_5745(player.method_55754(), 0, false));
            player.field_7512.method_7601(player, 3);
            player.field_7512.method_7601(player, 4);
            return null;
        });
        // One tick after opening so the client has the screen before a test checks it.
        host.tick(1);
    }

    @Test
    void combineThenDoubleMakeTheCreationAndTheResultIsTaken() throws Exception {
        open(class_1802.field_8426, class_1802.field_8317);
        CrafterEntity crafter = crafter();
        assertInstanceOf(CrafterScreen.class, host.client().field_1755);
        press(0);
        // Waits until output slot 2 holds the result of the asynchronous job.
        await(() -> !crafter.method_5438(2).method_7960());
        Discovery made = Stacks.definition(crafter.method_5438(2));
        assertEquals(made, catalog(made.id()));
        // One of each input was used up.
        assertEquals(2, crafter.method_5438(0).method_7947());
        assertEquals(2, crafter.method_5438(1).method_7947());
        take();
        // Taking the result marks it as seen in the player's research profile.
        assertTrue(host.runOnServer(() -> ResearchState.get(host.server()).profile(host.player().method_5667())
                .seen.contains(made.id())));

        // The same pair again, now known, twice at once.
        press(1);
        await(() -> !crafter.method_5438(2).method_7960());
        assertEquals(2, crafter.method_5438(2).method_7947());
        assertTrue(crafter.method_5438(0).method_7960() && crafter.method_5438(1).method_7960());
        take();
        // One from the first take plus two from the double.
        assertEquals(3, host.runOnServer(() -> host.player().method_31548().field_7547.stream()
                .filter(stack -> made.equals(Stacks.definition(stack))).mapToInt(class_1799::method_7947).sum()));

        press(2);
        await(() -> host.client().field_1755 instanceof JournalScreen);
    }

    @Test
    void aFailedAnswerIsReportedAndTheIngredientsStay() throws Exception {
        String working = Files.readString(settings);
        try {
            // An unknown model name makes the request fail. The finally block restores the working
            // settings whatever happens.
            Files.writeString(settings, working.replace(LoopbackAI.MODELS.getFirst(), "retired-model"));
            open(class_1802.field_8279, class_1802.field_17535);
            CrafterEntity crafter = crafter();
            press(0);
            // Waits until the crafter's status is 3, then checks the chat and the slots.
            await(() -> crafter.status == 3);
            assertTrue(host.chat().getLast().contains("Could not finish the discovery. Ingredients kept; try again."));
            // Both inputs still hold 3 and the output slot stays empty.
            assertEquals(3, crafter.method_5438(0).method_7947());
            assertEquals(3, crafter.method_5438(1).method_7947());
            assertTrue(crafter.method_5438(2).method_7960());
        } finally {
            // Restores the settings and runs the cleanup calls on the player and the crafter, so
            // the other test starts from the same state.
            Files.writeString(settings, working);
            host.runOnServer(() -> {
                host.player().method_7346();
                return null;
            });
            crafter().method_5448();
        }
    }

    private static CrafterEntity crafter() {
        return host.runOnServer(() -> (CrafterEntity) host.player().method_37908().method_8321(CRAFTER));
    }

    /** Presses a button of the crafter screen: 0 Combine, 1 ×2, 2 the journal. */
    private static void press(int index) {
        // The index refers to the screen's buttons list as it stands after this render.
        host.client().render();
        ((class_4185) host.client().field_1755.buttons.get(index)).method_25306();
    }

    /** Shift-clicks the result into the inventory. */
    private static void take() {
        // Slot 2 of the open menu is the crafter's output.
        host.runOnServer(() -> host.player().field_7512.method_7601(host.player(), 2));
    }
}
