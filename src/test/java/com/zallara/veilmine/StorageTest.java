/*
 * Plays PLAY on a StandIn server, then looks for the same mining and violation records in four
 * places: console inspect, the HTML report, the JSONL logs and the SQLite database. In the
 * database, row counts must match the log line counts. A second server on the same folder must
 * read the violation back, so the records outlive a restart.
 */
package com.zallara.veilmine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQLite and JSONL records, inspect from storage, the report file, a second start. */
class StorageTest {
    @TempDir
    Path folder;

    /** Steve breaks stone and a diamond ore, then fails Mining Reach on a block 25 blocks below. */
    static final String[] PLAY = {"join Steve", "wait 70", "hold Steve DIAMOND_PICKAXE 5",
            "setblock 0 64 2 STONE", "setblock 1 64 2 DIAMOND_ORE", "dig Steve 0 64 2", "dig Steve 1 64 2 300",
            "look Steve 0 90", "dig Steve 0 40 2", "wait 10"};

    @Test
    void recordsInspectReportAndSecondStart() throws Exception {
        // Offline-mode UUID for Steve, the form the records are expected to carry.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()).toString();
        String out;
        try (StandIn server = new StandIn(folder)) {
            // PLAY's output is discarded; only what follows is checked.
            server.run(PLAY);
            // Steve quits first, so inspect has to answer from storage. The lowercase name must
            // still find him, and Nobody, who never joined, must give Unknown player.
            out = server.run("quit Steve", "veilmine inspect steve", "wait 10", "veilmine inspect Nobody", "wait 10",
                    "veilmine report Steve", "wait 10");
        }
        // The newline makes the UUID end the line.
        assertTrue(out.contains("[to console] [VeilMineX] Steve " + uuid + "\n"), out);
        assertTrue(out.contains("- mining-reach VL 3.0 world 0,40,2"), out);
        assertTrue(out.contains("[to console] [VeilMineX] Unknown player."), out);

        Matcher report = Pattern.compile("Report written to (\\S+)").matcher(out);
        assertTrue(report.find(), out);
        String html = Files.readString(Path.of(report.group(1)));
        assertTrue(html.contains("<td>mining-reach</td>") && html.contains("<td>0,40,2</td>"), html);
        assertTrue(html.contains("<td>STONE</td>") && html.contains("<td>DIAMOND_ORE</td>"), html);

        Path data = folder.resolve("plugins/VeilMineX");
        List<String> violations = lines(data, "violations-");
        List<String> mining = lines(data, "mining-");
        // Every JSONL line must be one object that starts with its type and names Steve's UUID.
        for (String line : Stream.concat(violations.stream(), mining.stream()).toList()) {
            assertTrue(line.startsWith("{\"type\":\"") && line.endsWith("}") && line.contains("\"uuid\":\"" + uuid + "\""), line);
        }
        assertTrue(violations.stream().anyMatch(l -> l.contains("\"checkName\":\"mining-reach\"") && l.contains("\"y\":40")), violations.toString());
        assertTrue(mining.stream().anyMatch(l -> l.contains("\"blockType\":\"STONE\"")), mining.toString());
        assertTrue(mining.stream().anyMatch(l -> l.contains("\"blockType\":\"DIAMOND_ORE\"")), mining.toString());
        // The database is opened only after the server has closed, and each table's row count must
        // equal its JSONL line count.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("veilmine.db"))) {
            assertEquals(violations.size(), count(db, "violations"), violations.toString());
            assertEquals(mining.size(), count(db, "mining"), mining.toString());
        }

        // A second server on the same folder must still show the violation.
        try (StandIn server = new StandIn(folder)) {
            out = server.run("veilmine inspect Steve", "wait 10");
        }
        assertTrue(out.contains("- mining-reach VL 3.0 world 0,40,2"), out);
    }

    /**
     * Reads the first .jsonl file in logs whose name starts with prefix; orElseThrow fails the
     * test if none exists.
     */
    private static List<String> lines(Path data, String prefix) throws Exception {
        try (Stream<Path> files = Files.list(data.resolve("logs"))) {
            Path file = files.filter(f -> f.getFileName().toString().startsWith(prefix) && f.toString().endsWith(".jsonl"))
                    .findFirst().orElseThrow();
            return Files.readAllLines(file);
        }
    }

    private static int count(Connection db, String table) throws Exception {
        try (ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.getInt(1);
        }
    }
}
