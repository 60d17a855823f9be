/*
 * Starts StandIn on a temporary folder and checks commands against the files the plugin writes
 * there: help and its permission, reload of edited files, panic toggling, the regenerated web
 * token and the operator bypass.
 */
package com.zallara.veilmine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path folder;

    private Path file(String name) { return folder.resolve("plugins/VeilMineX").resolve(name); }

    /**
     * The assertion makes a changed default fail the test instead of leaving the file unedited.
     */
    private void edit(String name, String from, String to) throws Exception {
        String text = Files.readString(file(name));
        assertTrue(text.contains(from), text);
        Files.writeString(file(name), text.replace(from, to));
    }

    @Test
    void helpNeedsTheCommandPermission() {
        try (StandIn server = new StandIn(folder)) {
            String console = server.run("veilmine");
            assertTrue(console.contains("[to console] [VeilMineX] /veilmine status - plug-in status"), console);
            // The console sees the full help, 14 lines starting with /veilmine.
            assertEquals(14, console.lines().filter(line -> line.startsWith("[to console] [VeilMineX] /veilmine")).count(), console);
            String refused = server.run("join Steve", "as Steve veilmine status", "as Steve veilmine");
            // Without veilmine.command both status and the bare command are refused, giving 2
            // refusal lines.
            assertEquals(2, refused.lines().filter(line -> line.equals("[to Steve] [VeilMineX] You do not have permission to do that.")).count(), refused);
            String help = server.run("perm Steve veilmine.command true", "as Steve veilmine");
            assertTrue(help.contains("[to Steve] [VeilMineX] /veilmine reload - reload the configuration files"), help);
        }
    }

    @Test
    void reloadReadsEditedFilesAndPanicToggles() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // The edit comes before the reload, so the status after it shows Anti-Xray disabled.
            edit("config.yml", "antixray:\n  enabled: true", "antixray:\n  enabled: false");
            String out = server.run("veilmine reload", "veilmine status", "veilmine panic", "veilmine panic");
            assertTrue(out.indexOf("Reloading VeilMineX...") < out.indexOf("Reload complete."), out);
            assertTrue(out.contains("[to console] Anti-Xray: disabled"), out);
            assertTrue(out.indexOf("Panic mode enabled") < out.indexOf("Panic mode disabled"), out);
        }
        // A second StandIn on the same folder reads the edited file rather than a fresh default.
        try (StandIn server = new StandIn(folder)) {
            assertTrue(server.run("veilmine status").contains("Anti-Xray: disabled"), "a second start keeps the edit");
        }
    }

    @Test
    void missingTokenIsRegeneratedAndSaved() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Emptying the token value makes the reload generate and save a new one, and no
            // default-token warning is printed.
            edit("web.yml", "value: \"123456\"", "value: \"\"");
            String out = server.run("veilmine reload", "veilmine web token show");
            Matcher token = Pattern.compile("Web Panel token: ([A-Za-z0-9_-]+)\n").matcher(out);
            assertTrue(token.find(), out);
            assertNotEquals("123456", token.group(1));
            assertFalse(out.contains("WARNING: Default web token"), out);
            assertTrue(Files.readString(file("web.yml")).contains(token.group(1)));
            // reset-default writes the default token back to web.yml and prints the warning again.
            String reset = server.run("veilmine web token reset-default");
            assertTrue(reset.contains("token reset to: 123456") && reset.contains("WARNING: Default web token is 123456"), reset);
            assertTrue(Files.readString(file("web.yml")).contains("123456"));
        }
    }

    /** Ops bypass the checks only through general.staff-bypass-op. */
    @Test
    void operatorsBypassOnlyWhenConfigured() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Admin, an operator, is flagged for a dig 8 blocks away until staff-bypass-op is true
            // and the config has been reloaded.
            String caught = server.run("join Admin op", "as Admin veilmine verbose", "wait 70", "dig Admin 0 40 8");
            assertTrue(caught.contains("[to Admin] [VeilMineX verbose] Admin Mining Reach VL 3.0"), caught);
            edit("config.yml", "staff-bypass-op: false", "staff-bypass-op: true");
            String bypassed = server.run("veilmine reload", "dig Admin 0 40 8");
            assertFalse(bypassed.contains("verbose]"), bypassed);
        }
    }
}
