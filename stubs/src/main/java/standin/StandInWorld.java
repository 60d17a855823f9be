/* Stand-in game server (not a real one): a world of fixed layers plus the blocks set by hand or by play. */
package standin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * {@code world}: bedrock -64, deepslate -63..-1, stone 0..59, dirt 60..62, grass 63, air above.
 * {@code world_nether}: bedrock 0 and 127, netherrack 1..126. A chunk is loaded once touched.
 */
public final class StandInWorld implements World {
    private final String name;
    private final Environment environment;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Pos, Material> changed = new ConcurrentHashMap<>();
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();

    StandInWorld(String name, Environment environment, int minHeight, int maxHeight) {
        this.name = name;
        this.environment = environment;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    record Pos(int x, int y, int z) {
    }

    @Override public String getName() { return name; }
    /**
     * Derived from the name alone, so it is the same on every run; Bukkit keeps a world's UUID in
     * the world folder.
     */
    @Override public UUID getUID() { return UUID.nameUUIDFromBytes(name.getBytes()); }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMinHeight() { return minHeight; }
    @Override public int getMaxHeight() { return maxHeight; }
    @Override public boolean isChunkLoaded(int x, int z) { return loaded.contains(key(x, z)); }
    @Override public Chunk getChunkAt(int x, int z) { load(x, z); return new StandInChunk(this, x, z); }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        load(x >> 4, z >> 4);
        return new StandInBlock(this, x, y, z);
    }

    public Material typeAt(int x, int y, int z) {
        Material set = changed.get(new Pos(x, y, z));
        if (set != null) return set;
        if (y < minHeight || y >= maxHeight) return Material.AIR;
        if (environment == Environment.NETHER) return y == 0 || y == 127 ? Material.BEDROCK : y < 127 ? Material.NETHERRACK : Material.AIR;
        if (y == -64) return Material.BEDROCK;
        if (y < 0) return Material.DEEPSLATE;
        if (y < 60) return Material.STONE;
        if (y < 63) return Material.DIRT;
        return y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    public void setType(int x, int y, int z, Material material) {
        load(x >> 4, z >> 4);
        changed.put(new Pos(x, y, z), material);
    }

    /** True when the chunk was not loaded before. */
    boolean load(int x, int z) { return loaded.add(key(x, z)); }

    boolean unload(int x, int z) { return loaded.remove(key(x, z)); }

    /** Walks the blocks along the ray, the start block included, and stops at the first solid one. */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        // maxDistance is counted in lengths of direction, which is not normalized here; Bukkit
        // normalizes the direction, so there the distance is in blocks.
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] dir = {direction.getX(), direction.getY(), direction.getZ()};
        int[] block = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            block[axis] = (int) Math.floor(origin[axis]);
            step[axis] = dir[axis] > 0 ? 1 : -1;
            delta[axis] = dir[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dir[axis]);
            double toEdge = dir[axis] > 0 ? block[axis] + 1 - origin[axis] : origin[axis] - block[axis];
            next[axis] = dir[axis] == 0 ? Double.POSITIVE_INFINITY : toEdge * delta[axis];
        }
        double travelled = 0;
        while (travelled <= maxDistance) {
            // The result holds only the block, without the hit position and hit face Bukkit gives;
            // the fluid mode and the passable flag are ignored, and a block stops the ray by
            // isSolid alone.
            if (typeAt(block[0], block[1], block[2]).isSolid()) return new RayTraceResult(getBlockAt(block[0], block[1], block[2]));
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            travelled = next[axis];
            next[axis] += delta[axis];
            block[axis] += step[axis];
        }
        return null;
    }

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    record StandInChunk(World world, int x, int z) implements Chunk {
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return world; }
    }

    record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
        @Override public Material getType() { return world.typeAt(x, y, z); }
        @Override public BlockData getBlockData() { return getType().createBlockData(); }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return world; }
        @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
        @Override public Location getLocation() { return new Location(world, x, y, z); }
        @Override public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ()); }
    }
}
