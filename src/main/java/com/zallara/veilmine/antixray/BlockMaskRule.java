/*
 * Holds the masked block record: one position with its real material, the fake one sent, and
 * whether proximity may reveal it.
 */
package com.zallara.veilmine.antixray;

import com.zallara.veilmine.util.BlockPos;

import org.bukkit.Material;

public final class BlockMaskRule {
    private BlockMaskRule() {
    }

    public record MaskedBlock(BlockPos pos, Material realMaterial, Material replacementMaterial, boolean proximityCandidate) {
    }
}
