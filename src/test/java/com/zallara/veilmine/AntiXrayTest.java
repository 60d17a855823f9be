/*
 * Checks what each player is shown in place of hidden ores, using StandIn scripts whose "[view
 * name] x y z BLOCK" lines views collects in order and whose "Entries: N" cache lines entries
 * collects. The tests cover the proximity reveal with the staff permission, reveals by click
 * together with cache invalidation and a reload into LAYER mode, and veiling when ProtocolLib is
 * absent.
 */
package com.zallara.veilmine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Veiling, proximity reveal and the cache, each ore enclosed in stone unless said otherwise. */
class AntiXrayTest {
    @TempDir
    Path folder;

    /** With proximity on, a veiled ore shows as the block below it (DIRT here). */
    @Test
    void veilsByPacketRevealsByProximityAndSparesStaff() {
        try (StandIn server = new StandIn(folder)) {
            // DIRT under the ore makes the veiled block recognisable, and only Admin holds the
            // permission to see real blocks.
            String out = server.run("setblock 10 30 10 DIAMOND_ORE", "setblock 10 29 10 DIRT",
                    "perm Admin veilmine.staff.see-real-blocks true", "join Steve", "join Admin", "wait 40",
                    "view Steve 10 30 10", "view Admin 10 30 10", "veilmine cache");
            assertTrue(out.contains("[view Steve] 10 30 10 DIRT"), out);
            assertTrue(out.contains("[view Admin] 10 30 10 DIAMOND_ORE"), out);
            assertTrue(entries(out).get(0) > 0 && out.contains("Chunks obfuscated: 25"), out);

            // Unloading a far chunk keeps the ore tracked. The teleport re-veils while Steve already
            // looks at the ore: the reveal must win over the veil.
            out = server.run("veilmine exempt Steve 300 moving", "unload -3 -3", "move Steve 10.5 35 10.5 0 90", "wait 20", "view Steve 10 30 10",
                    "tp Steve 10.5 35 10.5", "look Steve 0 90", "wait 20",
                    "view Steve 10 30 10", "look Steve 0 -90", "wait 10", "view Steve 10 30 10", "look Steve 0 90", "wait 10", "view Steve 10 30 10",
                    "move Steve 10.5 35 40.5", "wait 10" /* out of range */, "view Steve 10 30 10",
                    "perm Steve veilmine.bypass.proximity true", "move Steve 10.5 35 10.5", "wait 10", "view Steve 10 30 10");
            // In order: standing above the ore and looking down after the move, then after the
            // teleport, shows it; looking up veils it; looking down reveals it; 30 blocks away it
            // is veiled; with veilmine.bypass.proximity, back above it stays DIRT, so that
            // permission turns the proximity reveal off.
            assertEquals(List.of("DIAMOND_ORE", "DIAMOND_ORE", "DIRT", "DIAMOND_ORE", "DIRT", "DIRT"), views(out), out);
        }
    }

    /**
     * A validated click reveals, a click out of reach does not; break, place and unload drop the
     * 3x3 chunks around; LAYER veils from the palette and never reveals by proximity.
     */
    @Test
    void clickRevealsAndCacheFollowsChangesAndReload() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Steve holds bypass.proximity, so only clicks reveal: the click on 10 30 10 from
            // spawn is out of reach, and the ore under him shows as DIRT until he looks down and
            // clicks it.
            String out = server.run("setblock 10 30 10 DIAMOND_ORE", "setblock 10 29 10 DIRT", "setblock 0 63 0 DIAMOND_ORE",
                    "perm Steve veilmine.bypass.proximity true", "join Steve", "join Admin op", "wait 70",
                    "view Steve 0 63 0", "interact Steve 10 30 10", "view Steve 10 30 10",
                    "look Steve 0 90", "interact Steve 0 63 0", "view Steve 0 63 0");
            assertEquals(List.of("DIRT", "DIRT", "DIAMOND_ORE"), views(out), out);

            out = server.run("veilmine cache", "hold Steve DIAMOND_PICKAXE", "dig Steve 0 63 0 1000", "veilmine cache",
                    "place Steve 30 64 30 STONE", "veilmine cache", "unload -2 -2", "veilmine cache");
            List<Integer> sizes = entries(out);
            // Each of break, place and unload must lower the entry count, so the four sizes fall
            // strictly.
            assertTrue(sizes.get(0) > sizes.get(1) && sizes.get(1) > sizes.get(2) && sizes.get(2) > sizes.get(3), out);

            out = server.run("veilmine cache clear", "veilmine cache", "veilmine antixray test");
            assertTrue(out.contains("Anti-xray cache cleared.") && entries(out).equals(List.of(0)), out);
            assertTrue(out.contains("- PASS ProtocolLib packet adapter active") && out.contains("- PASS world world height -64..319 mode=HYBRID_SMART"), out);
            assertFalse(out.contains("FAIL") || out.contains("WARN"), out);

            Path config = folder.resolve("plugins/VeilMineX/config.yml");
            String world = "    world:\n      enabled: true\n      mode: ";
            // Switches only the overworld entry from HYBRID_SMART to LAYER by editing the text;
            // the reload then applies it.
            Files.writeString(config, Files.readString(config).replace(world + "HYBRID_SMART", world + "LAYER"));
            out = server.run("veilmine reload", "join Alex", "wait 40", "view Alex 10 30 10",
                    "tp Alex 10.5 35 10.5", "look Alex 0 90", "wait 20", "view Alex 10 30 10", "as Admin veilmine debug chunk");
            List<String> layer = views(out);
            // Under LAYER the ore shows as a stone-like block, the same one even when Alex stands
            // above and looks down.
            assertTrue(List.of("STONE", "ANDESITE", "GRANITE", "DIORITE").contains(layer.get(0)) && layer.get(1).equals(layer.get(0)), out);
            assertTrue(out.contains("chunk=0,0, mode=LAYER, enabled=true"), out);
        }
    }

    @Test
    void veilsAroundPlayersWithoutProtocolLib() {
        // Without ProtocolLib the ore is still real just after the join and shows as STONE in a
        // later view; in the nether the fill comes from nether blocks.
        try (StandIn server = new StandIn(folder, "--without", "ProtocolLib")) {
            String out = server.run("setblock 10 30 10 DIAMOND_ORE", "setblock 200 30 200 DIAMOND_ORE",
                    "setblock 20 40 20 ANCIENT_DEBRIS world_nether", "setblock 20 130 20 ANCIENT_DEBRIS world_nether", "join Steve", "wait 10", "view Steve 10 30 10",
                    "wait 20", "view Steve 10 30 10", "tp Steve 200.5 64 200.5", "wait 20", "view Steve 200 30 200",
                    "tp Steve 20.5 100 20.5 world_nether", "wait 20", "view Steve 20 40 20", "view Steve 20 130 20");
            assertEquals(List.of("DIAMOND_ORE", "STONE", "STONE", "NETHERRACK"), views(out).subList(0, 4), out);
            // Above the nether palette's y range the replacement still comes from the nether.
            assertTrue(List.of("NETHERRACK", "BASALT", "BLACKSTONE").contains(views(out).get(4)), out);
        }
    }

    private static List<String> views(String out) {
        // Group 1 is the fourth field after the bracket, the block type.
        return Pattern.compile("\\[view \\S+] \\S+ \\S+ \\S+ (\\w+)").matcher(out).results().map(m -> m.group(1)).toList();
    }

    private static List<Integer> entries(String out) {
        return Pattern.compile("Entries: (\\d+)").matcher(out).results().map(m -> Integer.parseInt(m.group(1))).toList();
    }
}
