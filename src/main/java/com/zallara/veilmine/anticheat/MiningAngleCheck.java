package com.zallara.veilmine.anticheat;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.util.Vector;

/**
 * Flags breaking a block the player is not facing. It compares the look direction with the
 * direction from the eye to the block's centre, and fails with weight 2.0 when their dot product
 * falls below a minimum that drops for Bedrock players and for lag.
 */
public final class MiningAngleCheck implements Check {
    @Override public String name() { return "Mining Angle"; }
    @Override public String configKey() { return "mining-angle"; }
    @Override public String bypassPermission() { return "veilmine.bypass.anticheat"; }

    public boolean check(Player player, Block block, AntiCheatManager manager, Cancellable event) {
        if (!enabled(manager.plugin().configs()) || shouldSkip(player, manager) || player.getGameMode() == GameMode.SPECTATOR) return true;
        Vector toBlock = block.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(player.getEyeLocation().toVector());
        // When the block centre is within 0.1 of the eye, the check is skipped, so a near-zero
        // vector is never normalised.
        if (toBlock.lengthSquared() < 0.01) return true;
        // The dot product of two unit vectors is the cosine of the angle between them. The default
        // minimum of 0.25 allows up to about 75.5 degrees.
        double dot = player.getEyeLocation().getDirection().normalize().dot(toBlock.normalize());
        double min = manager.plugin().configs().config().getDouble("anticheat.checks.mining-angle.min-dot-product", 0.25);
        if (manager.plugin().platform().isBedrock(player)) min -= manager.plugin().configs().checks().getDouble("bedrock.angle-extra-tolerance", 0.08);
        // Example: leniency 1.4 lowers the minimum by 0.4*0.15 = 0.06, so a Bedrock player's
        // default becomes 0.25-0.08-0.06 = 0.11.
        min -= Math.max(0.0, manager.latency().leniency(player) - 1.0) * 0.15;
        if (dot < min) {
            manager.violations().fail(player, this, 2.0,
                    "dot=" + String.format("%.3f", dot) + " min=" + String.format("%.3f", min), event, block.getLocation());
            return false;
        }
        return true;
    }
}
