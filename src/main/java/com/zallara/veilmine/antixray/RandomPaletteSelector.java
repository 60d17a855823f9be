/*
 * Seeds the palette from a hash of the exact block coordinates, so each position has its own seed.
 * The static mix is also used by ChunkSnapshotReader to pick noise positions.
 */
package com.zallara.veilmine.antixray;

import org.bukkit.Material;
import org.bukkit.World;

public final class RandomPaletteSelector {
    private final ReplacementPalette palette;

    public RandomPaletteSelector(ReplacementPalette palette) {
        this.palette = palette;
    }

    public Material select(World world, int x, int y, int z) {
        long seed = mix(x, y, z);
        return palette.select(world, y, seed);
    }

    /**
     * Scales each coordinate by its own constant and XORs the three together. Two xor-shift rounds
     * around a multiply then spread the high bits into the low ones, which shouldNoise reads
     * through its low six bits.
     */
    public static long mix(int x, int y, int z) {
        long seed = x * 341873128712L ^ z * 132897987541L ^ y * 0x9E3779B97F4A7C15L;
        seed ^= seed >>> 33;
        seed *= 0xFF51AFD7ED558CCDL;
        seed ^= seed >>> 33;
        return seed;
    }
}
