package com.zallara.veilmine;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class HookManager {
    private final PlatformAdapter platform;

    public HookManager(PlatformAdapter platform) {
        this.platform = platform;
    }

    public void logDetectedHooks() {
        Logger logger = JavaPlugin.getPlugin(VeilMinePlugin.class).getLogger();
        logger.info("Detected hooks: " + platform.detectedHooks());
        Set<String> antiCheats = platform.detectedMajorAntiCheats();
        if (!antiCheats.isEmpty()) logger.info("Detected other anti-cheat: " + antiCheats);
    }

    public boolean hasOtherMajorAntiCheat() { return !platform.detectedMajorAntiCheats().isEmpty(); }

    /**
     * Does nothing without PlaceholderAPI. The expansion is its own class, so this class loads on
     * servers that lack PlaceholderAPI.
     */
    public void registerPlaceholders(VeilMinePlugin plugin) {
        if (platform.hasPlugin("PlaceholderAPI")) new VeilMineExpansion(plugin).register();
    }

    /**
     * Gives %veilmine_vl% and %veilmine_suspicion%, one decimal each; any other name gives null.
     */
    static final class VeilMineExpansion extends PlaceholderExpansion {
        private final VeilMinePlugin plugin;

        VeilMineExpansion(VeilMinePlugin plugin) { this.plugin = plugin; }

        @Override public String getIdentifier() { return "veilmine"; }
        @Override public String getAuthor() { return "Zallara"; }
        @Override public String getVersion() { return plugin.getDescription().getVersion(); }
        /** Keeps the expansion registered across PlaceholderAPI reloads. */
        @Override public boolean persist() { return true; }

        @Override
        public String onPlaceholderRequest(Player player, String params) {
            // PlaceholderAPI passes a null player when there is no player context.
            if (player == null) return null;
            return switch (params) {
                case "vl" -> String.format("%.1f", plugin.antiCheat().violations().profile(player).totalVl());
                case "suspicion" -> String.format("%.1f", plugin.antiCheat().violations().profile(player).suspicionScore());
                default -> null;
            };
        }
    }
}
