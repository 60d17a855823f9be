/*
 * Gives the rest of the plugin facts about the server platform: whether the region-threaded
 * scheduler is present, which companion plugins are loaded, whether a player joined through
 * Floodgate, and tick and ping figures. Most queries delegate to the compatibility manager passed
 * in. Folia detection runs once in the constructor and is cached, while plugin presence is looked
 * up again on every call.
 */
package com.zallara.veilmine;

import com.zallara.veilmine.compat.CompatibilityManager;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class PlatformAdapter {
    private final CompatibilityManager compatibility;
    private final boolean folia;
    private final PluginManager pluginManager;

    public PlatformAdapter(CompatibilityManager compatibility) {
        this.compatibility = compatibility;
        this.pluginManager = Bukkit.getPluginManager();
        this.folia = detectFolia();
    }

    public boolean isFolia() { return folia; }
    public boolean hasPlugin(String name) { return pluginManager.getPlugin(name) != null; }
    public boolean hasProtocolLib() { return compatibility.packetProviderStatus().available(); }

    public Set<String> detectedHooks() {
        Set<String> hooks = new LinkedHashSet<>();
        // Names are checked in this fixed order; the linked set keeps that order for display and
        // holds each name found only once.
        for (String name : new String[]{"ProtocolLib", "PlaceholderAPI", "LuckPerms", "DiscordSRV", "Floodgate", "Geyser-Spigot", "Geyser", "ViaVersion", "CoreProtect"}) {
            if (hasPlugin(name)) hooks.add(name);
        }
        return hooks;
    }

    public Set<String> detectedMajorAntiCheats() { return compatibility.detectedMajorAntiCheats(); }

    public boolean isBedrock(Player player) {
        // Bedrock handling is skipped entirely when the compatibility features rule it out, before
        // any reflection is tried.
        if (player == null || !compatibility.features().canUseBedrockThresholds()) return false;
        if (hasPlugin("Floodgate")) {
            try {
                // Floodgate is reached by reflection, so this class has no compile-time link to
                // it; any reflection failure counts as not Bedrock.
                Class<?> floodgateApi = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                Object api = floodgateApi.getMethod("getInstance").invoke(null);
                Object result = floodgateApi.getMethod("isFloodgatePlayer", UUID.class).invoke(api, player.getUniqueId());
                return Boolean.TRUE.equals(result);
            } catch (ReflectiveOperationException ignored) { return false; }
        }
        return false;
    }

    public double currentTps() { return compatibility.bukkitApi().currentTps(); }
    public double currentMspt() { return compatibility.bukkitApi().currentMspt(); }
    public int ping(Player player) { return compatibility.bukkitApi().ping(player); }

    public boolean isOnGround(Player player) { return compatibility.bukkitApi().isOnGround(player); }

    public String serverSummary() {
        String platform = folia ? "Folia-compatible" : "Bukkit scheduler";
        return compatibility.serverBrand().displayName() + " " + compatibility.serverVersion().normalized() + " (" + platform + ")";
    }

    private boolean detectFolia() {
        try {
            // A global region scheduler method on Bukkit marks a Folia-style server; without it,
            // the server name is checked as a fallback.
            Bukkit.class.getMethod("getGlobalRegionScheduler");
            return true;
        } catch (NoSuchMethodException ignored) {
            String name = Bukkit.getName().toLowerCase(Locale.ROOT);
            return name.contains("folia");
        }
    }
}
