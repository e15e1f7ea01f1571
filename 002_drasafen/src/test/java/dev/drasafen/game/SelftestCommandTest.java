/*
 * Starts a private host, runs /ic selftest, checks the immediate chat reply, then waits for the
 * later report that names both the server and the client module. The finally stops the host even
 * when an assertion fails.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import host.Host;
import host.HostLauncher;
import org.junit.jupiter.api.Test;

/** /ic selftest compiles a server and a client module off the server thread and reports both (job 31). */
class SelftestCommandTest {
    @Test
    void selftestReportsBothModules() throws Exception {
        Host host = HostLauncher.start(Files.createTempDirectory("selftest"));
        try {
            List<String> answer = host.command("/ic selftest");
            assertTrue(answer.contains("[chat] Compiling two test modules…"), answer.toString());
            // This host has no mappings, so the report says what each module's compile gave.
            String report = Creations.await(host, 0, line -> line.contains("server code with JOML and Brigadier:"));
            assertTrue(report.contains("\nclient code with Minecraft: "), report);
        } finally {
            host.stop();
        }
    }
}
