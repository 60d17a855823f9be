package com.zallara.veilmine.anticheat;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Flags breaking a block farther from the eye than a limit. The limit depends on game mode and
 * grows for Bedrock players and for lag. The check fails with weight 3.0 and returns false when
 * the distance is over the limit.
 */
public final class MiningReachCheck implements Check {
    @Override public String name() { return "Mining Reach"; }
    @Override public String configKey() { return "mining-reach"; }
    @Override public String bypassPermission() { return "veilmine.bypass.mining-reach"; }

    public boolean check(Player player, Block block, AntiCheatManager manager, Cancellable event) {
        if (!enabled(manager.plugin().configs()) || shouldSkip(player, manager) || player.getGameMode() == GameMode.SPECTATOR) return true;
        double base = player.getGameMode() == GameMode.CREATIVE
                ? manager.plugin().configs().config().getDouble("anticheat.checks.mining-reach.max-distance-creative", 6.5)
                : manager.plugin().configs().config().getDouble("anticheat.checks.mining-reach.max-distance-survival", 5.2);
        if (manager.plugin().platform().isBedrock(player)) base += manager.plugin().configs().checks().getDouble("bedrock.reach-extra-tolerance", 0.35);
        // The Bedrock bonus is added before leniency scales it. Example: survival Bedrock with no
        // lag gives (5.2+0.35)*1.15 = 6.38.
        double max = base * manager.latency().leniency(player);
        Location eye = player.getEyeLocation();
        // Distance is measured to the block's centre, not its nearest face.
        double distance = eye.distance(block.getLocation().add(0.5, 0.5, 0.5));
        if (distance > max) {
            manager.violations().fail(player, this, 3.0,
                    "distance=" + String.format("%.2f", distance) + " allowed=" + String.format("%.2f", max), event, block.getLocation());
            return false;
        }
        return true;
    }
}
