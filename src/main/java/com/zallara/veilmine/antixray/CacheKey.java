/*
 * Identifies a cached chunk result by world, chunk coordinates, plugin version, config hash,
 * dimension and section hash.
 */
package com.zallara.veilmine.antixray;

import java.util.UUID;

public record CacheKey(
    UUID worldId,
    String worldName,
    int chunkX,
    int chunkZ,
    String pluginVersion,
    String configHash,
    String dimensionKey,
    String sectionHash
) {
    public String shortHash() {
        // Hex of the record hash, which is built from all eight components, so equal keys give
        // equal strings.
        return Integer.toHexString(hashCode());
    }
}
