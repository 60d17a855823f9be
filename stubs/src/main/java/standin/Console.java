/* Stand-in game server (not a real one): the console lines of the README, and the console as a command sender. */
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

final class Console implements ConsoleCommandSender {
    private final StandInServer server;

    Console(StandInServer server) { this.server = server; }

    @Override public void sendMessage(String message) { server.print("[to console] " + StandInServer.strip(message)); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }

    void execute(String text) {
        String[] a = text.trim().split("\\s+");
        switch (a[0]) {
            case "" -> { }
            case "join" -> server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(server.player(a[1]));
            case "perm" -> server.setPermission(a[1], a[2], Boolean.parseBoolean(a[3]));
            case "as" -> server.dispatchCommand(server.player(a[1]), rest(text, 2).trim());
            case "tab" -> tab(a[1].equals("console") ? this : server.player(a[1]), rest(text, 2));
            case "move" -> move(server.player(a[1]), a);
            case "tp" -> {
                StandInPlayer player = server.player(a[1]);
                StandInWorld world = a.length > 5 ? world(a[5]) : (StandInWorld) player.getWorld();
                player.teleport(new Location(world, d(a[2]), d(a[3]), d(a[4]), player.location.getYaw(), player.location.getPitch()));
            }
            case "look" -> {
                StandInPlayer player = server.player(a[1]);
                Location at = player.location;
                // No PlayerMoveEvent fires for this turn, though Bukkit fires one once the head
                // turns far enough.
                player.location = new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), (float) d(a[2]), (float) d(a[3]));
            }
            case "state" -> state(server.player(a[1]), Arrays.copyOfRange(a, 2, a.length));
            case "hold" -> {
                ItemStack item = new ItemStack(material(a[2]));
                if (a.length > 3) item.addUnsafeEnchantment(Enchantment.EFFICIENCY, Integer.parseInt(a[3]));
                server.player(a[1]).setItemInMainHand(item);
            }
            case "setblock" -> server.setBlock(world(a.length > 5 ? a[5] : "world"), i(a[1]), i(a[2]), i(a[3]), material(a[4]));
            case "dig" -> dig(server.player(a[1]), i(a[2]), i(a[3]), i(a[4]), a.length > 5 ? Long.parseLong(a[5]) : 0);
            case "place" -> place(server.player(a[1]), i(a[2]), i(a[3]), i(a[4]), material(a[5]));
            case "interact" -> call(new PlayerInteractEvent(server.player(a[1]), block(server.player(a[1]), a)));
            case "respawn" -> {
                server.player(a[1]).dead = false;
                call(new PlayerRespawnEvent(server.player(a[1])));
            }
            case "velocity" -> {
                // The event always starts from one fixed upward vector rather than from a velocity
                // the game worked out, as on a server, and only an uncancelled event's velocity is
                // kept.
                PlayerVelocityEvent event = call(new PlayerVelocityEvent(server.player(a[1]), new Vector(0, 0.42, 0)));
                if (!event.isCancelled()) server.player(a[1]).velocity = event.getVelocity();
            }
            case "unload" -> unload(world(a.length > 3 ? a[3] : "world"), i(a[1]), i(a[2]));
            case "view" -> view(server.player(a[1]), i(a[2]), i(a[3]), i(a[4]));
            case "gui" -> gui(server.player(a[1]));
            case "click" -> click(server.player(a[1]), i(a[2]));
            case "papi" -> server.print("[papi " + a[1] + "] " + PlaceholderAPI.setPlaceholders(server.player(a[1]), rest(text, 2).trim()));
            case "wait" -> server.pause(Long.parseLong(a[1]), 0, null);
            case "stop" -> server.stopRunning();
            default -> server.dispatchCommand(this, text.trim());
        }
    }

    private void tab(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = server.command(parts[0]);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> completions = command == null ? List.of() : command.tabComplete(sender, parts[0], args);
        server.print("[tab] " + String.join(", ", completions));
    }

    /** A cancelled move leaves the player where it was. */
    private void move(StandInPlayer player, String[] a) {
        Location from = player.getLocation();
        float yaw = a.length > 6 ? (float) d(a[5]) : from.getYaw(), pitch = a.length > 6 ? (float) d(a[6]) : from.getPitch();
        PlayerMoveEvent event = call(new PlayerMoveEvent(player, from, new Location(from.getWorld(), d(a[2]), d(a[3]), d(a[4]), yaw, pitch)));
        if (event.isCancelled()) return;
        player.velocity = event.getTo().toVector().subtract(from.toVector());
        player.location = event.getTo().clone();
        player.sendChunksAround();
    }

    private void state(StandInPlayer player, String[] settings) {
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            boolean flag = Boolean.parseBoolean(pair[1]);
            switch (pair[0].toLowerCase(Locale.ROOT)) {
                case "gamemode" -> player.gameMode = GameMode.valueOf(pair[1].toUpperCase(Locale.ROOT));
                case "sprinting" -> player.sprinting = flag;
                case "flying" -> player.flying = flag;
                case "allowflight" -> player.allowFlight = flag;
                case "gliding" -> player.gliding = flag;
                case "onground" -> player.onGround = flag;
                case "falldistance" -> player.fallDistance = Float.parseFloat(pair[1]);
                case "ping" -> player.ping = Integer.parseInt(pair[1]);
                case "dead" -> player.dead = flag;
                default -> throw new IllegalArgumentException("unknown state key " + pair[0]);
            }
        }
    }

    /** Click, damage, then after millis the break; a cancelled click or damage ends the dig. */
    private void dig(StandInPlayer player, int x, int y, int z, long millis) {
        StandInWorld world = (StandInWorld) player.getWorld();
        Block block = world.getBlockAt(x, y, z);
        if (call(new PlayerInteractEvent(player, block)).isCancelled() || call(new BlockDamageEvent(player, block)).isCancelled()) return;
        Runnable breakBlock = () -> {
            // Unlike a server, nothing drops and the tool takes no wear; the block only turns to
            // air.
            if (!call(new BlockBreakEvent(player, block)).isCancelled()) server.setBlock(world, x, y, z, Material.AIR);
        };
        if (millis > 0) server.pause(0, millis, breakBlock); else breakBlock.run();
    }

    /** The block is in place while the event runs and is taken back when it is cancelled. */
    private void place(StandInPlayer player, int x, int y, int z, Material material) {
        StandInWorld world = (StandInWorld) player.getWorld();
        Material before = world.typeAt(x, y, z);
        server.setBlock(world, x, y, z, material);
        if (call(new BlockPlaceEvent(player, world.getBlockAt(x, y, z))).isCancelled()) server.setBlock(world, x, y, z, before);
    }

    private void unload(StandInWorld world, int x, int z) {
        if (!world.isChunkLoaded(x, z)) return;
        call(new ChunkUnloadEvent(world.getChunkAt(x, z)));
        world.unload(x, z);
        server.forgetChunk(world, x, z);
    }

    private void view(StandInPlayer player, int x, int y, int z) {
        Material shown = player.view.getOrDefault(new StandInPlayer.Spot(player.getWorld().getName(), x, y, z), ((StandInWorld) player.getWorld()).typeAt(x, y, z));
        server.print("[view " + player.getName() + "] " + x + " " + y + " " + z + " " + shown);
    }

    private void gui(StandInPlayer player) {
        StandInInventory open = player.openInventoryOrNull();
        server.print("[gui " + player.getName() + "] " + (open == null ? "none" : StandInServer.strip(open.getTitle())));
        for (int slot = 0; open != null && slot < open.getSize(); slot++) {
            ItemStack item = open.getItem(slot);
            if (item == null || item.getType() == Material.AIR) continue;
            ItemMeta meta = item.getItemMeta();
            server.print("  slot " + slot + ": " + item.getType() + (meta.getDisplayName() == null ? "" : " \"" + StandInServer.strip(meta.getDisplayName()) + "\"")
                    + meta.getLore().stream().map(line -> " | " + StandInServer.strip(line)).collect(Collectors.joining()));
        }
    }

    /** An item not held in place by a cancelled click goes to the cursor. */
    private void click(StandInPlayer player, int slot) {
        StandInInventory open = player.openInventoryOrNull();
        if (open == null) throw new IllegalStateException(player.getName() + " has no screen open");
        if (!call(new InventoryClickEvent(open)).isCancelled()) open.setItem(slot, null);
    }

    private <E extends Event> E call(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private Block block(StandInPlayer player, String[] a) { return player.getWorld().getBlockAt(i(a[2]), i(a[3]), i(a[4])); }

    private StandInWorld world(String name) {
        StandInWorld world = server.world(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("unknown material " + name);
        return material;
    }

    /** The text after the first n words, its trailing spaces kept. */
    private static String rest(String text, int n) { return text.stripLeading().split("\\s+", n + 1)[n]; }

    private static double d(String value) { return Double.parseDouble(value); }

    private static int i(String value) { return Integer.parseInt(value); }
}
