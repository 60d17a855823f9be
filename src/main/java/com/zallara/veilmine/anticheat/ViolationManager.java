/*
 * Owns one PlayerProfile per UUID and routes every check failure through fail. There it adds to
 * that check's level, stores an alert, sends a verbose line to online players for whom
 * receivesVerbose is true, and passes the new level to the action executor. decayAll lowers every
 * profile by the configured amount.
 */
package com.zallara.veilmine.anticheat;

import com.zallara.veilmine.VeilMinePlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class ViolationManager {
    private final VeilMinePlugin plugin;
    private final ActionExecutor actionExecutor;
    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();

    public ViolationManager(VeilMinePlugin plugin, ActionExecutor actionExecutor) {
        this.plugin = plugin;
        this.actionExecutor = actionExecutor;
    }

    public PlayerProfile profile(Player player) {
        // The stored name is refreshed on every lookup, so it follows the player's current name.
        PlayerProfile profile = profiles.computeIfAbsent(player.getUniqueId(), u -> new PlayerProfile(player.getUniqueId(), player.getName()));
        profile.name(player.getName());
        return profile;
    }

    public PlayerProfile profile(UUID uuid, String name) {
        // Unlike the Player overload, this does not update the name of an existing profile.
        return profiles.computeIfAbsent(uuid, u -> new PlayerProfile(uuid, name));
    }

    /**
     * Returns the live map, so callers can change it.
     */
    public Map<UUID, PlayerProfile> profiles() { return profiles; }

    public double fail(Player player, Check check, double amount, String details, Cancellable event, Location center) {
        PlayerProfile profile = profile(player);
        double vl = profile.addVl(check.configKey(), amount);
        profile.alert(check.name() + " VL " + String.format("%.1f", vl) + " " + details);
        // Each online player is checked individually, so only those the anticheat marks for
        // verbose output receive the line.
        for (Player staff : Bukkit.getOnlinePlayers()) if (plugin.antiCheat().receivesVerbose(staff)) staff.sendMessage("[VeilMineX verbose] " + player.getName() + " " + check.name() + " VL " + String.format("%.1f", vl) + " " + details);
        actionExecutor.execute(player, check, vl, details, event, center);
        return vl;
    }

    public void decayAll() {
        // Read from the checks config and defaults to 1.0 per call.
        double amount = plugin.configs().checks().getDouble("decay.amount", 1.0);
        for (PlayerProfile profile : profiles.values()) profile.decay(amount);
    }

    public void clear(UUID uuid) { profiles.remove(uuid); }
}
