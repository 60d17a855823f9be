/*
 * Runs the per-player proximity reveal pass over the player's tracked candidates that are in the
 * player's current world. Visibility is decided by distance geometry, then optionally by the view
 * cone and a ray trace. A block change is sent only when visibility differs from the stored
 * revealed flag, which is written back after each send so later ticks send only changes. restore
 * resends real blocks up to a cap and leaves the tracker state as it is.
 */
package com.zallara.veilmine.antixray;

import com.zallara.veilmine.MetricsManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class ProximityRevealManager {
    private final ProximityBlockTracker tracker = new ProximityBlockTracker();
    private final VisibilityChecker visibilityChecker = new VisibilityChecker();
    private final FrustumChecker frustumChecker = new FrustumChecker();
    private final LineOfSightChecker lineOfSightChecker = new LineOfSightChecker();
    private final MetricsManager metrics;

    public ProximityRevealManager(MetricsManager metrics) {
        this.metrics = metrics;
    }

    public ProximityBlockTracker tracker() {
        return tracker;
    }

    /**
     * Checks run cheapest first, and each later check runs only if the earlier one passed: a
     * candidate beyond the distance is never ray-traced.
     */
    public void tick(Player player, ObfuscationProfile profile) {
        if (player == null || !player.isOnline() || !profile.usesProximity()) {
            return;
        }
        int updates = 0;
        Location feet = player.getLocation();
        Location eye = player.getEyeLocation();
        UUID uuid = player.getUniqueId();
        for (ProximityBlockTracker.Candidate candidate : tracker.candidates(uuid)) {
            // The cap counts sent changes, not candidates examined; skipped candidates cost
            // nothing, and pending changes go out on later ticks.
            if (updates >= profile.maxUpdatesPerTick()) {
                break;
            }
            // Candidates are matched to worlds by id; a world that is not loaded returns null and
            // is skipped.
            World candidateWorld = Bukkit.getWorld(candidate.pos().worldId());
            if (candidateWorld == null || !candidateWorld.equals(player.getWorld())) {
                continue;
            }
            boolean visible = visibilityChecker.withinGeometry(feet, candidate.pos().x(), candidate.pos().y(), candidate.pos().z(), profile.geometry(), profile.proximityDistance());
            if (visible && profile.frustumEnabled()) {
                visible = frustumChecker.inView(eye, candidate.pos().x(), candidate.pos().y(), candidate.pos().z(), profile.frustumFov(), profile.frustumMinDistance());
            }
            if (visible && profile.rayTraceEnabled()) {
                visible = lineOfSightChecker.hasLineOfSight(eye, candidate.pos().x(), candidate.pos().y(), candidate.pos().z());
            }
            if (visible == candidate.revealed()) {
                continue;
            }
            // A visible candidate gets its real material and a hidden one gets its replacement, so
            // a block can flip back and forth as the player moves.
            Material material = visible ? candidate.realMaterial() : candidate.replacementMaterial();
            player.sendBlockChange(new Location(candidateWorld, candidate.pos().x(), candidate.pos().y(), candidate.pos().z()), material.createBlockData());
            tracker.update(uuid, candidate.withRevealed(visible));
            updates++;
        }
        // Metrics are recorded only when at least one change was sent.
        if (updates > 0) {
            metrics.recordReveal(updates);
        }
    }

    public void clear(Player player) {
        if (player != null) {
            tracker.clear(player.getUniqueId());
        }
    }

    /**
     * The cap is at least 1 even when maxUpdates is zero or negative. The real material is sent
     * for every tracked candidate in the player's world, whatever its revealed flag.
     */
    public void restore(Player player, int maxUpdates) {
        if (player == null || !player.isOnline()) {
            return;
        }
        int updates = 0;
        for (ProximityBlockTracker.Candidate candidate : tracker.candidates(player.getUniqueId())) {
            if (updates >= Math.max(1, maxUpdates)) {
                break;
            }
            World world = Bukkit.getWorld(candidate.pos().worldId());
            if (world == null || !world.equals(player.getWorld())) {
                continue;
            }
            player.sendBlockChange(new Location(world, candidate.pos().x(), candidate.pos().y(), candidate.pos().z()), candidate.realMaterial().createBlockData());
            updates++;
        }
    }

    public void clearChunk(String worldName, int chunkX, int chunkZ) {
        tracker.clearChunk(worldName, chunkX, chunkZ);
    }

    public void clearAll() {
        tracker.clearAll();
    }
}
