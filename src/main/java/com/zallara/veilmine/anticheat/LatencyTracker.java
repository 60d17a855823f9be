/*
 * Reads ping and TPS from the platform and turns them into a leniency multiplier that widens other
 * checks' limits. Settings come from the checks config. strict() reports whether conditions allow
 * strict checks at all.
 */
package com.zallara.veilmine.anticheat;

import com.zallara.veilmine.VeilMinePlugin;

import org.bukkit.entity.Player;

public final class LatencyTracker {
    private final VeilMinePlugin plugin;

    public LatencyTracker(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    public int ping(Player player) {
        return plugin.platform().ping(player);
    }

    public double tps() {
        return plugin.platform().currentTps();
    }

    public double leniency(Player player) {
        if (!plugin.configs().checks().getBoolean("lag-compensation.enabled", true)) return 1.0;
        double multiplier = 1.0;
        int ping = ping(player);
        int pingThreshold = plugin.configs().checks().getInt("lag-compensation.high-ping-threshold-ms", 250);
        // Ping over the threshold adds 0.001 per millisecond, capped at 0.60. With a threshold of
        // 250, ping 400 adds 0.15, and ping 850 or more adds 0.60.
        if (ping > pingThreshold) multiplier += Math.min(0.60, (ping - pingThreshold) / 1000.0);
        double tps = tps();
        double minTps = plugin.configs().checks().getDouble("lag-compensation.min-tps-for-strict-checks", 18.5);
        // Each TPS below the minimum adds 0.25, capped at 0.50. At TPS 17.5 against 18.5 this adds
        // 0.25. The largest possible multiplier is 1 + 0.60 + 0.50 + 0.15 = 2.25.
        if (tps < minTps) multiplier += Math.min(0.50, (minTps - tps) / 4.0);
        if (plugin.platform().isBedrock(player)) multiplier += 0.15;
        return multiplier;
    }

    /**
     * With lag compensation off, checks are always strict. Otherwise ping must be below the
     * threshold and TPS at or above the minimum.
     */
    public boolean strict(Player player) {
        if (!plugin.configs().checks().getBoolean("lag-compensation.enabled", true)) return true;
        return ping(player) < plugin.configs().checks().getInt("lag-compensation.high-ping-threshold-ms", 250)
                && tps() >= plugin.configs().checks().getDouble("lag-compensation.min-tps-for-strict-checks", 18.5);
    }
}
