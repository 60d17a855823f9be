/*
 * Limits how many blocks a player may place in a rolling one-second window. It fails with weight
 * 2.0 and returns false when the count exceeds the allowed rate.
 */
package com.zallara.veilmine.anticheat;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class FastPlaceCheck implements Check {
    @Override public String name() { return "Fast Place"; }
    @Override public String configKey() { return "fast-place"; }
    @Override public String bypassPermission() { return "veilmine.bypass.anticheat"; }

    public boolean onPlace(Player player, Block block, AntiCheatManager manager, Cancellable event) {
        if (!enabled(manager.plugin().configs()) || shouldSkip(player, manager)) return true;
        int placements = manager.states().countPlaces(player, 1000L);
        // Bedrock players get this multiplier on top of the +0.15 that LatencyTracker already adds
        // for them.
        double multiplier = manager.plugin().platform().isBedrock(player)
                ? manager.plugin().configs().checks().getDouble("bedrock.place-rate-multiplier", 1.25) : 1.0;
        // Example: a Bedrock player with no lag has leniency 1.15, so 16*1.15*1.25 = 23.0, which
        // rounds to 23.
        int allowed = (int) Math.round(manager.plugin().configs().config()
                .getInt("anticheat.checks.fast-place.max-places-per-second", 16) * manager.latency().leniency(player) * multiplier);
        // The limit is strict, so exactly the allowed count still passes.
        if (placements > allowed) {
            manager.violations().fail(player, this, 2.0,
                    "places1s=" + placements + " allowed=" + allowed + " block=" + block.getType(), event, block.getLocation());
            return false;
        }
        return true;
    }
}
