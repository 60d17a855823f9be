/*
 * Seeds the palette from the chunk coordinates and y shifted right by 3, so all blocks of one
 * chunk in the same 8-high band share a seed; for example, y 16..23 all give band 2.
 */
package com.zallara.veilmine.antixray;

import org.bukkit.Material;
import org.bukkit.World;

public final class LayerPaletteSelector {
    private final ReplacementPalette palette;

    public LayerPaletteSelector(ReplacementPalette palette) {
        this.palette = palette;
    }

    public Material select(World world, int chunkX, int chunkZ, int y) {
        long layerSeed = (((long) chunkX) << 32) ^ (chunkZ & 0xffffffffL) ^ ((y >> 3) * 0x9E3779B97F4A7C15L);
        return palette.select(world, y, layerSeed);
    }
}
