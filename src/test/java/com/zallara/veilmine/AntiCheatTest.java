/*
 * Drives the plugin through scripted StandIn commands and asserts on the text each run returns,
 * reading Admin's verbose lines, alerts, views, kicks and console commands from that text. start
 * writes the default config and check files plus any appended YAML into a fresh temporary plugin
 * folder, starts a StandIn there and runs START. Each test then covers one group: mining, placing,
 * movement, ore-path scoring, exemptions and decay, and threshold actions. Violation levels keep
 * growing with each failed check within one server, so the order of the run calls inside a test
 * decides the VL numbers the assertions expect.
 */
package com.zallara.veilmine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Steve cheats in front of Admin, an operator with verbose on, who so sees every violation. Steve
 * stands at 0.5 64 0.5 on grass (y 63), his eye at y 65.62.
 */
class AntiCheatTest {
    /**
     * Steve joins first, then Admin as an operator who turns verbose on; wait 70 lets the join
     * exemption run out before any check is tried.
     */
    private static final String[] START = {"join Steve", "join Admin op", "as Admin veilmine verbose", "wait 70"};

    /**
     * JUnit gives each test its own empty folder, so no files carry over between tests.
     */
    @TempDir
    Path folder;

    /** Starts with the default files plus the given YAML appended; a repeated top-level key replaces the default one. */
    private StandIn start(String config, String checks) throws Exception {
        // The defaults are read from target/classes, so the build must have copied the resources
        // there first; the non-empty YAML strings passed in start with a newline so their first
        // key begins a fresh line.
        Path data = Files.createDirectories(folder.resolve("plugins/VeilMineX"));
        Files.writeString(data.resolve("config.yml"), Files.readString(Path.of("target/classes/config.yml")) + config);
        Files.writeString(data.resolve("checks.yml"), Files.readString(Path.of("target/classes/checks.yml")) + checks);
        StandIn server = new StandIn(folder);
        server.run(START);
        return server;
    }

    /**
     * Counts matching lines, not occurrences: a line holding the text twice counts once.
     */
    private static long count(String out, String text) { return out.lines().filter(line -> line.contains(text)).count(); }

    /** The 25 grass blocks of the 5 x 5 square under Steve, each in reach and view when he looks down. */
    private static String[] digSquare() {
        // x is the outer loop, so entries 0 to 4 are x -2 with z -2 to 2, entries 5 to 9 are x -1,
        // and so on; the ore test relies on this order.
        List<String> lines = new ArrayList<>();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) lines.add("dig Steve " + x + " 63 " + z);
        return lines.toArray(String[]::new);
    }

    @Test
    void miningChecksCancelAlertAndStayQuietWhenValid() throws Exception {
        try (StandIn server = start("", "")) {
            // From his eye at 65.62 to the centre of block 0 63 8 is 2.12 up and 8 along z, and
            // the square root of 2.12² + 8² is 8.28; each far dig adds 3.0, so two digs reach VL
            // 6.0, and the view shows the block was not broken.
            String far = server.run("dig Steve 0 63 8", "dig Steve 0 63 8", "view Steve 0 63 8");
            assertTrue(far.contains("Steve Mining Reach VL 3.0 distance=8.28 allowed=5.20"), far);
            assertTrue(far.contains("Steve Ghost Hand VL 3.0 hit=GRASS_BLOCK"), far);
            assertTrue(far.contains("[view Steve] 0 63 8 GRASS_BLOCK"), "the cancelled dig leaves the block: " + far);
            assertTrue(far.contains("[to Admin] [VeilMineX] Steve failed Mining Reach (VL 6.0)"), far);
            // Counting on from VL 6.0, the two muted digs take Mining Reach to 9.0 and 12.0 with
            // no alert line, and the dig after alerts are back on reaches 15.0 and is announced.
            String muted = server.run("as Admin veilmine alerts", "dig Steve 0 63 8", "dig Steve 0 63 8", "as Admin veilmine alerts", "dig Steve 0 63 8");
            assertTrue(muted.contains("Alerts disabled.") && muted.contains("Alerts enabled."), muted);
            assertFalse(muted.contains("failed Mining Reach (VL 12.0)"), muted);
            assertTrue(muted.contains("[to Admin] [VeilMineX] Steve failed Mining Reach (VL 15.0)"), muted);

            // A pitch of 30 keeps the block at 0 64 2 in view; the trailing number on dig sets how
            // long the dig took, so the dig at 0 is flagged while the one at 2000 passes and
            // leaves AIR.
            String breaking = server.run("hold Steve WOODEN_PICKAXE", "look Steve 0 30", "setblock 0 64 2 STONE", "dig Steve 0 64 2 0",
                    "setblock 0 64 2 STONE", "dig Steve 0 64 2 2000", "view Steve 0 64 2");
            assertEquals(1, count(breaking, "Steve Fast Break VL 2.5 elapsed="), breaking);
            assertTrue(breaking.contains("[view Steve] 0 64 2 AIR"), breaking);
            // The right pickaxe on deepslate, and leniency from high ping, only widen what passes.
            String tools = server.run("hold Steve DIAMOND_PICKAXE", "setblock 0 64 2 DEEPSLATE", "dig Steve 0 64 2 700",
                    "hold Steve IRON_PICKAXE", "state Steve ping=850", "setblock 0 64 2 STONE", "dig Steve 0 64 2 400", "state Steve ping=0",
                    "hold Steve AIR", "setblock 0 64 2 DEEPSLATE", "dig Steve 0 64 2 700");
            // Only the last dig, bare-handed on deepslate at 700, is flagged; expected=3333ms is
            // the time it needs without a tool.
            assertEquals(1, count(tools, "verbose] Steve Fast Break"), tools);
            assertTrue(tools.contains("expected=3333ms block=DEEPSLATE"), tools);

            // Being dead makes any interaction invalid; dead is switched back off so the later
            // steps see a living player.
            String interact = server.run("state Steve dead=true", "interact Steve 0 64 3", "state Steve dead=false");
            assertTrue(interact.contains("Steve Impossible Interact VL 2.0 invalid player state"), interact);

            // Looking straight down keeps all 25 blocks within reach, view and angle, so only the
            // rate of breaks raises Nuker and none of the geometry checks fire.
            String nuker = server.run(Stream.concat(Stream.of("hold Steve DIAMOND_PICKAXE 5", "look Steve 0 90"), Stream.of(digSquare())).toArray(String[]::new));
            assertTrue(nuker.contains("Steve Nuker VL 2.0 breaks1s=19"), nuker);
            assertFalse(nuker.contains("Mining Reach") || nuker.contains("Ghost Hand") || nuker.contains("Mining Angle"), nuker);
        }
    }

    @Test
    void placingChecks() throws Exception {
        try (StandIn server = start("", "")) {
            List<String> lines = new ArrayList<>();
            // Index i places at x i % 5 - 2, z i / 5 + 2 on y 64, so index 7 goes to 0 64 3; the
            // 20 places fill a 5 by 4 patch, and the 17th is the first over the allowed 16.
            for (int index = 0; index < 20; index++) lines.add("place Steve " + (index % 5 - 2) + " 64 " + (index / 5 + 2) + " STONE");
            String fast = server.run(lines.toArray(String[]::new));
            assertTrue(fast.contains("Steve Fast Place VL 2.0 places1s=17 allowed=16"), fast);
            assertFalse(fast.contains("Scaffold"), "not sprinting, not below: " + fast);
            // Sprinting and placing at y 63, below his feet, brings in Scaffold, which counts the
            // 20 earlier places plus this one as recent=21.
            String scaffold = server.run("state Steve sprinting=true", "place Steve 0 63 -1 STONE");
            assertTrue(scaffold.contains("Steve Scaffold VL 2.5 recent=21"), scaffold);
        }
    }

    @Test
    void movementChecksAndTheCancelledMove() throws Exception {
        try (StandIn server = start("", "")) {
            List<String> moves = new ArrayList<>();
            // Ten 3-block steps along x, from 3.5 to 30.5, each over the allowed 0.750 and each
            // worth 1.5, bring Basic Speed to 15.0 on the tenth.
            for (int step = 1; step <= 10; step++) moves.add("move Steve " + (0.5 + 3 * step) + " 64 0.5");
            moves.add("move Steve 30.5 64 0.5");
            String speed = server.run(moves.toArray(String[]::new));
            assertTrue(speed.contains("Steve Basic Speed VL 1.5 horizontal=3.000 allowed=0.750"), speed);
            assertTrue(speed.contains("Steve Basic Speed VL 16.5"), "the move at VL 15 was cancelled, so the same target is 3 blocks away again: " + speed);

            // Steps of 0.05 stay under the speed limit, so with onground held false at y 100 only
            // the time spent in the air can flag Fly.
            List<String> air = new ArrayList<>(List.of("tp Steve 0.5 100 0.5", "wait 90", "state Steve onground=false"));
            for (int step = 1; step <= 85; step++) air.add("move Steve 0.5 100 " + (0.5 + step * 0.05));
            String fly = server.run(air.toArray(String[]::new));
            assertTrue(fly.contains("Steve Basic Fly VL 1.0 airTicks=81"), fly);
            // The fall distance drops from 10 to 0 in open air with no ladder or water below,
            // which NoFall Sanity reports.
            String fall = server.run("state Steve falldistance=10", "move Steve 0.6 100 5", "state Steve falldistance=0", "move Steve 0.7 100 5");
            assertTrue(fall.contains("Steve NoFall Sanity VL 1.0 fallDistance reset from 10.0"), fall);

            // A ladder (z 5) and water (z 6, 7) reset the fall distance, and a player may tread water.
            List<String> water = new ArrayList<>(List.of("setblock 0 100 5 LADDER", "setblock 0 100 6 WATER", "setblock 0 100 7 WATER"));
            // For z 5.3 (the ladder) and z 6.2 (water) the same drop from 10 to 0 is repeated, and
            // here it must not be flagged.
            for (String z : List.of("5.3", "6.2")) water.addAll(List.of("state Steve falldistance=10", "move Steve 0.7 100 " + z, "state Steve falldistance=0", "move Steve 0.7 100 " + (Double.parseDouble(z) + 0.3)));
            // 85 steps of 0.01 move from z 6.51 to 7.35 inside the two water blocks; the same
            // count of steps flagged Fly in open air above.
            for (int step = 1; step <= 85; step++) water.add("move Steve 0.7 100 " + (6.5 + step * 0.01));
            String swim = server.run(water.toArray(String[]::new));
            assertFalse(swim.contains("NoFall") || swim.contains("Basic Fly"), swim);
        }
    }

    @Test
    void orePathScoresValuableOresAndLogsEveryBreak() throws Exception {
        try (StandIn server = start("", "")) {
            List<String> lines = new ArrayList<>(List.of("hold Steve DIAMOND_PICKAXE 10", "look Steve 0 90"));
            String[] square = digSquare();
            // Entries 0 to 9 of the square become stone and 10 to 15 diamond ore, so the 16 digs
            // break 10 filler blocks and then 6 ores.
            for (int index = 0; index < 16; index++) {
                String[] dig = square[index].split(" ");
                lines.add("setblock " + dig[2] + " 63 " + dig[4] + (index < 10 ? " STONE" : " DIAMOND_ORE"));
            }
            lines.addAll(List.of(square).subList(0, 16));
            lines.add("wait 10");
            // The placeholder output is appended, so one string holds the alerts and the suspicion
            // value, which equals the alert's score of 85.0.
            String out = server.run(lines.toArray(String[]::new)) + server.run("papi Steve %veilmine_suspicion%");
            assertTrue(out.contains("Steve Ore Path Analysis VL 5.0 score=85.0 valuable=4 filler=10 direct=10"), out);
            assertTrue(out.contains("[papi Steve] 85.0"), out);
            assertTrue(out.contains("Steve Ore Path Analysis VL 15.0"), out);
            assertFalse(out.contains("[command]"), "cancel with no event to cancel does nothing: " + out);
            // One line is logged per break: 10 with STONE and 6 with DIAMOND_ORE, matching the 16
            // digs.
            try (Stream<Path> logs = Files.list(folder.resolve("plugins/VeilMineX/logs"))) {
                Path mining = logs.filter(path -> path.getFileName().toString().startsWith("mining-")).findFirst().orElseThrow();
                String text = Files.readString(mining);
                assertEquals(10, count(text, "\"blockType\":\"STONE\""), text);
                assertEquals(6, count(text, "\"blockType\":\"DIAMOND_ORE\""), text);
            }
        }
    }

    /**
     * Reads the number after "] " in the placeholder reply, so "[papi Carl] 4.5" gives 4.5.
     */
    private static double vl(StandIn server, String name) {
        String out = server.run("papi " + name + " %veilmine_vl%");
        return Double.parseDouble(out.substring(out.indexOf("] ") + 2).trim());
    }

    @Test
    void exemptionsBypassClearAndDecay() throws Exception {
        // The appended checks YAML decays every violation level by 1.0 each second and turns
        // mining-reach off in world_nether only.
        try (StandIn server = start("", "\ndecay:\n  interval-seconds: 1\n  amount: 1.0\nworlds:\n  disabled-checks:\n    world_nether: [mining-reach]\n")) {
            // A 3-block move inside the 30-second exemption produces no verbose line, and "x" as
            // the seconds is refused.
            String exempt = server.run("veilmine exempt Steve 30 testing", "move Steve 3.5 64 0.5", "veilmine exempt Steve x y");
            assertTrue(exempt.contains("Steve is exempt for 30s: testing"), exempt);
            assertTrue(exempt.contains("Seconds must be a number."), exempt);
            // Bob holds veilmine.bypass; Carl moves right after a velocity, right after a respawn
            // and then after wait 90, and only that last move is flagged.
            String bypass = server.run("perm Bob veilmine.bypass true", "join Bob", "join Carl", "wait 70", "move Bob 3.5 64 0.5",
                    "velocity Carl", "move Carl 3.5 64 0.5", "respawn Carl", "move Carl 6.5 64 0.5", "wait 90", "move Carl 9.5 64 0.5");
            assertFalse(exempt.contains("verbose]") || bypass.contains("Bob Basic Speed"), exempt + bypass);
            assertEquals(1, count(bypass, "verbose] Carl Basic Speed VL 1.5"), "only after the velocity and respawn exemptions: " + bypass);

            // Three more 3-block moves add 1.5 each on top of the earlier flag.
            server.run("move Carl 12.5 64 0.5", "move Carl 15.5 64 0.5", "move Carl 18.5 64 0.5");
            assertTrue(vl(server, "Carl") > 3);
            // clearvl sets Carl's total to exactly 0.0.
            server.run("veilmine clearvl Carl");
            assertEquals(0.0, vl(server, "Carl"));
            server.run("move Carl 21.5 64 0.5", "move Carl 24.5 64 0.5");
            double before = vl(server, "Carl");
            server.run("wait 30");
            assertTrue(vl(server, "Carl") < before, "violation levels decay every second");

            // In the nether Ghost Hand still fires for the far dig while Mining Reach is skipped
            // through the per-world list.
            String nether = server.run("tp Carl 0.5 130 0.5 world_nether", "wait 90", "dig Carl 0 100 8");
            assertTrue(nether.contains("Carl Ghost Hand"), nether);
            assertFalse(nether.contains("Carl Mining Reach"), "mining-reach is off in world_nether: " + nether);
        }
    }

    /** Panic lets only log, alert and webhook run; kicks and console commands wait until it ends. */
    @Test
    void actionsRunByThresholdAndPanic() throws Exception {
        // The local HttpServer binds port 0, so the system picks a free port; it completes the
        // future with the first body posted to /hook and answers 204 with no body (-1).
        CompletableFuture<String> posted = new CompletableFuture<>();
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", exchange -> {
            posted.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        // Points the webhook at that server and sets actions: at basic-speed VL 1 alert, webhook,
        // a kick and a console say; at fast-place VL 2 cancel, setback and report.
        String config = "\nalerts:\n  discord-webhook:\n    enabled: true\n    url: http://127.0.0.1:" + hook.getAddress().getPort() + "/hook\n"
                + "actions:\n  basic-speed:\n    '1': [alert, webhook, 'kick Too fast (%check%)', 'say %player% failed %check% VL %vl%']\n"
                + "  fast-place:\n    '2': [cancel, setback, report]\n";
        try (StandIn server = start(config, "")) {
            // With panic on, the Basic Speed flag at VL 1.5 still alerts and posts, but no kick or
            // console command appears.
            String panic = server.run("veilmine panic", "move Steve 3.5 64 0.5", "wait 5");
            assertTrue(panic.contains("[to Admin] [VeilMineX] Steve failed Basic Speed (VL 1.5)"), panic);
            assertFalse(panic.contains("[kick Steve]") || panic.contains("[command]"), panic);
            // Waits up to 10 seconds for the post; the webhook text names the check by its key,
            // basic-speed.
            assertTrue(posted.get(10, TimeUnit.SECONDS).contains("VeilMineX alert: Steve failed basic-speed VL 1.5"));
            // The second panic turns it off; the next flag at VL 3.0 expands %player%, %check% and
            // %vl% into "say Steve failed Basic Speed VL 3.0" and kicks with the check's display
            // name.
            String acted = server.run("veilmine panic", "move Steve 6.5 64 0.5", "wait 5");
            assertTrue(acted.contains("[command] say Steve failed Basic Speed VL 3.0"), acted);
            assertTrue(acted.contains("[kick Steve] Too fast (Basic Speed)"), acted);

            List<String> lines = new ArrayList<>(List.of("join Bob", "wait 70"));
            // Bob is fresh, so his 17th place, index 16 at -1 64 5, reaches Fast Place VL 2.0 and
            // triggers cancel, setback and report: the block stays AIR, Bob is moved to -1 64 5
            // and a report file named after him appears.
            for (int index = 0; index < 17; index++) lines.add("place Bob " + (index % 5 - 2) + " 64 " + (index / 5 + 2) + " STONE");
            lines.addAll(List.of("view Bob -1 64 5", "wait 10"));
            String placed = server.run(lines.toArray(String[]::new));
            assertTrue(placed.contains("Bob Fast Place VL 2.0"), placed);
            assertTrue(placed.contains("[tp Bob] -1.00 64.00 5.00"), "setback: " + placed);
            assertTrue(placed.contains("[view Bob] -1 64 5 AIR"), "cancelled: " + placed);
            try (Stream<Path> reports = Files.list(folder.resolve("plugins/VeilMineX/reports"))) {
                assertTrue(reports.anyMatch(path -> path.getFileName().toString().startsWith("Bob-")));
            }
        } finally {
            // Runs even when the StandIn fails to start or an assertion fails, so the webhook
            // server never outlives the test.
            hook.stop(0);
        }
    }
}
