package com.zallara.veilmine.util;

import java.util.UUID;

import org.bukkit.block.Block;

/**
 * A block position in one world, usable as a map key.
 */
public record BlockPos(UUID worldId, String worldName, int x, int y, int z) {
    public static BlockPos of(Block block) {
        return new BlockPos(block.getWorld().getUID(), block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }
}
