/*
 * Keeps, per player, a map from block position to proximity candidate, with real and replacement
 * materials and whether the real block is shown. track adds candidates from masked chunk results
 * and trims the map to a limit; candidates hands out copies for the reveal loop, and update writes
 * state back. The clear methods drop entries per player, per chunk or all at once. The outer map
 * is concurrent, and each inner map is locked on itself around puts, copies and removals.
 */
package com.zallara.veilmine.antixray;

import com.zallara.veilmine.util.BlockPos;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

public final class ProximityBlockTracker {
    /**
     * The true access-order flag makes iteration start at the least recently accessed entry, which
     * is what the eviction loop in track removes first.
     */
    private final Map<UUID, LinkedHashMap<BlockPos, Candidate>> byPlayer = new ConcurrentHashMap<>();

    /**
     * Immutable, so a changed revealed state is stored with withRevealed and update.
     */
    public record Candidate(BlockPos pos, Material realMaterial, Material replacementMaterial, boolean revealed) {
        public Candidate withRevealed(boolean value) {
            return new Candidate(pos, realMaterial, replacementMaterial, value);
        }
    }

    /**
     * Only blocks flagged as proximity candidates are added. Re-tracking a position replaces its
     * entry, which resets revealed to false. With maxTracked 3 and 5 entries, the two least
     * recently accessed entries are dropped.
     */
    public void track(UUID playerId, List<BlockMaskRule.MaskedBlock> blocks, int maxTracked) {
        LinkedHashMap<BlockPos, Candidate> map = byPlayer.computeIfAbsent(playerId, ignored -> new LinkedHashMap<>(256, 0.75f, true));
        synchronized (map) {
            for (BlockMaskRule.MaskedBlock block : blocks) {
                if (block.proximityCandidate()) {
                    map.put(block.pos(), new Candidate(block.pos(), block.realMaterial(), block.replacementMaterial(), false));
                }
            }
            // Evict the least recently accessed entries beyond the limit
            while (map.size() > maxTracked) {
                Iterator<BlockPos> iterator = map.keySet().iterator();
                // Guards a negative maxTracked, where the size test stays true even when the map
                // is empty.
                if (!iterator.hasNext()) {
                    break;
                }
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Copies under the lock so callers can iterate without holding it; an unknown player gives an
     * empty immutable list.
     */
    public List<Candidate> candidates(UUID playerId) {
        LinkedHashMap<BlockPos, Candidate> map = byPlayer.get(playerId);
        if (map == null) {
            return List.of();
        }
        synchronized (map) {
            return new ArrayList<>(map.values());
        }
    }

    /**
     * Does nothing for a player with no map. put on an existing key moves it to the most recently
     * accessed end, and a position already evicted is added again.
     */
    public void update(UUID playerId, Candidate candidate) {
        LinkedHashMap<BlockPos, Candidate> map = byPlayer.get(playerId);
        if (map == null) {
            return;
        }
        synchronized (map) {
            map.put(candidate.pos(), candidate);
        }
    }

    public void clear(UUID playerId) {
        byPlayer.remove(playerId);
    }

    public void clearAll() {
        byPlayer.clear();
    }

    /**
     * Drops the tracked blocks of one chunk. Matches by world name, while ProximityRevealManager
     * looks worlds up by id.
     */
    public void clearChunk(String worldName, int chunkX, int chunkZ) {
        for (LinkedHashMap<BlockPos, Candidate> map : byPlayer.values()) {
            synchronized (map) {
                // Shifting right by 4 floors toward negative infinity, so block x -1 falls in
                // chunk -1, not chunk 0.
                map.keySet().removeIf(pos -> pos.worldName().equals(worldName) && pos.x() >> 4 == chunkX && pos.z() >> 4 == chunkZ);
            }
        }
    }

    public int size(UUID playerId) {
        LinkedHashMap<BlockPos, Candidate> map = byPlayer.get(playerId);
        return map == null ? 0 : map.size();
    }
}
