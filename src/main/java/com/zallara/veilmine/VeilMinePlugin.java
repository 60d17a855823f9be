/*
 * Plugin entry point that builds every manager in dependency order, starts each module separately
 * and exposes the managers through accessors. On enable, compatibility detection runs first, then
 * config, the scheduler choice, storage, hooks and the feature modules. A module that fails is
 * logged and recorded as a startup warning instead of stopping startup. On disable, the modules
 * stop and the scheduler then cancels any remaining tasks. Accessors return null for managers that
 * were never built, for example after the Java-version abort.
 */
package com.zallara.veilmine;

import com.zallara.veilmine.anticheat.AntiCheatManager;
import com.zallara.veilmine.antixray.AntiXrayManager;
import com.zallara.veilmine.command.CommandManager;
import com.zallara.veilmine.compat.CompatibilityManager;
import com.zallara.veilmine.gui.GuiManager;
import com.zallara.veilmine.storage.StorageManager;
import com.zallara.veilmine.util.MaterialUtil;
import com.zallara.veilmine.web.WebPanelManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public final class VeilMinePlugin extends JavaPlugin {
    /**
     * Filled during enable from failed modules, a missing packet provider and compatibility
     * checks, then printed in the summary; the accessor returns a copy, so callers cannot change
     * it.
     */
    private final List<String> startupWarnings = new ArrayList<>();
    private CompatibilityManager compatibilityManager;
    private PlatformAdapter platformAdapter;
    private SchedulerAdapter schedulerAdapter;
    private ConfigManager configManager;
    private MessageManager messageManager;
    private PermissionManager permissionManager;
    private HookManager hookManager;
    private MetricsManager metricsManager;
    private LogManager logManager;
    private StorageManager storageManager;
    private AntiXrayManager antiXrayManager;
    private AntiCheatManager antiCheatManager;
    private WebPanelManager webPanelManager;
    private GuiManager guiManager;
    private CommandManager commandManager;

    @Override
    public void onEnable() {
        try {
            compatibilityManager = new CompatibilityManager(this);
            compatibilityManager.detect();
            // The material resolver is configured right after detection, before any manager is
            // constructed.
            MaterialUtil.configure(compatibilityManager.materialResolver());
            // An unsupported Java runtime disables the plugin and returns before any other manager
            // is created, which leaves their fields null.
            if (!compatibilityManager.javaRuntime().supported()) {
                getLogger().severe("VeilMineX requires Java 17 or newer. Detected Java " + compatibilityManager.javaRuntime().raw() + ".");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            platformAdapter = new PlatformAdapter(compatibilityManager);
            configManager = new ConfigManager(this);
            configManager.loadInitial();
            messageManager = new MessageManager(configManager);
            // Chosen once from the platform's Folia detection; storage gets this instance
            // directly, and other managers can reach it through scheduler().
            schedulerAdapter = platformAdapter.isFolia() ? new FoliaSchedulerAdapter(this) : new BukkitSchedulerAdapter(this);
            permissionManager = new PermissionManager(configManager);
            hookManager = new HookManager(platformAdapter);
            metricsManager = new MetricsManager();
            logManager = new LogManager(this, configManager);

            // Storage is attached to the log manager only after start runs, so record calls made
            // during storage startup are dropped; the attachment happens even if start failed.
            storageManager = new StorageManager(this, schedulerAdapter, logManager);
            tryModule("storage", storageManager::start);
            logManager.attachStorage(storageManager);

            tryModule("hook detection", hookManager::logDetectedHooks);

            // Every feature manager is constructed before any of them starts, so each accessor
            // below already returns a non-null manager when the starts run.
            antiXrayManager = new AntiXrayManager(this);
            antiCheatManager = new AntiCheatManager(this);
            guiManager = new GuiManager(this);
            webPanelManager = new WebPanelManager(this);
            commandManager = new CommandManager(this);

            // Each start runs through tryModule, so one module that throws still lets the others
            // start and leaves the plugin enabled.
            tryModule("anti-cheat", antiCheatManager::start);
            tryModule("anti-xray", antiXrayManager::start);
            tryModule("gui", guiManager::start);
            tryModule("web panel", webPanelManager::start);
            tryModule("PlaceholderAPI", () -> hookManager.registerPlaceholders(this));
            tryModule("commands", commandManager::register);

            printStartupSummary();
        } catch (Throwable throwable) {
            getLogger().log(Level.SEVERE, "VeilMineX failed to enable cleanly.", throwable);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // The null checks cover a partial enable, in which managers after the failure point were
        // never created; scheduled tasks are cancelled last, after every stop has run.
        if (webPanelManager != null) webPanelManager.stop();
        if (antiCheatManager != null) antiCheatManager.stop();
        if (antiXrayManager != null) antiXrayManager.stop();
        if (guiManager != null) guiManager.stop();
        if (storageManager != null) storageManager.stop();
        if (schedulerAdapter != null) schedulerAdapter.cancelAll();
        getLogger().info("VeilMineX disabled cleanly.");
    }

    public PlatformAdapter platform() { return platformAdapter; }
    public CompatibilityManager compatibility() { return compatibilityManager; }
    public SchedulerAdapter scheduler() { return schedulerAdapter; }
    public ConfigManager configs() { return configManager; }
    public MessageManager messages() { return messageManager; }
    public PermissionManager permissions() { return permissionManager; }
    public HookManager hooks() { return hookManager; }
    public MetricsManager metrics() { return metricsManager; }
    public LogManager logs() { return logManager; }
    public StorageManager storage() { return storageManager; }
    public AntiXrayManager antiXray() { return antiXrayManager; }
    public AntiCheatManager antiCheat() { return antiCheatManager; }
    public WebPanelManager webPanel() { return webPanelManager; }
    public GuiManager gui() { return guiManager; }
    public List<String> startupWarnings() { return new ArrayList<>(startupWarnings); }

    /**
     * Runs one startup step and turns any throwable into a warning. When the throwable has no
     * message, the class name is used instead. The full stack trace is logged only when config is
     * loaded and debug is on.
     */
    private void tryModule(String module, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable throwable) {
            String message = "Disabled or degraded module '" + module + "': " + (throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage());
            startupWarnings.add(message);
            if (configManager != null && configManager.debug()) {
                getLogger().log(Level.WARNING, message, throwable);
            } else {
                getLogger().warning(message);
            }
        }
    }

    private void printStartupSummary() {
        // A missing packet provider is reported only as a warning, added after the module warnings
        // and before the compatibility warnings.
        if (!platformAdapter.hasProtocolLib()) {
            startupWarnings.add("ProtocolLib not detected; packet Anti-Xray is disabled, while analytics/checks/logs/web remain active.");
        }
        startupWarnings.addAll(compatibilityManager.combinedWarnings());
        getLogger().info("--------------------------------------------------");
        getLogger().info("VeilMineX " + getDescription().getVersion() + " startup summary");
        getLogger().info("Server: " + compatibilityManager.serverBrand().displayName());
        getLogger().info("Raw version: " + compatibilityManager.rawVersion());
        getLogger().info("Normalized version: " + compatibilityManager.serverVersion().normalized());
        getLogger().info("Java: " + compatibilityManager.javaRuntime().raw());
        getLogger().info("ProtocolLib: " + compatibilityManager.packetProviderStatus().detail());
        getLogger().info("Anti-Xray: " + (antiXrayManager != null && antiXrayManager.isEnabled() ? "enabled" : "disabled") + ", packet hook=" + (antiXrayManager != null && antiXrayManager.packetHookActive()));
        // Anti-cheat status comes from the config flag, which defaults to enabled, not from
        // whether its start succeeded.
        getLogger().info("Anti-cheat: " + (antiCheatManager != null && configs().config().getBoolean("anticheat.enabled", true) ? "enabled" : "disabled"));
        getLogger().info("Web panel: " + (webPanelManager == null ? "disabled" : webPanelManager.statusLine()));
        getLogger().info("Storage: " + (storageManager == null ? "disabled" : storageManager.statusLine()));
        getLogger().info("Loaded worlds: " + String.valueOf(getServer().getWorlds().stream().map(world -> world.getName()).toList()));
        getLogger().info("Warnings: " + startupWarnings.size());
        for (String warning : startupWarnings) getLogger().warning(warning);
        getLogger().info("--------------------------------------------------");
    }
}
