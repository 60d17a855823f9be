/*
 * Ray-traces from the eye toward a block's centre, ignoring fluids and passable blocks. The target
 * counts as visible when nothing is hit or the first block hit is the target itself.
 */
package com.zallara.veilmine.antixray;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class LineOfSightChecker {
    public boolean hasLineOfSight(Location eye, int targetX, int targetY, int targetZ) {
        World world = eye.getWorld();
        if (world == null) {
            return false;
        }
        Vector direction = new Vector(targetX + 0.5D - eye.getX(), targetY + 0.5D - eye.getY(), targetZ + 0.5D - eye.getZ());
        double distance = direction.length();
        // Within 0.1 blocks the target counts as visible, and this also avoids normalizing a
        // zero-length vector.
        if (distance <= 0.1D) {
            return true;
        }
        RayTraceResult result = world.rayTraceBlocks(eye, direction.normalize(), distance, FluidCollisionMode.NEVER, true);
        // A null result means no block was hit within the distance to the target centre.
        if (result == null) {
            return true;
        }
        Block hit = result.getHitBlock();
        return hit != null && hit.getX() == targetX && hit.getY() == targetY && hit.getZ() == targetZ;
    }
}
