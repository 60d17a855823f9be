/*
 * Rejects interactions that cannot happen: a target in a different world than the player (weight
 * 5.0), or a dead or invalid player (weight 2.0).
 */
package com.zallara.veilmine.anticheat;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class ImpossibleInteractCheck implements Check {
    @Override public String name() { return "Impossible Interact"; }
    @Override public String configKey() { return "impossible-interact"; }
    @Override public String bypassPermission() { return "veilmine.bypass.anticheat"; }

    public boolean check(Player player, Block block, AntiCheatManager manager, Cancellable event) {
        // There is no enabled() test here, so only the skip rules and spectator mode turn this
        // check off.
        if (shouldSkip(player, manager) || player.getGameMode() == GameMode.SPECTATOR) return true;
        if (!block.getWorld().equals(player.getWorld())) {
            manager.violations().fail(player, this, 5.0, "cross-world interaction", event, player.getLocation());
            return false;
        }
        if (player.isDead() || !player.isValid()) {
            manager.violations().fail(player, this, 2.0, "invalid player state", event, player.getLocation());
            return false;
        }
        return true;
    }
}
