/*
 * Sends plugin log output to the server logger and forwards violation, mining and alert records to
 * storage once storage is attached. Messages are written immediately, but debug lines appear only
 * while the config's debug flag is on. Record calls made before attachStorage are dropped without
 * error.
 */
package com.zallara.veilmine;

import com.zallara.veilmine.storage.StorageManager;

import java.util.logging.Level;

public final class LogManager {
    private final VeilMinePlugin plugin;
    private final ConfigManager configManager;
    /**
     * Not final because attachStorage sets it after construction, so forwarding records depends on
     * that call having happened.
     */
    private StorageManager storageManager;

    public LogManager(VeilMinePlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void attachStorage(StorageManager storageManager) { this.storageManager = storageManager; }

    public void info(String message) { plugin.getLogger().info(message); }
    public void warn(String message) { plugin.getLogger().warning(message); }
    public void warn(String message, Throwable throwable) { plugin.getLogger().log(Level.WARNING, message, throwable); }
    public void debug(String message) {
        if (configManager.debug()) plugin.getLogger().info("[debug] " + message);
    }

    public void violation(StorageManager.ViolationRecord record) { if (storageManager != null) storageManager.recordViolation(record); }
    public void mining(StorageManager.MiningRecord record) { if (storageManager != null) storageManager.recordMining(record); }
    public void alert(StorageManager.AlertRecord record) { if (storageManager != null) storageManager.recordAlert(record); }
}
