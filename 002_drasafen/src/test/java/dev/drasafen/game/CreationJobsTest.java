/*
 * Starts one host with LoopbackAI configured and makes a single creation, made, by typing /imagine
 * during setup. Most tests then hold a fresh copy of made, type a workshop command and wait for
 * the chat line that reports the end of the job. type stores the chat length in mark, awaitChat
 * only looks at lines after it, and await ticks the server until a condition holds. CrafterJobTest
 * uses these same static helpers. revise, improve and reload change the shared catalog entry, so
 * each test reads catalog(made.id()) at its own start instead of trusting made.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.DrasaFen;
import dev.drasafen.client.AISettingsScreen;
import dev.drasafen.client.JournalScreen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.ModelService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2487;
import net.minecraft.class_5218;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The workshop commands and the journal, typed and used by the host player against the AI stand-in. */
class CreationJobsTest {
    /**
     * Not private and not final, so CrafterJobTest can point the shared helpers at its own host.
     */
    static Host host;
    private static Discovery made;
    /**
     * The chat index that type sets and awaitChat starts from, so earlier lines cannot satisfy a
     * wait.
     */
    private static int mark;
    private static Path settings;

    @BeforeAll
    static void start() throws Exception {
        Path run = Files.createTempDirectory("creation-jobs");
        LoopbackAI.install(run.resolve("config"));
        settings = run.resolve("config/drasafen-openai.json");
        host = HostLauncher.start(run);
        // Every later test uses this creation's id.
        made = imagine("humming copper lantern");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void imagineDeliversUpToThreeCreationsAtOnceAndRecordsThem() throws Exception {
        hold(null);
        type("/imagine glass bell");
        type("/ic imagine amber lamp");
        type("/imagine iron kite");
        // A fourth request while three are still running is refused.
        assertTrue(type("/imagine paper boat").contains(
                "[chat] Three designs are already being created. Wait for one to finish."));
        // Four lines: the three jobs started here plus the one made during setup.
        await(() -> host.chat().stream().filter(line -> line.contains(" created in ")).count() == 4);
        List<Discovery> delivered = host.runOnServer(() -> host.player().method_31548().field_7547.stream()
                .map(Stacks::definition).filter(d -> d != null && !d.id().equals(made.id())).toList());
        // Only three new creations arrive, so the refused request delivered nothing.
        assertEquals(3, delivered.size());
        for (Discovery d : delivered) {
            assertEquals(d, catalog(d.id()));
            assertTrue(host.runOnServer(() -> ResearchState.get(host.server()).profile(host.player().method_5667())
                    .seen.contains(d.id())));
        }
    }

    @Test
    void reviseWritesNewCodeForTheHeldCreationOneJobAtATime() throws Exception {
        hold(catalog(made.id()));
        // 1001 characters is one more than the limit, and the request is refused with the usage
        // message.
        assertTrue(type("/ic revise " + "x".repeat(1001)).contains(
                "[chat] Hold a discovery and use /ic revise <behavior change, up to 1000 characters>."));
        String before = catalog(made.id()).program().source();
        type("/ic revise make it hum softly");
        // A second job for the same player is refused while the revise is still running.
        assertTrue(type("/ic improve louder").contains("[chat] Your discovery is still being prepared."));
        awaitChat("Java code updated.");
        Discovery revised = catalog(made.id());
        assertNotEquals(before, revised.program().source());
        // The held copy carries the new program, not only the catalog.
        assertEquals(revised.program(), held().program());
        assertTrue(Files.isDirectory(world().resolve("drasafen/history")));
    }

    @Test
    void improveRefreshesTheHeldCopyAndKeepsItsIdentity() throws Exception {
        hold(catalog(made.id()));
        assertTrue(type("/ic improve " + "x".repeat(1001)).contains(
                "[chat] Hold a discovery and use /ic improve <what to improve, up to 1000 characters>."));
        type("/ic improve brighter colours");
        // Exactly one inventory copy, the held one, is refreshed.
        awaitChat("1 inventory copies refreshed");
        Discovery improved = catalog(made.id());
        assertEquals(improved, held());
        // The copy's generated name follows the improved design.
        assertEquals(improved.readableName(), host.runOnServer(() -> host.player().method_6047().method_7964().getString()));
        // Improving keeps the id, family and shape, so existing copies stay the same creation.
        assertEquals(List.of(made.id(), made.family(), made.shape()),
                List.of(improved.id(), improved.family(), improved.shape()));
    }

    @Test
    void aFailedAnswerIsReportedInChatAndFreesThePlayersJob() throws Exception {
        Discovery before = catalog(made.id());
        hold(before);
        String working = Files.readString(settings);
        try {
            // The unknown model is answered with HTTP 404, and both imagine and revise report it
            // in chat.
            Files.writeString(settings, working.replace(LoopbackAI.MODELS.getFirst(), "retired-model"));
            type("/imagine tin whistle");
            awaitChat("Could not create: OpenAI answered HTTP 404: The model retired-model does not exist");
            type("/ic revise make it whistle");
            awaitChat("Code unchanged: OpenAI answered HTTP 404: The model retired-model does not exist");
        } finally {
            Files.writeString(settings, working);
        }
        // The failed revise changed neither the held copy nor the catalog.
        assertEquals(before, held());
        assertEquals(before, catalog(made.id()));
        // Accepted again, which shows the failure freed the player's job slot.
        assertTrue(type("/ic revise make it whistle").contains("[chat] Writing Java behavior for " + before.readableName() + "…"));
        awaitChat("Java code updated.");
    }

    @Test
    void scriptExportsTheSourceAndReloadReadsTheEditBack() throws Exception {
        hold(catalog(made.id()));
        type("/ic script");
        awaitChat("Saved generated source: drasafen/program-sources/" + made.id() + ".java");
        Path source = world().resolve("drasafen/program-sources/" + made.id() + ".java");
        assertEquals(catalog(made.id()).program().source(), Files.readString(source));
        // The export also writes a separate client source next to the main one.
        assertTrue(Files.isRegularFile(source.resolveSibling(made.id() + ".client.java")));

        String edited = Files.readString(source) + "\n// tuned by hand\n";
        Files.writeString(source, edited);
        // Reload reads the edited file back into both the catalog and the held copy.
        type("/ic reload");
        awaitChat("Code reloaded in ");
        assertEquals(edited, catalog(made.id()).program().source());
        assertEquals(edited, held().program().source());

        // An edit grown by more than 256,000 characters is refused, and the catalog keeps the
        // previous edit.
        Files.writeString(source, edited + "//" + "x".repeat(256_000));
        type("/ic reload");
        awaitChat("Code unchanged: Export with /ic script, then edit the source files.");
        assertEquals(edited, catalog(made.id()).program().source());
    }

    @Test
    void resumeClearsTheStoppedFlagOnce() throws Exception {
        hold(catalog(made.id()));
        host.runOnServer(() -> {
            class_2487 state = ScriptRuntime.state(host.player().method_6047());
            // Puts an error key into the held item's script state, so resume has a stopped flag to
            // clear.
            state.method_10582("_ic_error", "on_use failed");
            ScriptRuntime.state(host.player().method_6047(), state);
            return null;
        });
        List<String> shown = type("/ic resume");
        assertTrue(shown.contains("[chat] Behavior re-enabled. The saved code and resources are unchanged."), shown::toString);
        assertFalse(host.runOnServer(() -> ScriptRuntime.state(host.player().method_6047()).method_10545("_ic_error")));
        // A second resume finds no flag and only reports that the behavior is active.
        assertTrue(type("/ic resume").contains("[chat] This object's behavior is already active."));
    }

    @Test
    void promptIsWrittenToTheWorldFolder() throws Exception {
        type("/ic prompt");
        awaitChat("Prompt written: ");
        // The file holds exactly the text that ModelService.promptDump returns.
        assertEquals(ModelService.promptDump(), Files.readString(world().resolve("drasafen/prompts/system-prompt.txt")));
    }

    @Test
    void aiOpensTheSettingsScreenForTheHost() throws Exception {
        type("/ic ai");
        await(() -> host.client().field_1755 instanceof AISettingsScreen);
        host.client().method_1507(null);
    }

    @Test
    void bookAndJournalOpenTheJournalScreenOnTheCatalogPage() throws Exception {
        type("/ic book");
        await(() -> host.client().field_1755 instanceof JournalScreen);
        // The page the server sent lists the creation; the screen shows the newest rows.
        assertTrue(host.player().packets.stream().anyMatch(packet -> packet instanceof Network.Response page
                && page.kind().equals("book") && page.json().contains(made.id())));
        assertTrue(String.join(" ", host.client().render().drawn).contains(" discoveries"));
        host.client().method_1507(null);

        host.runOnServer(() -> {
            host.player().method_31548().method_5447(host.player().method_31548().field_7545, new class_1799(DrasaFen.BOOK));
            // Using the book item from the main hand opens the same screen as the command.
            return DrasaFen.BOOK.method_7836(host.player().method_37908(), host.player(), class_1268.field_5808);
        });
        await(() -> host.client().field_1755 instanceof JournalScreen);
        host.client().method_1507(null);
    }

    @Test
    void workshopCommandsNeedOperatorsAndImagineNeedsCreative() {
        try {
            // At level 0 these commands are not registered for the player, so parsing fails. The
            // finally block restores level 4 for the other tests.
            host.player().setPermissionLevel(0);
            for (String command : List.of("/imagine lamp", "/ic imagine lamp", "/ic revise louder", "/ic improve louder",
                    "/ic reload", "/ic prompt"))
                assertTrue(type(command).getFirst().contains("Unknown or incomplete command"), command);
        } finally {
            host.player().setPermissionLevel(4);
        }
        try {
            // In survival the command still exists but answers with a message, and the finally
            // block switches back to creative.
            host.runOnServer(() -> host.player().method_7336(class_1934.method_8378("survival", null)));
            assertTrue(type("/imagine lamp").contains("[chat] Use creative mode and describe what to create."));
        } finally {
            host.runOnServer(() -> host.player().method_7336(class_1934.method_8378("creative", null)));
        }
    }

    /** Types /imagine with an empty hand and returns what it delivered. */
    static Discovery imagine(String concept) throws Exception {
        hold(null);
        host.command("/imagine " + concept);
        // Waits until the hand holds a stack with a definition, which is the delivered creation.
        await(() -> Stacks.definition(host.player().method_6047()) != null);
        return held();
    }

    /**
     * Puts a copy of the creation (nothing for null) in the player's hand. Stacks stay out of the tests' method
     * signatures: JUnit reads those before the host starts, and the host gives ItemStack its mixin interface only when
     * the class loads after it.
     */
    static void hold(Discovery creation) {
        host.runOnServer(() -> {
            host.player().method_31548().method_5447(host.player().method_31548().field_7545,
                    creation == null ? class_1799.field_8037 : Stacks.create(creation));
            return null;
        });
    }

    static Discovery held() {
        return host.runOnServer(() -> Stacks.definition(host.player().method_6047()));
    }

    static Discovery catalog(String id) {
        // Reads the server's live catalog, not a held copy.
        return host.runOnServer(() -> GameServices.get(host.server()).catalog.get(id));
    }

    static Path world() {
        // The base folder for the drasafen/... paths the tests check.
        return host.server().method_27050(class_5218.field_24188);
    }

    /** Runs a command as the player; awaitChat then looks at what the player is shown from here on. */
    static List<String> type(String command) {
        // mark is set before the command runs, so any line produced by it counts for awaitChat.
        mark = host.chat().size();
        return host.command(command);
    }

    static void awaitChat(String text) throws Exception {
        await(() -> host.chat().stream().skip(mark).anyMatch(line -> line.contains(text)));
    }

    /** Ticks the host until done holds, for at most a minute. */
    static void await(Callable<Boolean> done) throws Exception {
        // 1200 passes of 50 ms plus one tick each gives about a minute. done is evaluated on the
        // server thread.
        for (int i = 0; i < 1200 && !host.runOnServer(done); i++) {
            Thread.sleep(50);
            host.tick(1);
        }
        // Checks done one last time. On failure the whole chat is shown to explain the timeout.
        assertTrue(host.runOnServer(done), () -> String.join("\n", host.chat()));
    }
}
