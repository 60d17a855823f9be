/*
 * Returns the text of config.yml from the plugin data folder as the "config" field of a JSON
 * object.
 */
package com.zallara.veilmine.web;

import com.zallara.veilmine.VeilMinePlugin;
import com.zallara.veilmine.util.JsonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public final class ConfigController {
    private final VeilMinePlugin plugin;

    public ConfigController(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    public String config() {
        try {
            String content = Files.readString(plugin.getDataFolder().toPath().resolve("config.yml"));
            return JsonUtil.object(Map.of("config", content));
        } catch (IOException ex) {
            // A read failure puts the error text into that same field, so the caller always gets a
            // string.
            return JsonUtil.object(Map.of("config", "Could not read config.yml: " + ex.getMessage()));
        }
    }
}
