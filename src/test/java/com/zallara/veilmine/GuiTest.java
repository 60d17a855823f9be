/*
 * Renders the plugin's screens for Admin through StandIn and checks their text: the main screen's
 * status lines, the panic line after a toggle, and the player screen for Steve with his VL, alerts
 * and exemption, including a click that leaves the slot's item in place.
 */
package com.zallara.veilmine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main and player screens (stop closing them leaves nothing to look at, so it is not shown). */
class GuiTest {
    @TempDir
    Path folder;

    @Test
    void screensShowCurrentValuesAndHoldTheirItems() {
        try (StandIn server = new StandIn(folder)) {
            String out = server.run("join Steve", "join Admin op", "wait 70", "as Admin veilmine", "gui Admin");
            assertTrue(out.contains("[to Admin] [VeilMineX] /veilmine status - plug-in status"), out);
            assertTrue(out.contains("[to Admin] [VeilMineX] /veilmine debug <chunk|compatibility> - debug output"), out);
            assertTrue(out.contains("[gui Admin] VeilMineX\n"), out);
            // The regex needs a cache count above zero with no leading zero.
            assertTrue(out.matches("(?s).*\"Anti-Xray: enabled\" \\| Cache: [1-9]\\d* entries, .*"), out);
            assertTrue(out.contains("\"Active checks: 12\" | mining-reach | mining-angle"), out);
            assertTrue(out.contains("\"TPS/MSPT: "), out);
            assertTrue(out.contains("\"Web: running at http://127.0.0.1:"), out);
            assertTrue(out.contains("\"Storage: SQLite active, JSONL active\""), out);
            assertTrue(out.contains("\"Panic mode: off\""), out);

            out = server.run("veilmine panic", "as Admin veilmine", "gui Admin");
            assertTrue(out.contains("\"Panic mode: on\""), out);

            // A 3-block step after the join exemption: Basic Speed.
            out = server.run("move Steve 3.5 64 0.5", "wait 5", "as Admin veilmine inspect Steve", "gui Admin");
            assertTrue(out.contains("[gui Admin] VeilMineX: Steve\n"), out);
            assertTrue(out.contains("PLAYER_HEAD \"Steve\" | Edition: Java"), out);
            assertTrue(out.contains("\"Total VL: 1.5\" | basic-speed: 1.5\n"), out);
            assertTrue(out.contains("\"Recent alerts\" | Basic Speed VL 1.5 horizontal=3.000"), out);
            assertTrue(out.contains("\"Exemption: none\""), out);

            // After the click on slot 12 the screen, rendered again, still holds IRON_SWORD there.
            out = server.run("veilmine exempt Steve 30 testing", "as Admin veilmine inspect Steve", "click Admin 12", "gui Admin");
            assertTrue(out.contains("\"Exemption: testing\""), out);
            assertTrue(out.contains("slot 12: IRON_SWORD \"Total VL: 1.5\""), out);
        }
    }
}
