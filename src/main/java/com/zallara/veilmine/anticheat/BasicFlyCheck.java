/*
 * Flags hovering by counting consecutive move events a player spends off the ground, failing once
 * that streak passes 80 while vertical velocity stays near zero.
 */
package com.zallara.veilmine.anticheat;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffectType;

public final class BasicFlyCheck implements Check {
    @Override public String name() { return "Basic Fly"; }

    @Override public String configKey() { return "basic-fly"; }

    @Override public String bypassPermission() { return "veilmine.bypass.anticheat"; }

    public void onMove(Player player, AntiCheatManager manager, Cancellable cancellable) {
        if (!enabled(manager.plugin().configs()) || shouldSkip(player, manager) || player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        // Vehicles, gliding, swimming, flight, permitted flight and levitation all hold a player
        // aloft legitimately, so the streak is reset rather than kept.
        if (player.isInsideVehicle() || player.isGliding() || player.isSwimming() || player.isFlying() || player.getAllowFlight() || player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            manager.states().state(player).resetAirTicks();
            return;
        }
        Material feet = player.getLocation().getBlock().getType();
        Material below = player.getLocation().subtract(0.0D, 1.0D, 0.0D).getBlock().getType();
        // Slime and honey blocks are matched by material name and count as ground, as does water at
        // the feet, where a player can tread.
        boolean grounded = manager.plugin().platform().isOnGround(player) || feet.isSolid() || feet == Material.WATER || below.isSolid() || below.name().contains("SLIME") || below.name().contains("HONEY");
        if (grounded) {
            manager.states().state(player).resetAirTicks();
            return;
        }
        // The counter advances once per move event, not per server tick. For example, the 81st
        // straight ungrounded move with a Y velocity of 0.02 fails for 1.0 VL if the latency
        // tracker allows strict checking, while a player falling with Y below -0.08 is not
        // flagged.
        int airTicks = manager.states().state(player).incrementAirTicks();
        if (airTicks > 80 && Math.abs(player.getVelocity().getY()) < 0.08D && manager.latency().strict(player)) {
            manager.violations().fail(player, this, 1.0D, "airTicks=" + airTicks + " velocityY=" + String.format("%.3f", player.getVelocity().getY()), cancellable, player.getLocation());
        }
    }
}
