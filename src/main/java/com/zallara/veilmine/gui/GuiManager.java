package com.zallara.veilmine.gui;

import com.zallara.veilmine.VeilMinePlugin;
import com.zallara.veilmine.anticheat.ExemptionManager;
import com.zallara.veilmine.anticheat.PlayerProfile;
import com.zallara.veilmine.antixray.ObfuscationStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Read-only chest screens: the main screen shows what status shows, the player screen one
 * player's data. Every click in them is cancelled.
 */
public final class GuiManager implements Listener {
    private final VeilMinePlugin plugin;

    public GuiManager(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() { Bukkit.getPluginManager().registerEvents(this, plugin); }

    public void stop() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof Screen) player.closeInventory();
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() instanceof Screen) event.setCancelled(true);
    }

    public void openMain(Player player) {
        ObfuscationStats stats = plugin.antiXray().stats();
        List<String> checks = plugin.antiCheat().activeChecks();
        open(player, "VeilMineX",
                item(Material.ENDER_EYE, "Anti-Xray: " + (plugin.antiXray().isEnabled() ? "enabled" : "disabled"),
                        List.of("Cache: " + stats.cacheSize() + " entries, " + String.format("%.1f", stats.hitRate()) + "% hits")),
                item(Material.IRON_SWORD, "Active checks: " + checks.size(), checks),
                item(Material.CLOCK, "TPS/MSPT: " + String.format("%.2f", plugin.platform().currentTps()) + " / " + String.format("%.2f", plugin.platform().currentMspt()), List.of()),
                item(Material.COMPASS, "Web: " + plugin.webPanel().statusLine(), List.of()),
                item(Material.CHEST, "Storage: " + plugin.storage().statusLine(), List.of()),
                item(Material.REDSTONE, "Panic mode: " + (plugin.configs().panicMode() ? "on" : "off"), List.of()));
    }

    public void openPlayer(Player viewer, Player target) {
        PlayerProfile profile = plugin.antiCheat().violations().profile(target);
        List<String> vls = new ArrayList<>();
        for (Map.Entry<String, Double> entry : new TreeMap<>(profile.violations()).entrySet()) {
            vls.add(entry.getKey() + ": " + String.format("%.1f", entry.getValue()));
        }
        // reason() keeps an expired exemption until isExempt next looks at it, so isExempt decides.
        ExemptionManager exemptions = plugin.antiCheat().exemptions();
        String reason = exemptions.isExempt(target) ? exemptions.reason(target) : "";
        List<String> alerts = profile.recentAlerts().stream().limit(5).toList();
        open(viewer, "VeilMineX: " + target.getName(),
                item(Material.PLAYER_HEAD, target.getName(), List.of("Edition: " + (plugin.platform().isBedrock(target) ? "Bedrock" : "Java"))),
                item(Material.CLOCK, "Ping: " + plugin.platform().ping(target) + " ms", List.of()),
                item(Material.IRON_SWORD, "Total VL: " + String.format("%.1f", profile.totalVl()), vls),
                item(Material.REDSTONE, "Suspicion score: " + String.format("%.1f", profile.suspicionScore()), List.of()),
                item(Material.DIAMOND_ORE, "Valuable blocks mined: " + profile.valuableMined(), List.of()),
                item(Material.STONE, "Filler blocks mined: " + profile.fillerMined(), List.of()),
                item(Material.NAME_TAG, "Exemption: " + (reason.isBlank() ? "none" : reason), List.of()),
                item(Material.BOOK, "Recent alerts", alerts.isEmpty() ? List.of("none") : alerts));
    }

    /**
     * Fills a 27-slot chest from slot 10 on, in the given order.
     */
    private static void open(Player viewer, String title, ItemStack... items) {
        Screen screen = new Screen();
        screen.inventory = Bukkit.createInventory(screen, 27, title);
        for (int index = 0; index < items.length; index++) screen.inventory.setItem(10 + index, items[index]);
        viewer.openInventory(screen.inventory);
    }

    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /** Marks an inventory as one of these screens. */
    private static final class Screen implements InventoryHolder {
        private Inventory inventory;

        @Override public Inventory getInventory() { return inventory; }
    }
}
