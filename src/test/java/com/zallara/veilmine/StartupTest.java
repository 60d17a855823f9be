/*
 * Starts StandIn servers in three setups: default, without ProtocolLib and on Folia schedulers. It
 * checks startup, status and shutdown text, plus the config files written. Each test collects
 * printed() and run output inside try-with-resources, and asserts only after the server is closed.
 */
package com.zallara.veilmine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    @TempDir
    Path folder;

    @Test
    void startsWithProtocolLibAndStopsCleanly() throws Exception {
        String out;
        try (StandIn server = new StandIn(folder)) {
            // stop is sent inside run so that the shutdown message is part of out.
            out = server.printed() + server.run("veilmine status", "veilmine compat", "tab console veilmine w", "stop");
        }
        assertTrue(out.contains("Warnings: 0"), out);
        assertTrue(out.contains("packet hook=true"), out);
        assertTrue(out.contains("Web panel: running at http://127.0.0.1:8765"), out);
        assertTrue(out.contains("[to console] Anti-Xray: enabled"), out);
        assertTrue(out.contains("[to console] Server brand: Bukkit"), out);
        // The trailing newline requires web to be the whole completion line for the typed w.
        assertTrue(out.contains("[tab] web\n"), out);
        assertTrue(out.contains("VeilMineX disabled cleanly."), out);
        // Each of the four files must exist in the plug-in folder after the first start.
        for (String file : new String[]{"config.yml", "messages.yml", "checks.yml", "web.yml"}) {
            assertTrue(Files.isRegularFile(folder.resolve("plugins/VeilMineX").resolve(file)), file);
        }
    }

    @Test
    void startsWithoutProtocolLib() {
        String out;
        try (StandIn server = new StandIn(folder, "--without", "ProtocolLib")) {
            out = server.printed() + server.run("veilmine status");
        }
        assertTrue(out.contains("ProtocolLib not detected; packet Anti-Xray is disabled"), out);
        assertTrue(out.contains("packet hook=false"), out);
        // Storage still starts when the packet hook is off.
        assertTrue(out.contains("Storage: SQLite active, JSONL active"), out);
        assertTrue(out.contains("Packet provider: disabled/missing"), out);
    }

    /** Every task kind runs through Folia's schedulers, and stop leaves none running. */
    @Test
    void runsOnFoliaSchedulers() {
        String out;
        try (StandIn server = new StandIn(folder, "--folia")) {
            out = server.printed() + server.run("veilmine status", "join Steve", "wait 40", "view Steve 0 0 0", "veilmine web testlogin", "wait 40", "stop");
        }
        assertTrue(out.contains("Warnings: 0"), out);
        assertTrue(out.contains("Platform: Folia 1.21.4 (Folia-compatible)"), out);
        assertTrue(out.contains("PASS: GET /api/status accepted"), out);
        // Exceptions are checked by text, so any that the server prints on the Folia path fails
        // the test.
        assertFalse(out.contains("Exception"), out);
        assertFalse(out.contains("repeating task(s) running"), out);
    }
}
