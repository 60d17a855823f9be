/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Static access to the running server. Unlike Paper, it has no getGlobalRegionScheduler: Folia's
 * schedulers are reached through {@link Server}.
 */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }
    /** The stand-in allows replacing the server, so tests can start one after another. */
    public static void setServer(Server value) { server = value; }
    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
}
