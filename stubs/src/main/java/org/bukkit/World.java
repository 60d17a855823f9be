/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();
    UUID getUID();
    Environment getEnvironment();
    int getMinHeight();
    int getMaxHeight();
    boolean isChunkLoaded(int x, int z);
    Chunk getChunkAt(int x, int z);
    Block getBlockAt(int x, int y, int z);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    enum Environment { NORMAL, NETHER, THE_END }
}
