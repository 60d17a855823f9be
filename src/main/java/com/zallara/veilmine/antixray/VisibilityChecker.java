/*
 * Tests whether a block lies within a reveal radius of a player, measuring from the block's centre
 * and deferring the shape test to RevealGeometry.
 */
package com.zallara.veilmine.antixray;

import org.bukkit.Location;

public final class VisibilityChecker {
    public boolean withinGeometry(Location playerLocation, int x, int y, int z, RevealGeometry geometry, double radius) {
        // Adding 0.5 measures to the block centre. A block at x = 10 with the player at x = 10.5
        // gives dx = 0.
        double dx = x + 0.5D - playerLocation.getX();
        double dy = y + 0.5D - playerLocation.getY();
        double dz = z + 0.5D - playerLocation.getZ();
        return geometry.within(dx, dy, dz, radius);
    }
}
