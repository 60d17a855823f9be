/*
 * Holds the anti-xray settings for one world, built from the plugin config. forWorld applies
 * overrides from antixray.worlds.<name> only to enabled, mode, min-y and max-y; every other field
 * comes from global keys with built-in defaults. Hidden blocks are chosen by the world's
 * environment, with a fixed fallback set. usesChunkVeil and usesProximity turn enabled and mode
 * into the two masking paths that the chunk reader and the reveal manager check; HYBRID_SMART
 * turns on both.
 */
package com.zallara.veilmine.antixray;

import com.zallara.veilmine.ConfigManager;
import com.zallara.veilmine.util.MaterialUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

public record ObfuscationProfile(
        boolean enabled,
        ObfuscationMode mode,
        int minY,
        int maxY,
        RevealGeometry geometry,
        int proximityDistance,
        boolean useBlockBelow,
        boolean frustumEnabled,
        double frustumMinDistance,
        double frustumFov,
        boolean rayTraceEnabled,
        int maxUpdatesPerTick,
        int maxTrackedBlocks,
        Set<Material> hiddenBlocks,
        Set<Material> proximityBlocks,
        ReplacementPalette palette
) {
    public static ObfuscationProfile forWorld(ConfigManager configs, World world) {
        String worldName = world.getName();
        ConfigurationSection worldSection = configs.config().getConfigurationSection("antixray.worlds." + worldName);
        // Enabled only when the global flag and, if a world section exists, the world's flag are
        // both true; each defaults to true.
        boolean enabled = configs.config().getBoolean("antixray.enabled", true)
                && (worldSection == null || worldSection.getBoolean("enabled", true));
        // The world's mode key wins, then the global default-mode, then HYBRID_SMART; text that
        // fails to parse also becomes HYBRID_SMART.
        ObfuscationMode mode = ObfuscationMode.parse(worldSection == null
                ? configs.config().getString("antixray.default-mode", "HYBRID_SMART")
                : worldSection.getString("mode", configs.config().getString("antixray.default-mode", "HYBRID_SMART")));
        // Without a world section, or without the keys, the range is the full world height.
        int minY = worldSection == null ? world.getMinHeight() : worldSection.getInt("min-y", world.getMinHeight());
        int maxY = worldSection == null ? world.getMaxHeight() - 1 : worldSection.getInt("max-y", world.getMaxHeight() - 1);
        RevealGeometry geometry = RevealGeometry.parse(configs.config().getString("antixray.reveal-geometry", "MANHATTAN"));
        Set<Material> hidden = hiddenForEnvironment(configs, world);
        // Proximity materials come from one global list, not from a per-environment list.
        Set<Material> proximity = MaterialUtil.parseMaterials(configs.config().getStringList("proximity.hidden-blocks"));
        ReplacementPalette palette = ReplacementPalette.fromConfig(configs.config().getConfigurationSection("obfuscation.palettes"));

        // minY and maxY are clamped to the world bounds: max-y 400 in a 320-high world becomes
        // 319. A minY above maxY is kept as is, so the chunk scan loop then runs zero times.
        return new ObfuscationProfile(
                enabled,
                mode,
                Math.max(world.getMinHeight(), minY),
                Math.min(world.getMaxHeight() - 1, maxY),
                geometry,
                configs.config().getInt("proximity.distance", 20),
                configs.config().getBoolean("proximity.use-block-below", true),
                configs.config().getBoolean("proximity.frustum.enabled", true),
                configs.config().getDouble("proximity.frustum.min-distance", 3.0D),
                configs.config().getDouble("proximity.frustum.fov", 85.0D),
                configs.config().getBoolean("proximity.raytrace.enabled", false),
                configs.config().getInt("performance.max-block-updates-per-player-per-tick", 64),
                configs.config().getInt("performance.max-proximity-blocks-per-player", 20000),
                hidden,
                proximity,
                palette
        );
    }

    /**
     * Environment maps to nether, end or overworld. When the configured list parses to an empty
     * set, four fixed ore materials are used instead.
     */
    private static Set<Material> hiddenForEnvironment(ConfigManager configs, World world) {
        String key = world.getEnvironment() == World.Environment.NETHER ? "nether" : world.getEnvironment() == World.Environment.THE_END ? "end" : "overworld";
        List<String> configured = configs.config().getStringList("obfuscation.hidden-blocks." + key.toLowerCase(Locale.ROOT));
        Set<Material> parsed = MaterialUtil.parseMaterials(configured);
        if (!parsed.isEmpty()) {
            return parsed;
        }
        Set<Material> fallback = EnumSet.noneOf(Material.class);
        fallback.add(Material.DIAMOND_ORE);
        fallback.add(Material.DEEPSLATE_DIAMOND_ORE);
        fallback.add(Material.EMERALD_ORE);
        fallback.add(Material.ANCIENT_DEBRIS);
        return fallback;
    }

    /**
     * Every mode except PROXIMITY and DISABLED masks enclosed hidden blocks while the chunk is
     * scanned.
     */
    public boolean usesChunkVeil() {
        return enabled && (mode == ObfuscationMode.SOLID_COVER
                || mode == ObfuscationMode.RANDOM_NOISE
                || mode == ObfuscationMode.LAYER
                || mode == ObfuscationMode.HYBRID_SMART);
    }

    /**
     * Only PROXIMITY and HYBRID_SMART track candidates for distance-based reveal.
     */
    public boolean usesProximity() {
        return enabled && (mode == ObfuscationMode.PROXIMITY || mode == ObfuscationMode.HYBRID_SMART);
    }
}
