/*
 * Checks that a held creation's client Visual module and its server program reach each other in
 * one host run. The VISUAL source counts each event in its local state, defines a sound at init,
 * draws text each tick, plays the sound on its second tick and opens its module screen on its
 * third, and forwards the first arrival of every other event to the server with c.send. The server
 * program is the counting behaviour, extended so on_action records the action's name and the first
 * on_input asks for a five-tick flash visual. The test then feeds screen events, presses jump and
 * watches the HUD.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.client.CustomSounds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.minecraft.class_1113;
import net.minecraft.class_1304;
import net.minecraft.class_2960;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A held creation's client module: its ticks, drawing, synthesized sound, module screen, and the input and
 * actions it sends back to the server program (jobs 53, 55, 57, 58).
 */
class LiveVisualsTest {
    /**
     * n is this event's count after the increment, so n == 1 marks an event's first arrival; that
     * limits each forwarded event to one send, which the server-side counts of exactly 1 rely on.
     */
    private static final String VISUAL = """
            import dev.drasafen.runtime.VisualBehavior;
            import dev.drasafen.runtime.VisualContext;
            public class Visual implements VisualBehavior {
                public void onEvent(VisualContext c) throws Exception {
                    int n = c.local.method_10550(c.event) + 1;
                    c.local.method_10569(c.event, n);
                    if ("on_init".equals(c.event)) c.draw.defineSound("ping", "sine", 0.05, 440, 880, 0, 1);
                    if ("on_tick".equals(c.event)) {
                        c.draw.text("hello", 1, 1, -1);
                        if (n == 2) c.draw.playSound("ping", c.origin, 1f, 1f);
                        if (n == 3) c.draw.screen("Module", true);
                    }
                    if ("on_hud".equals(c.event) && "flash".equals(c.channel)) c.draw.text("flash", 1, 9, -1);
                    if (!"on_tick".equals(c.event) && !"on_init".equals(c.event) && n == 1)
                        c.send(c.event, new net.minecraft.class_2487());
                }
            }
            """;
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        Path run = Files.createTempDirectory("live-visuals");
        LoopbackAI.install(run.resolve("config"));
        host = HostLauncher.start(run);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static int count(String key) {
        // Reads the held stack's server-side script state, where the counting program keeps one
        // integer per event.
        return host.runOnServer(() -> ScriptRuntime.state(host.player().method_6047()).method_10550(key));
    }

    private static void onScreen(Runnable action) {
        // Screen calls run through the host's server runner, and the two ticks after let the sends
        // reach the server before counts are read.
        host.runOnServer(() -> {
            action.run();
            return null;
        });
        host.tick(2);
    }

    @Test
    void heldModuleTicksDrawsSoundsOpensItsScreenAndReachesTheServer() throws Exception {
        // The returned slot is not needed: imagine has already selected the new creation, which
        // reload needs.
        Creations.imagine(host, "singing bell");
        // Handled names are empty, so the program claims no event.
        Creations.reload(host, Creations.counting("", """
                if ("on_action".equals(c.event)) c.state.method_10569(c.action, 1);
                if ("on_input".equals(c.event) && c.state.method_10550("on_input") == 1)
                    c.visual("flash", new net.minecraft.class_2487(), c.origin, 5, 16);"""), VISUAL);
        // Loads the module's classes once: a cold JVM's first loads can overrun the 8 ms activation budget.
        dev.drasafen.runtime.JavaPrograms.loadVisual(VISUAL).get().getDeclaredConstructor().newInstance();
        // Rendered once here with the same arguments as the module's defineSound, for the same
        // cold-start reason.
        dev.drasafen.runtime.SoundSynthesis.render("sine", 0.05, 440, 880, 0, 1);
        // The server's inventory sync hands the client its copy of the held stack.
        host.runOnServer(() -> {
            // Gives the client player a copy of the held stack.
            host.client().field_1724.method_5673(class_1304.field_6173, host.player().method_6047().method_7972());
            return null;
        });
        // Up to 100 passes of one tick and 50 ms, waiting for the module's third tick, which opens
        // the screen.
        for (int i = 0; i < 100 && !(host.client().field_1755 != null
                && host.client().field_1755.getClass().getSimpleName().equals("ModuleScreen")); i++) {
            host.tick(1);
            Thread.sleep(50);
        }
        var screen = host.client().field_1755;
        assertEquals("ModuleScreen", screen == null ? null : screen.getClass().getSimpleName());

        // The module's own sound, served as PCM under its namespace.
        List<class_1113> played = host.client().method_1483().played;
        // The first played sound in the module's namespace is the one the module synthesized.
        class_2960 sound = played.stream().map(class_1113::method_4775)
                .filter(id -> id.method_12836().equals(CustomSounds.NAMESPACE)).findFirst().orElseThrow();
        // Looking it up as an .ogg path under sounds/ must return something.
        assertNotNull(CustomSounds.load(class_2960.method_60655(sound.method_12836(), "sounds/" + sound.method_12832() + ".ogg")));

        // Screen events reach the module, which sends each on to the server program.
        onScreen(() -> screen.method_25402(10, 10, 0));
        onScreen(() -> screen.method_25406(10, 10, 0));
        onScreen(() -> screen.method_25404(65, 0, 0));
        onScreen(() -> screen.method_25400('a', 0));
        onScreen(() -> host.client().method_1507(null));
        for (String event : List.of("on_pointer", "on_key", "on_character", "on_close"))
            assertEquals(1, count(event), event + " " + host.runOnServer(() -> ScriptRuntime.state(host.player().method_6047())));
        // Holding jump changes the client's button mask, which reaches the server as live_input.
        host.client().field_1690.field_1903.setPressed(true);
        host.tick(2);
        host.client().field_1690.field_1903.setPressed(false);
        assertEquals(1, count("on_input"));
        assertEquals(16, LiveNetwork.input(host.player()));

        // The program's effect cue shows on the HUD until its 5 ticks are up.
        for (int i = 0; i < 100 && !host.client().render().drawn.contains("flash"); i++) {
            host.tick(1);
            Thread.sleep(50);
        }
        assertTrue(host.client().render().drawn.contains("flash"));
        // Five ticks later the cue's lifetime of 5 has run out.
        host.tick(5);
        assertFalse(host.client().render().drawn.contains("flash"));
    }
}
