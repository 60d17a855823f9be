/*
 * Starts StandIn servers and asserts on their console output. With Floodgate, a Java player and a
 * Bedrock player dig the same distant block, and only the Java one is flagged; placeholders, the
 * inspect GUI and the HTML report then read those results from the same server. Beside GrimAC and
 * without PlaceholderAPI, movement checks must stay silent.
 */
package com.zallara.veilmine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HooksTest {
    @TempDir
    Path folder;

    /**
     * STONE at 6 66 1 is 6.15 from the eye at 0.5 65.62 0.5, with air between: over 5.2 for Java,
     * under (5.2 + 0.35) * 1.15 for Bedrock; the look points at it, so only reach differs.
     * Steve's VL is then 3.0 for reach and 1.5 for a 3-block step; the diamond ore gives him suspicion.
     */
    @Test
    void placeholdersAndBedrockTolerances() throws Exception {
        try (StandIn server = new StandIn(folder, "--with", "Floodgate")) {
            // The .Bob dig removes the stone, so it is set again before Steve digs the same block.
            String out = server.run("setblock 0 63 1 DIAMOND_ORE", "join Steve", "join .Bob", "join Admin op",
                    "as Admin veilmine verbose", "hold Steve DIAMOND_PICKAXE", "hold .Bob DIAMOND_PICKAXE", "wait 70",
                    "look Steve 0 65", "dig Steve 0 63 1 1000", "look Steve -80.5 -8", "look .Bob -80.5 -8",
                    "setblock 6 66 1 STONE", "dig .Bob 6 66 1 500", "view .Bob 6 66 1",
                    "setblock 6 66 1 STONE", "dig Steve 6 66 1 500", "view Steve 6 66 1");
            assertTrue(out.contains("[view .Bob] 6 66 1 AIR"), out);
            // The Bedrock limit works out to 5.55 * 1.15 = 6.38, above 6.15, while Java's 5.20 is
            // below it, so only Steve's dig is flagged and kept as stone.
            assertTrue(out.contains("Steve Mining Reach VL 3.0 distance=6.15 allowed=5.20"), out);
            assertTrue(out.contains("[view Steve] 6 66 1 STONE"), out);

            // Steve's eye at x 0.5 puts him at x 0.5, so this is a 3-block step. %veilmine_vl%
            // then reads 4.5: his 3.0 reach plus 1.5 speed. The unknown %veilmine_nothing% is
            // expected back unchanged.
            out = server.run("move Steve 3.5 64 0.5", "wait 5", "papi Steve %veilmine_vl% / %veilmine_suspicion% / %veilmine_nothing%");
            assertTrue(out.contains("[to Admin] [VeilMineX verbose] Steve Basic Speed VL 1.5"), out);
            // (?s) lets .* cross lines; suspicion must be a decimal of at least 1 with one digit
            // after the point.
            assertTrue(out.matches("(?s).*\\[papi Steve] 4\\.5 / [1-9]\\d*\\.\\d / %veilmine_nothing%\n.*"), out);

            out = server.run("as Admin veilmine inspect .Bob", "gui Admin", "veilmine report .Bob", "wait 10");
            assertTrue(out.contains("PLAYER_HEAD \".Bob\" | Edition: Bedrock"), out);
            Matcher report = Pattern.compile("Report written to (\\S+)").matcher(out);
            assertTrue(report.find(), out);
            String html = Files.readString(Path.of(report.group(1)));
            assertTrue(html.contains("BEDROCK"), html);
        }
    }

    @Test
    void movementChecksOffBesideAnotherAntiCheat() {
        try (StandIn server = new StandIn(folder, "--with", "GrimAC", "--without", "PlaceholderAPI")) {
            // Startup lines, where the other anti-cheat is detected, are printed before any run,
            // so printed() is put first.
            String out = server.printed() + server.run("join Admin op", "as Admin veilmine verbose", "join Steve", "wait 70",
                    "move Steve 3.5 64 0.5", "wait 5", "veilmine inspect Steve", "wait 10");
            assertTrue(out.contains("Detected other anti-cheat: [GrimAC]"), out);
            assertTrue(out.contains("Basic movement sanity checks are disabled."), out);
            assertTrue(out.contains("[to console] [VeilMineX] Steve "), out);
            assertFalse(out.contains("Basic Speed") || out.contains("basic-speed VL"), out);
            assertFalse(out.contains("PlaceholderAPI"), out);
        }
    }
}
