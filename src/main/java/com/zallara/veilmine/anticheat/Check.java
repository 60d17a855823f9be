/*
 * Contract every anticheat check implements: a display name, a config key and a bypass permission.
 * enabled reads "anticheat.checks.<key>.enabled", which defaults to true, and shouldSkip defers to
 * the manager.
 */
package com.zallara.veilmine.anticheat;

import com.zallara.veilmine.ConfigManager;

import org.bukkit.entity.Player;

public interface Check {
    String name();
    String configKey();
    String bypassPermission();

    default boolean enabled(ConfigManager configs) {
        return configs.config().getBoolean("anticheat.checks." + configKey() + ".enabled", true);
    }

    default boolean shouldSkip(Player player, AntiCheatManager manager) {
        return manager.shouldSkipCheck(player, this);
    }
}
