/*
 * Probes the running server through detect() and keeps the results: raw and parsed version, brand,
 * packet-provider status, warnings and a FeatureSupport snapshot. Until detect() has run, the
 * accessors for detected values return placeholders instead of null, so report() and other readers
 * can be called in any order. Plugin-presence checks query the Bukkit plugin manager on every call
 * and are not cached. combinedWarnings() merges the detection warnings with the names that the
 * shared MaterialResolver failed to resolve.
 */
package com.zallara.veilmine.compat;

import com.zallara.veilmine.VeilMinePlugin;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class CompatibilityManager {

    public enum ServerBrand {
        BUKKIT("Bukkit"),
        SPIGOT("Spigot"),
        PAPER("Paper"),
        PURPUR("Purpur"),
        FOLIA("Folia"),
        UNKNOWN_FORK("Unknown fork");

        private final String displayName;

        ServerBrand(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    private final VeilMinePlugin plugin;
    /**
     * Reads the Java version once, when this manager is built, not on each detect() call.
     */
    private final JavaRuntimeSupport javaRuntime = new JavaRuntimeSupport();
    private final BukkitApiAdapter bukkitApiAdapter = new BukkitApiAdapter();
    private final MaterialResolver materialResolver = new MaterialResolver();
    /**
     * This is a shared, mutable warning list: detect() clears and refills it, and warnings() hands
     * out a read-only view of this same list, so that view changes after a later detect().
     */
    private final List<String> warnings = new ArrayList<>();

    /**
     * These five fields stay null until detect() runs, and their accessors substitute defaults.
     */
    private FeatureSupport featureSupport;
    private ServerBrand serverBrand;
    private String rawVersion;
    private ServerVersion serverVersion;
    private PacketProviderAdapter.Status packetProviderStatus;

    public CompatibilityManager(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    public void detect() {
        // Clearing first keeps a repeated detect() from duplicating warnings.
        warnings.clear();
        this.rawVersion = Bukkit.getVersion();
        this.serverVersion = VersionParser.parse(rawVersion);
        this.serverBrand = detectBrand();
        this.packetProviderStatus = PacketProviderAdapter.detect();

        if (!javaRuntime.supported()) {
            warnings.add("Java " + javaRuntime.raw() + " is below the required Java 17 runtime.");
        }
        // An unparsed version gets only the normalization warning; the age check runs only for
        // known versions.
        if (!serverVersion.known()) {
            warnings.add("Could not normalize server version from: " + rawVersion);
        } else if (!serverVersion.isModernMinecraftLike()) {
            warnings.add("Server version " + serverVersion.normalized()
                    + " is older than the designed support range.");
        }

        List<String> disabled = new ArrayList<>();
        if (!packetProviderStatus.available()) {
            disabled.add("packet-obfuscation");
        }
        if (!canUseSQLiteDriver()) {
            disabled.add("sqlite");
            warnings.add("SQLite JDBC driver is unavailable; JSONL logging will be used as fallback.");
        }

        // FeatureSupport copies both lists here, so features().warnings() is a snapshot that never
        // includes invalid material names; use combinedWarnings() for those. The booleans are
        // positional: the fourth, the web-panel flag, comes from the Java 17 check, and the
        // Bedrock flag is true when any of the three listed plugins is present.
        this.featureSupport = new FeatureSupport(
                packetProviderStatus.available(),
                PaperApiAdapter.looksLikePaperFamily(),
                FoliaSupport.isAvailable(),
                javaRuntime.supported(),
                canUseSQLiteDriver(),
                hasPlugin("PlaceholderAPI"),
                hasPlugin("Floodgate") || hasPlugin("Geyser-Spigot") || hasPlugin("Geyser"),
                hasPlugin("CoreProtect"),
                disabled,
                warnings);

        plugin.getLogger().info("Detected server version: raw='" + rawVersion
                + "', normalized='" + serverVersion.normalized() + "'.");
    }

    public ServerBrand serverBrand() {
        return serverBrand == null ? ServerBrand.UNKNOWN_FORK : serverBrand;
    }

    public JavaRuntimeSupport javaRuntime() {
        return javaRuntime;
    }

    public String rawVersion() {
        return rawVersion == null ? "unknown" : rawVersion;
    }

    public ServerVersion serverVersion() {
        return serverVersion == null ? ServerVersion.UNKNOWN : serverVersion;
    }

    public PacketProviderAdapter.Status packetProviderStatus() {
        return packetProviderStatus == null
                ? new PacketProviderAdapter.Status(false, "unknown", "not detected")
                : packetProviderStatus;
    }

    public FeatureSupport features() {
        // Before detection, each call builds a new all-false object with one disabled entry and
        // one warning explaining why.
        return featureSupport == null
                ? new FeatureSupport(false, false, false, false, false, false, false, false,
                List.of("compatibility-not-detected"), List.of("Compatibility detection has not run."))
                : featureSupport;
    }

    public BukkitApiAdapter bukkitApi() {
        return bukkitApiAdapter;
    }

    public MaterialResolver materialResolver() {
        return materialResolver;
    }

    public boolean hasPlugin(String name) {
        return Bukkit.getPluginManager().getPlugin(name) != null;
    }

    public String pluginVersion(String name) {
        Plugin dependency = Bukkit.getPluginManager().getPlugin(name);
        // Yields "missing" both when the plugin is absent and when it has no description.
        return dependency == null || dependency.getDescription() == null
                ? "missing"
                : dependency.getDescription().getVersion();
    }

    /**
     * Each entry is the plugin name, a space, then pluginVersion's text; the LinkedHashSet keeps
     * the array's order.
     */
    public Set<String> detectedHooks() {
        Set<String> hooks = new LinkedHashSet<>();
        for (String name : new String[]{
                "ProtocolLib", "PlaceholderAPI", "LuckPerms", "DiscordSRV",
                "Floodgate", "Geyser-Spigot", "Geyser", "ViaVersion", "CoreProtect"}) {
            if (hasPlugin(name)) {
                hooks.add(name + " " + pluginVersion(name));
            }
        }
        return hooks;
    }

    public Set<String> detectedMajorAntiCheats() {
        Set<String> found = new LinkedHashSet<>();
        for (String name : new String[]{"Vulcan", "Spartan", "GrimAC", "Matrix", "AAC", "Negativity", "Themis", "NoCheatPlus"}) {
            if (hasPlugin(name)) {
                found.add(name);
            }
        }
        return found;
    }

    public List<String> warnings() {
        return Collections.unmodifiableList(warnings);
    }

    /**
     * Values come through the accessors, so a report made before detect() shows the placeholders.
     * The LinkedHashMap fixes the key order, and protocolLib holds the status detail text rather
     * than a boolean.
     */
    public Map<String, Object> report() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("serverBrand", serverBrand().displayName());
        values.put("rawVersion", rawVersion());
        values.put("normalizedVersion", serverVersion().normalized());
        values.put("javaVersion", javaRuntime.raw());
        values.put("protocolLib", packetProviderStatus().detail());
        values.put("paperApi", features().canUsePaperBlockData());
        values.put("folia", features().canUseFoliaSchedulers());
        values.put("placeholderApi", features().canUsePlaceholderAPI());
        values.put("bedrock", features().canUseBedrockThresholds());
        values.put("coreProtect", features().canUseCoreProtectReports());
        values.put("disabledFeatures", features().disabledFeatures());
        values.put("warnings", combinedWarnings());
        values.put("invalidMaterials", materialResolver.invalidMaterials());
        return values;
    }

    public List<String> combinedWarnings() {
        // Builds a fresh list on each call: detection warnings come first, then one line per
        // recorded invalid name, in the order each name was recorded.
        List<String> combined = new ArrayList<>(warnings);
        for (String invalid : materialResolver.invalidMaterials()) {
            combined.add("Invalid material skipped: " + invalid);
        }
        return combined;
    }

    private ServerBrand detectBrand() {
        // Substring checks run from the most specific fork down, so text containing both "purpur"
        // and "paper" yields PURPUR, while text whose only match is "paper" yields PAPER.
        String source = (Bukkit.getName() + " " + Bukkit.getVersion()).toLowerCase(Locale.ROOT);
        if (source.contains("folia")) {
            return ServerBrand.FOLIA;
        }
        if (source.contains("purpur")) {
            return ServerBrand.PURPUR;
        }
        if (source.contains("paper")) {
            return ServerBrand.PAPER;
        }
        if (source.contains("spigot")) {
            return ServerBrand.SPIGOT;
        }
        if (source.contains("bukkit") || source.contains("craftbukkit")) {
            return ServerBrand.BUKKIT;
        }
        return ServerBrand.UNKNOWN_FORK;
    }

    /**
     * Catching Throwable also turns class-loading and initialization errors into false, so a
     * broken driver jar disables SQLite instead of failing detection.
     */
    private boolean canUseSQLiteDriver() {
        try {
            Class.forName("org.sqlite.JDBC");
            DriverManager.getDrivers();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
