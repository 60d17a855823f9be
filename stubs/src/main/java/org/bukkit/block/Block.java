/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    BlockData getBlockData();
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Chunk getChunk();
    Location getLocation();
    Block getRelative(BlockFace face);
}
