/*
 * Scans one chunk column block by block over the profile's height range, clamped to the world. It
 * builds the list of blocks whose client view should be replaced, plus a hex digest of the masked
 * blocks. A hidden material is masked when all six neighbours occlude (chunk veil) or when it is a
 * proximity candidate. In RANDOM_NOISE mode, about one in 64 natural filler positions also gets a
 * palette block. A replacement comes from the block below, a per-chunk layer selector or a
 * position-hashed random selector, and both selectors share one palette.
 */
package com.zallara.veilmine.antixray;

import com.zallara.veilmine.util.BlockPos;
import com.zallara.veilmine.util.MaterialUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public final class ChunkSnapshotReader {
    private final RandomPaletteSelector randomSelector;
    private final LayerPaletteSelector layerSelector;

    public ChunkSnapshotReader(ReplacementPalette palette) {
        this.randomSelector = new RandomPaletteSelector(palette);
        this.layerSelector = new LayerPaletteSelector(palette);
    }

    /**
     * A disabled profile gives an empty list with the hash text "disabled". Otherwise the hash
     * starts from a fixed seed and is folded with each masked block's real material, or a noise
     * block's replacement material, and its position. Two reads that mask the same blocks in the
     * same order therefore give the same string.
     */
    public Result read(Chunk chunk, ObfuscationProfile profile) {
        List<BlockMaskRule.MaskedBlock> blocks = new ArrayList<>();
        if (!profile.enabled() || profile.mode() == ObfuscationMode.DISABLED) {
            return new Result(blocks, "disabled");
        }
        World world = chunk.getWorld();
        // Clamps the profile range to the world: with world min -64 and profile minY -100, the
        // scan starts at -64; with a world max height of 320 it stops at 319, since max height is
        // exclusive.
        int minY = Math.max(world.getMinHeight(), profile.minY());
        int maxY = Math.min(world.getMaxHeight() - 1, profile.maxY());
        long hash = 1469598103934665603L;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Shifting the chunk coordinate left by 4 gives its first block coordinate; chunk
                // -2 starts at -32, so x 0..15 covers -32..-17.
                int worldX = (chunk.getX() << 4) + x;
                int worldZ = (chunk.getZ() << 4) + z;
                for (int y = minY; y <= maxY; y++) {
                    Block block = world.getBlockAt(worldX, y, worldZ);
                    Material material = block.getType();
                    if (profile.hiddenBlocks().contains(material)) {
                        boolean proximityCandidate = profile.usesProximity() && profile.proximityBlocks().contains(material);
                        // The && short-circuit means the six-neighbour lookup in isCovered runs
                        // only in modes that use the chunk veil.
                        boolean visuallyCovered = profile.usesChunkVeil() && isCovered(block);
                        boolean maskForProximity = profile.usesProximity() && proximityCandidate;
                        if (visuallyCovered || maskForProximity) {
                            Material replacement = selectReplacement(profile, world, chunk, block, maskForProximity);
                            blocks.add(new BlockMaskRule.MaskedBlock(BlockPos.of(block), material, replacement, maskForProximity));
                            hash = mix(hash, material.ordinal(), worldX, y, worldZ);
                        }
                    } else if (profile.mode() == ObfuscationMode.RANDOM_NOISE && MaterialUtil.isNaturalFiller(material)) {
                        if (shouldNoise(worldX, y, worldZ)) {
                            Material replacement = randomSelector.select(world, worldX, y, worldZ);
                            // When the palette returns the block's own material there is no
                            // visible change, so nothing is recorded or hashed.
                            if (replacement != material) {
                                blocks.add(new BlockMaskRule.MaskedBlock(BlockPos.of(block), material, replacement, false));
                                hash = mix(hash, replacement.ordinal(), worldX, y, worldZ);
                            }
                        }
                    }
                }
            }
        }
        return new Result(blocks, Long.toHexString(hash));
    }

    /**
     * For proximity blocks with useBlockBelow set, the block directly below is copied when it is
     * an occluding block of a different type; diamond ore above stone becomes stone. Otherwise
     * LAYER mode seeds from the chunk coordinates and y, and any other mode seeds from the exact
     * position.
     */
    private Material selectReplacement(ObfuscationProfile profile, World world, Chunk chunk, Block block, boolean proximity) {
        if (proximity && profile.useBlockBelow()) {
            Material below = block.getRelative(BlockFace.DOWN).getType();
            if (below.isBlock() && below.isOccluding() && below != block.getType()) {
                return below;
            }
        }
        if (profile.mode() == ObfuscationMode.LAYER) {
            return layerSelector.select(world, chunk.getX(), chunk.getZ(), block.getY());
        }
        return randomSelector.select(world, block.getX(), block.getY(), block.getZ());
    }

    /**
     * A neighbour above or below the world height, or in an unloaded chunk, counts as exposed and
     * returns false at once. The load check runs before getBlockAt, so the lookup never reaches an
     * unloaded chunk.
     */
    private boolean isCovered(Block block) {
        World world = block.getWorld();
        for (BlockFace face : new BlockFace[]{BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            int x = block.getX() + face.getModX();
            int y = block.getY() + face.getModY();
            int z = block.getZ() + face.getModZ();
            if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                return false;
            }
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                return false;
            }
            Material neighbor = world.getBlockAt(x, y, z).getType();
            if (!neighbor.isOccluding()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps a position when the low six bits of its hash are zero, which is about 1 in 64
     * positions.
     */
    private boolean shouldNoise(int x, int y, int z) {
        return (RandomPaletteSelector.mix(x, y, z) & 0x3FL) == 0L;
    }

    /**
     * XORs the material into the running value, multiplies by a constant, then XORs in scaled
     * coordinates. Because the multiply acts on the accumulated value, the result depends on the
     * order of the calls.
     */
    private long mix(long current, int material, int x, int y, int z) {
        long value = current ^ material;
        value *= 1099511628211L;
        value ^= x * 73428767L;
        value ^= y * 912931L;
        value ^= z * 438289L;
        return value;
    }

    public record Result(List<BlockMaskRule.MaskedBlock> blocks, String sectionHash) {
    }
}
