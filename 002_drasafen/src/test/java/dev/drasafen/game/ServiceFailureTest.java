/*
 * Checks that a game service which cannot open does not leave a player stuck. Services are closed
 * on the server and the config is overwritten with invalid JSON, so the next /imagine has to
 * reopen them and fails. Four attempts in a row must each be refused without design choices, which
 * would not happen if one failure kept the imagine slot held. The class's host is shared through
 * @TempDir, and its config folder is the one edited.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import host.HostLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A service that cannot even start must not leave the player's job marks set. */
class ServiceFailureTest {
    @TempDir
    static Path run;
    static Host host;

    @BeforeAll
    static void start() {
        host = HostLauncher.start(run);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void aServiceThatFailsToOpenReleasesEachImagineSlot() throws Exception {
        // Closing first forces the next /imagine to reopen the services and so read the broken
        // file.
        host.runOnServer(() -> {
            GameServices.close(host.server());
            return null;
        });
        // An unreadable service config makes GameServices.get throw before any future exists.
        Files.writeString(run.resolve("config/drasafen.json"), "{");
        // Repeated attempts with a tick between them: if a failed open kept its slot, the later
        // attempts would be refused for another reason, and "Could not create" would still have to
        // show up in chat.
        for (int attempt = 0; attempt < 4; attempt++) {
            String answer = String.join("\n", host.command("/imagine a lamp"));
            assertFalse(answer.contains("Three designs"), answer);
            host.tick(1);
        }
        assertTrue(host.chat().stream().anyMatch(line -> line.contains("Could not create")), host.chat().toString());
    }
}
