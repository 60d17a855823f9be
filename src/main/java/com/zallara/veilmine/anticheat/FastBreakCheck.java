/*
 * Times each block break against the moment the player began damaging that block. onDamage records
 * the start in the state tracker. onBreak reads the start back, asks the estimator for a minimum
 * time and fails with weight 2.5 when the break came too early. onBreak returns false only when it
 * flags.
 */
package com.zallara.veilmine.anticheat;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class FastBreakCheck implements Check {
    private final BlockHardnessEstimator estimator = new BlockHardnessEstimator();

    @Override public String name() { return "Fast Break"; }
    @Override public String configKey() { return "fast-break"; }
    @Override public String bypassPermission() { return "veilmine.bypass.fast-break"; }

    public void onDamage(Player player, Block block, AntiCheatManager manager) {
        if (!enabled(manager.plugin().configs()) || shouldSkip(player, manager)) return;
        manager.states().recordDamage(player, block);
    }

    public boolean onBreak(Player player, Block block, AntiCheatManager manager, Cancellable event) {
        if (!enabled(manager.plugin().configs()) || shouldSkip(player, manager) || player.getGameMode() == GameMode.CREATIVE) return true;
        long started = manager.states().damageStart(player, block);
        // With no recorded start (0 or less) there is nothing to time, so the break passes.
        if (started <= 0L) return true;
        long elapsed = System.currentTimeMillis() - started;
        double baseLeniency = manager.plugin().configs().config().getDouble("anticheat.checks.fast-break.leniency-multiplier", 1.35);
        double latencyLeniency = manager.latency().leniency(player);
        // The two leniencies multiply. With the default 1.35 and a latency factor of 1.2, the
        // combined value is 1.62, and iron pickaxe on stone (375 ms) is expected in 231 ms.
        long expected = estimator.expectedBreakMillis(player, block, baseLeniency * latencyLeniency);
        // Estimates of 100 ms or less are not checked, and breaks up to 75 ms early still pass.
        // With expected = 278, only elapsed below 203 fails.
        if (expected > 100L && elapsed + 75L < expected) {
            manager.violations().fail(player, this, 2.5,
                    "elapsed=" + elapsed + "ms expected=" + expected + "ms block=" + block.getType(), event, block.getLocation());
            return false;
        }
        return true;
    }
}
