/*
 * Drives a held item's program through a real panel. LoopbackAI is installed in the run's config
 * before the host starts. A creation is imagined and reloaded with a program that opens a panel on
 * on_use and counts each on_action under its action id. The test then clicks widgets on the client
 * screen and reads the counts back from the held stack's script state on the server. press and
 * count are the only ways it touches the panel and that state.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.client.EmbeddedBrowserScreen;
import dev.drasafen.client.PanelScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.minecraft.class_1268;
import net.minecraft.class_339;
import net.minecraft.class_407;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A panel that a held item's program opens: its buttons, its links and its browser page (job 46). */
class PanelHostsTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        Path run = Files.createTempDirectory("panel-hosts");
        // Installed before HostLauncher.start so the host comes up with it.
        LoopbackAI.install(run.resolve("config"));
        host = HostLauncher.start(run);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static int count(String key) {
        // Reads the held stack's state on the server thread. The test treats a key that was never
        // written as 0.
        return host.runOnServer(() -> ScriptRuntime.state(host.player().method_6047()).method_10550(key));
    }

    /** Presses the shown screen's button with that label, as the player clicks it, and lets the server answer. */
    private static void press(String label) {
        host.runOnServer(() -> {
            // Every button whose label matches is activated, through a cast to class_4185.
            for (class_339 button : host.client().field_1755.buttons)
                if (button.message().getString().equals(label)) ((net.minecraft.class_4185) button).method_25306();
            return null;
        });
        // Two ticks let the action reach the server and its answer reach the client.
        host.tick(2);
    }

    @Test
    void programPanelRunsItsActionsAndOpensLinksAndPages() throws Exception {
        Creations.imagine(host, "shop ledger");
        // on_action increments the counter named by c.action, so pressing Buy counts under "buy".
        Creations.reload(host, Creations.counting("on_use", """
                if ("on_use".equals(c.event)) c.openPanel(new dev.drasafen.runtime.Panel("Shop", 200, 100)
                        .button("buy", 0, 20, 50, 20, "Buy").button("sell", 60, 20, 50, 20, "Sell", false)
                        .link("site", 0, 50, 50, 20, "Site", "https://example.org")
                        .browser("page", 60, 50, 50, 20, "Page", "https://example.org/page"));
                if ("on_action".equals(c.event)) c.state.method_10569(c.action, c.state.method_10550(c.action) + 1);"""));
        Creations.warm(host);
        // A cold first event may overrun its budget and stop; the player then resumes it and uses it again.
        for (int i = 0; i < 20 && !(host.client().field_1755 instanceof PanelScreen); i++) {
            if (i > 0) host.command("/ic resume");
            host.runOnServer(() -> host.player().method_6047().method_7909().method_7836(host.server().method_30002(),
                    host.player(), class_1268.field_5808));
            host.tick(2);
        }
        PanelScreen panel = assertInstanceOf(PanelScreen.class, host.client().field_1755);

        press("Buy");
        press("Sell");
        assertEquals(1, count("buy"));
        // A disabled widget sends nothing, and the server would refuse it.
        assertEquals(0, count("sell"));
        host.tick(10);
        // The panel keeps ticking the program while open, at least twice in 10 ticks.
        assertTrue(count("on_panel_tick") >= 2);

        // Links and pages are answered by the server without the program and open on the client.
        press("Site");
        // The link press replaces the panel with a class_407 screen on the client.
        assertInstanceOf(class_407.class, host.client().field_1755);
        host.runOnServer(() -> {
            // The saved panel is shown again so that its Page button can be pressed.
            host.client().method_1507(panel);
            return null;
        });
        press("Page");
        assertInstanceOf(EmbeddedBrowserScreen.class, host.client().field_1755);
        // Neither the link nor the page reached the program's on_action counters.
        assertEquals(0, count("site") + count("page"));
    }
}
