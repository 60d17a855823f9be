/*
 * Flags horizontal movement per move event that exceeds a fixed cap scaled by the player's latency
 * leniency.
 */
package com.zallara.veilmine.anticheat;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class BasicSpeedCheck implements Check {
    @Override public String name() { return "Basic Speed"; }

    @Override public String configKey() { return "basic-speed"; }

    @Override public String bypassPermission() { return "veilmine.bypass.anticheat"; }

    public void onMove(Player player, Location from, Location to, AntiCheatManager manager, Cancellable cancellable) {
        if (!enabled(manager.plugin().configs()) || shouldSkip(player, manager) || player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        if (player.isInsideVehicle() || player.isGliding() || player.isSwimming() || player.isFlying() || player.getAllowFlight()) return;
        double horizontal = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        // Moves with near-zero horizontal distance are ignored.
        if (horizontal < 0.01D) return;
        // For example, sprinting with a leniency of 1.2 allows 0.95 × 1.2 = 1.14 blocks, so a
        // 1.3-block step fails for 1.5 VL.
        double allowed = (player.isSprinting() ? 0.95D : 0.75D) * manager.latency().leniency(player);
        if (horizontal > allowed) manager.violations().fail(player, this, 1.5D, "horizontal=" + String.format("%.3f", horizontal) + " allowed=" + String.format("%.3f", allowed), cancellable, to);
    }
}
