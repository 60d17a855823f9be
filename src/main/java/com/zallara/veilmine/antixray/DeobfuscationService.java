/*
 * Sends one player the block's current server-side data, but only under a validated context; a
 * null argument or a denied context sends nothing and returns false.
 */
package com.zallara.veilmine.antixray;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class DeobfuscationService {
    public boolean revealForInteraction(Player player, Block block, RevealContext context) {
        if (player == null || block == null || context == null || !context.validated()) {
            return false;
        }
        Location location = block.getLocation();
        player.sendBlockChange(location, block.getBlockData());
        return true;
    }

    /**
     * The validated flag alone gates revealForInteraction; the two factories fix it to true or
     * false and carry the reason text along.
     */
    public record RevealContext(String reason, boolean validated) {
        public static RevealContext validated(String reason) {
            return new RevealContext(reason, true);
        }

        public static RevealContext denied(String reason) {
            return new RevealContext(reason, false);
        }
    }
}
