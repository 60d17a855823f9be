/*
 * Flags breaking blocks at an abnormal rate. The check fails when breaks in the last second exceed
 * the lag-scaled limit, or when distinct positions in the last three seconds exceed twice that
 * limit.
 */
package com.zallara.veilmine.anticheat;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class NukerCheck implements Check {
    @Override public String name() { return "Nuker"; }
    @Override public String configKey() { return "nuker"; }
    @Override public String bypassPermission() { return "veilmine.bypass.nuker"; }

    public boolean onBreak(Player player, Block block, AntiCheatManager manager, Cancellable event) {
        if (!enabled(manager.plugin().configs()) || shouldSkip(player, manager)) return true;
        int breaks1s = manager.states().countBreaks(player, 1000L);
        int positions3s = manager.states().uniqueBreakPositions(player, 3000L);
        // Example: the default 18 with no lag gives max 18, so 19 breaks in one second or 37
        // distinct positions in three seconds fail.
        int max = (int) Math.round(manager.plugin().configs().config().getInt("anticheat.checks.nuker.max-breaks-per-second", 18)
                * manager.latency().leniency(player));
        if (breaks1s > max || positions3s > max * 2) {
            // Weight 4.0 applies above 1.5x the limit, which is more than 27 breaks at max 18.
            // With 30 breaks the violation is recorded, but the break still goes ahead because 30
            // is within 36.
            manager.violations().fail(player, this, breaks1s > max * 1.5 ? 4.0 : 2.0,
                    "breaks1s=" + breaks1s + " unique3s=" + positions3s + " allowed=" + max, event, block.getLocation());
            // Only block the break itself when the one-second rate is far over the limit
            return breaks1s <= max * 2;
        }
        return true;
    }
}
