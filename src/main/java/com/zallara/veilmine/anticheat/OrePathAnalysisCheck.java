/*
 * Tracks what each player mines and scores how directly they reach valuable ores. Every break
 * updates the player's valuable and filler counts and is logged as a mining record. Only valuable
 * ores go on to scoring, which combines those counts, the recent natural-stone breaks and the time
 * since the profile's session clock was reset. The profile keeps the highest score seen, and a
 * score at or above the configured alert threshold records a 5.0 violation through the violation
 * manager.
 */
package com.zallara.veilmine.anticheat;

import com.zallara.veilmine.storage.StorageManager;
import com.zallara.veilmine.util.MaterialUtil;

import java.time.Instant;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class OrePathAnalysisCheck implements Check {
    /**
     * The engine holds no fields, so one instance can serve every player and call.
     */
    private final SuspicionScoreEngine engine = new SuspicionScoreEngine();

    @Override public String name() { return "Ore Path Analysis"; }
    @Override public String configKey() { return "ore-path-analysis"; }
    @Override public String bypassPermission() { return "veilmine.bypass.anticheat"; }

    public void onBreak(Player player, Block block, AntiCheatManager manager) {
        if (!enabled(manager.plugin().configs()) || shouldSkip(player, manager)) return;
        Material material = block.getType();
        boolean valuable = MaterialUtil.isValuableOre(material);
        boolean filler = MaterialUtil.isNaturalFiller(material);
        PlayerProfile profile = manager.violations().profile(player);
        // Counting happens before the non-valuable return below, so filler blocks still lower the
        // valuable ratio used in scoring.
        profile.recordMined(valuable, filler);

        // The window is configured in seconds and converted to milliseconds, so the default 45
        // becomes 45000. The tracker trims its break log to the last 10 seconds on each recorded
        // break, so longer windows see at most that span.
        int directNatural = valuable ? manager.states().recentNaturalBeforeOre(player,
                manager.plugin().configs().checks().getLong("checks.ore-path-analysis.direct-path-window-seconds", 45) * 1000L) : 0;
        // The score is only logged and scales linearly to a cap: 6 natural breaks give 0.5, and 12
        // or more give 1.0.
        double directScore = valuable ? Math.min(1.0, directNatural / 12.0) : 0.0;
        manager.plugin().logs().mining(new StorageManager.MiningRecord(player.getUniqueId(), player.getName(),
                manager.plugin().platform().isBedrock(player)?"BEDROCK":"JAVA", material.name(), block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), player.getInventory().getItemInMainHand().getType().name(), directScore, Instant.now().toEpochMilli()));
        if (!valuable) return;

        // The last argument is the milliseconds since the profile was created or its session time
        // was last reset.
        double score = engine.score(profile.valuableMined(), profile.fillerMined(), directNatural, Instant.now().toEpochMilli() - profile.lastChunkAwareJoin());
        // Taking the maximum keeps a single low reading from lowering a higher earlier score; only
        // decay in the profile brings it down.
        profile.suspicionScore(Math.max(profile.suspicionScore(), score));
        // The threshold comes from the main config, not the checks config used for the window, and
        // defaults to 75.
        int alertScore = manager.plugin().configs().config().getInt("anticheat.checks.ore-path-analysis.alert-score", 75);
        if (score >= alertScore) {
            manager.violations().fail(player, this, 5.0, "score=" + String.format("%.1f", score) + " valuable=" + profile.valuableMined() + " filler=" + profile.fillerMined() + " direct=" + directNatural, null, block.getLocation());
        }
    }
}
