/* Stand-in game server (not a real one): a player typed in at the console, with its client's view of the world. */
package standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class StandInPlayer implements Player, PlayerInventory {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    /** What sendBlockChange last sent at a position; elsewhere the client shows the real block. */
    final Map<Spot, Material> view = new HashMap<>();
    private final Set<String> sentChunks = new HashSet<>();
    Location location;
    Vector velocity = new Vector(0, 0, 0);
    GameMode gameMode = GameMode.SURVIVAL;
    boolean online = true, sprinting, flying, allowFlight, gliding, dead, onGround = true;
    float fallDistance;
    int ping;
    private ItemStack hand = new ItemStack(Material.AIR);
    private StandInInventory open;

    StandInPlayer(StandInServer server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.location = location;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    record Spot(String world, int x, int y, int z) {
        static Spot of(Location at) { return new Spot(at.getWorld().getName(), at.getBlockX(), at.getBlockY(), at.getBlockZ()); }
    }

    /** Loads the chunks within 3 and "sends" each chunk within 2 the client lacks, as a chunk packet. */
    void sendChunksAround() {
        StandInWorld world = (StandInWorld) location.getWorld();
        int cx = location.getBlockX() >> 4, cz = location.getBlockZ() >> 4;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) world.load(cx + dx, cz + dz);
        // The radii are fixed, where a server goes by its view distance; a chunk packet goes out
        // only when ProtocolLib is installed, and only its two coordinates are written.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (!sentChunks.add(world.getName() + " " + (cx + dx) + " " + (cz + dz))) continue;
                int x = cx + dx, z = cz + dz;
                view.keySet().removeIf(spot -> spot.world().equals(world.getName()) && spot.x() >> 4 == x && spot.z() >> 4 == z);
                if (server.hasPlugin("ProtocolLib")) {
                    PacketContainer packet = new PacketContainer(PacketType.Play.Server.MAP_CHUNK);
                    packet.getIntegers().write(0, x).write(1, z);
                    ProtocolLibrary.getProtocolManager().sendServerPacket(this, packet);
                }
            }
        }
    }

    void forgetChunk(World world, int x, int z) { sentChunks.remove(world.getName() + " " + x + " " + z); }

    StandInInventory openInventoryOrNull() { return open; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOp() { return op; }
    @Override public void sendMessage(String message) { server.print("[to " + name + "] " + StandInServer.strip(message)); }
    @Override public boolean hasPermission(String node) { return server.permission(name, node, op); }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isValid() { return online && !dead; }
    @Override public boolean isDead() { return dead; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    /**
     * A fixed height above the feet, where a server's eye height changes with the pose, such as
     * sneaking or gliding.
     */
    @Override public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }
    @Override public Vector getVelocity() { return new Vector(velocity.getX(), velocity.getY(), velocity.getZ()); }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public boolean isFlying() { return flying; }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public boolean isGliding() { return gliding; }
    /**
     * Fixed answers here: never swimming, never in a vehicle and never under any potion effect,
     * where a server reports the player's real state.
     */
    @Override public boolean isSwimming() { return false; }
    @Override public boolean isInsideVehicle() { return false; }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return false; }
    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return null; }
    @Override public PlayerInventory getInventory() { return this; }
    @Override public ItemStack getItemInMainHand() { return hand; }
    @Override public void setItemInMainHand(ItemStack item) { hand = item == null ? new ItemStack(Material.AIR) : item; }
    @Override public EntityScheduler getScheduler() { return server.scheduler().entity(this); }
    /** Read by reflection, as on Spigot and Paper. */
    public int getPing() { return ping; }
    public boolean isOnGround() { return onGround; }

    @Override
    public boolean teleport(Location target) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), target.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        World from = location.getWorld();
        location = event.getTo().clone();
        server.print("[tp " + name + "] " + String.format("%.2f %.2f %.2f", location.getX(), location.getY(), location.getZ()));
        if (from != location.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        sendChunksAround();
        return true;
    }

    @Override
    public void kickPlayer(String message) {
        server.print("[kick " + name + "] " + StandInServer.strip(message));
        server.quit(this);
    }

    @Override
    public void sendBlockChange(Location at, BlockData data) {
        view.put(Spot.of(at), data.getMaterial());
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent fires, unlike Bukkit, and an inventory this server did not make
        // fails the cast.
        open = (StandInInventory) inventory;
        return open;
    }

    /** With no screen open, the view's top is an empty inventory that belongs to no holder. */
    @Override public InventoryView getOpenInventory() { return open != null ? open : new StandInInventory(null, 5, "Crafting"); }
    /**
     * No InventoryCloseEvent fires, unlike Bukkit.
     */
    @Override public void closeInventory() { open = null; }
}
