/*
 * Flags sprinting placement of blocks below the feet or behind the look direction during fast
 * building. A placement is flagged when more than 10 blocks were placed in the last 2 seconds and
 * the pitch is within 55 degrees of level. A flagged placement records a 2.5 violation and returns
 * false; every other path returns true.
 */
package com.zallara.veilmine.anticheat;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.util.Vector;

public final class ScaffoldCheck implements Check {
    @Override public String name() { return "Scaffold"; }
    @Override public String configKey() { return "scaffold"; }
    @Override public String bypassPermission() { return "veilmine.bypass.anticheat"; }

    public boolean onPlace(Player player, Block block, AntiCheatManager manager, Cancellable event) {
        if (!enabled(manager.plugin().configs()) || shouldSkip(player, manager)) return true;
        if (!player.isSprinting()) return true;
        // Points from the eye to the centre of the placed block.
        Vector toBlock = block.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(player.getEyeLocation().toVector());
        // Skips blocks whose centre lies within 0.1 blocks of the eye, where normalising the
        // vector would be meaningless.
        if (toBlock.lengthSquared() < 0.01) return true;
        // The dot product of two unit vectors is the cosine of the angle between them, so below
        // -0.10 means a little more than 90 degrees away from where the player looks.
        double dot = player.getEyeLocation().getDirection().normalize().dot(toBlock.normalize());
        // With feet at block Y 64, any block at Y 63 or lower counts as below.
        boolean belowOrBehind = block.getY() <= player.getLocation().getBlockY() - 1 || dot < -0.10;
        int recent = manager.states().countPlaces(player, 2_000L);
        if (belowOrBehind && recent > 10 && Math.abs(player.getLocation().getPitch()) < 55.0f) {
            manager.violations().fail(player, this, 2.5, "recent=" + recent + " dot=" + String.format("%.2f", dot), event, block.getLocation());
            return false;
        }
        return true;
    }
}
