package com.zallara.veilmine.anticheat;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Flags a block interaction when another block lies between the player's eye and the target. It
 * casts a ray from the eye toward the target's centre. If the first block hit is a different
 * block, it fails with weight 3.0 and returns false.
 */
public final class GhostHandCheck implements Check {
    @Override public String name() { return "Ghost Hand"; }
    @Override public String configKey() { return "ghost-hand"; }
    @Override public String bypassPermission() { return "veilmine.bypass.anticheat"; }

    public boolean check(Player player, Block block, AntiCheatManager manager, Cancellable event) {
        if (!enabled(manager.plugin().configs()) || shouldSkip(player, manager)) return true;
        Location eye = player.getEyeLocation();
        World world = eye.getWorld();
        // An interaction in another world is passed here without tracing.
        if (world == null || !world.equals(block.getWorld())) return true;
        Vector direction = block.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(eye.toVector());
        double distance = direction.length();
        // Targets whose centre is under 2 blocks from the eye are not traced.
        if (distance < 2.0) return true;
        // Fluids and passable blocks are ignored. The ray stops at the target's centre, so blocks
        // behind the target are never reached.
        RayTraceResult hit = world.rayTraceBlocks(eye, direction.normalize(), distance, FluidCollisionMode.NEVER, true);
        // A ray that hits nothing passes.
        if (hit == null || hit.getHitBlock() == null) return true;
        if (!same(hit.getHitBlock(), block)) {
            manager.violations().fail(player, this, 3.0,
                    "hit=" + hit.getHitBlock().getType() + " target=" + block.getType(), event, block.getLocation());
            return false;
        }
        return true;
    }

    /**
     * Blocks are compared by world and integer coordinates rather than by object equality.
     */
    private boolean same(Block a, Block b) {
        return a.getWorld().equals(b.getWorld()) && a.getX() == b.getX() && a.getY() == b.getY() && a.getZ() == b.getZ();
    }
}
