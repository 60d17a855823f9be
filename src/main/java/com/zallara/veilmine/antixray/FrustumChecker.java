/*
 * Decides whether a block's centre lies inside a cone around the eye's facing direction. Blocks at
 * or inside the minimum distance always count as in view.
 */
package com.zallara.veilmine.antixray;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public final class FrustumChecker {
    public boolean inView(Location eye, int x, int y, int z, double fovDegrees, double minDistance) {
        Vector target = new Vector(x + 0.5D - eye.getX(), y + 0.5D - eye.getY(), z + 0.5D - eye.getZ());
        double distance = target.length();
        if (distance <= minDistance) {
            return true;
        }
        if (distance == 0.0D) {
            return true;
        }
        Vector direction = eye.getDirection().normalize();
        Vector normalizedTarget = target.normalize();
        double dot = direction.dot(normalizedTarget);
        // The FOV is clamped to 1..179 degrees, halved, and turned into a cosine; 85 gives 42.5°
        // and a cosine of about 0.737, so a target within 42.5° of the view direction passes.
        double threshold = Math.cos(Math.toRadians(Math.max(1.0D, Math.min(179.0D, fovDegrees)) / 2.0D));
        return dot >= threshold;
    }
}
