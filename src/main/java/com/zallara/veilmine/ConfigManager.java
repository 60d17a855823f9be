package com.zallara.veilmine;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds the four plugin files: config.yml, messages.yml, checks.yml and web.yml. Panic mode lives
 * only in memory.
 */
public final class ConfigManager {
    private static final String DEFAULT_WEB_TOKEN = "123456";
    private static final String[] FILES = {"config.yml", "messages.yml", "checks.yml", "web.yml"};
    private final VeilMinePlugin plugin;
    private volatile FileConfiguration config;
    private volatile FileConfiguration messages;
    private volatile FileConfiguration checks;
    private volatile FileConfiguration web;
    private volatile String configHash = "";
    private volatile boolean panicMode;

    public ConfigManager(VeilMinePlugin plugin) { this.plugin = plugin; }

    /**
     * Copies a default file from the jar only when it is absent, so edits survive restarts.
     */
    public void loadInitial() {
        for (String name : FILES) {
            if (!new File(plugin.getDataFolder(), name).exists()) plugin.saveResource(name, false);
        }
        reloadAll();
    }

    /**
     * A missing or blank token.value is replaced by a random token and saved to web.yml.
     */
    public void reloadAll() {
        config = load("config.yml");
        messages = load("messages.yml");
        checks = load("checks.yml");
        web = load("web.yml");
        configHash = Integer.toHexString(config.saveToString().hashCode());
        String token = web.getString("token.value");
        if (token == null || token.isBlank()) {
            setWebToken(AuthTokenGenerator.generate());
            plugin.getLogger().info("web.yml had no token.value; generated a new random web panel token.");
        }
    }

    public FileConfiguration config() { return config; }
    public FileConfiguration messages() { return messages; }
    public FileConfiguration checks() { return checks; }
    public boolean debug() { return config.getBoolean("general.debug", false); }
    public boolean panicMode() { return panicMode; }
    public void setPanicMode(boolean panicMode) { this.panicMode = panicMode; }
    /**
     * Changes when the content of config.yml changes; part of the anti-xray cache key.
     */
    public String configHash() { return configHash; }

    public String webToken() { return web.getString("token.value", DEFAULT_WEB_TOKEN); }
    public boolean usingDefaultWebToken() { return DEFAULT_WEB_TOKEN.equals(webToken()); }

    public void setWebToken(String token) {
        web.set("token.value", token);
        try {
            web.save(new File(plugin.getDataFolder(), "web.yml"));
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save web.yml: " + ex.getMessage());
        }
    }

    public boolean webBoolean(String key, String legacyKey, boolean def) { String path = webPath(key, legacyKey); return path == null ? def : web.getBoolean(path, def); }
    public String webString(String key, String legacyKey, String def) { String path = webPath(key, legacyKey); return path == null ? def : web.getString(path, def); }
    public int webInt(String key, String legacyKey, int def) { String path = webPath(key, legacyKey); return path == null ? def : web.getInt(path, def); }
    public long webLong(String key, String legacyKey, long def) { String path = webPath(key, legacyKey); return path == null ? def : web.getLong(path, def); }

    /**
     * The key wins over the legacy key; null means neither is set.
     */
    private String webPath(String key, String legacyKey) {
        if (web.isSet(key)) return key;
        return legacyKey != null && web.isSet(legacyKey) ? legacyKey : null;
    }

    private FileConfiguration load(String name) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
    }
}
