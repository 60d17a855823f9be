package com.zallara.veilmine.anticheat;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Movement-side sanity check. It flags NoFall when a large fallDistance is reset while the player
 * is not on the ground, in water or on a climbable block, and only while lag conditions allow
 * strict checks.
 */
public final class NoFallSanityCheck implements Check {
    @Override public String name() { return "NoFall Sanity"; }
    @Override public String configKey() { return "nofall-sanity"; }
    @Override public String bypassPermission() { return "veilmine.bypass.anticheat"; }

    public void onMove(Player player, AntiCheatManager manager, Cancellable moveEvent) {
        if (!enabled(manager.plugin().configs()) || shouldSkip(player, manager) || player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        PlayerStateTracker.State state = manager.states().state(player);
        // The previous value is read before recordFallReset overwrites it with the current one.
        float previous = state.lastFallDistance();
        float current = player.getFallDistance();
        manager.states().recordFallReset(player, current);
        // Flags only a drop from above 8 to below 0.5 while not on the ground, in water or on a
        // climbable block, all of which reset the fall distance.
        Material feet = player.getLocation().getBlock().getType();
        boolean resetByBlock = feet == Material.WATER || feet == Material.LADDER || feet == Material.SCAFFOLDING || feet.name().contains("VINE");
        if (previous > 8.0f && current < 0.5f && !manager.plugin().platform().isOnGround(player) && !resetByBlock) {
            // Under lag the reset is still recorded, but no violation is raised.
            if (manager.latency().strict(player)) {
                manager.violations().fail(player, this, 1.0,
                        "fallDistance reset from " + String.format("%.1f", previous), moveEvent, player.getLocation());
            }
        }
    }
}
