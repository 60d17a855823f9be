/*
 * Picks the block material that stands in for a hidden block, by world dimension and height.
 * Entries come from a config section or from built-in defaults, and they are sorted by their lower
 * height bound when the palette is built. select finds the first entry whose dimension and height
 * range fit, then makes a weighted pick from that entry's materials. The pick is seeded, so the
 * same seed always gives the same material. When no entry fits at all, a fixed per-dimension
 * material is returned.
 */
package com.zallara.veilmine.antixray;

import com.zallara.veilmine.util.MaterialUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

public final class ReplacementPalette {
    /**
     * Sorted by minY and unmodifiable (Stream.toList), so entries() can hand it out without
     * callers changing the order select relies on.
     */
    private final List<Entry> entries;

    public ReplacementPalette(List<Entry> entries) {
        // Stream sorting of an ordered list is stable, so entries with equal minY keep their input
        // order.
        this.entries = entries.stream().sorted(Comparator.comparingInt(Entry::minY)).toList();
    }

    public Material select(World world, int y, long seed) {
        Entry best = null;
        // Ranges may overlap, and the first match wins. In the defaults, y = 4 in the overworld
        // fits both -64..8 and 0..320, but the -64 entry sorts first, so deepslate is used.
        for (Entry entry : entries) {
            if (entry.matches(world, y)) {
                best = entry;
                break;
            }
        }
        // With no match, the lowest-minY entry of the world's dimension is used. defaultMaterial is
        // reached only when that dimension has no entries.
        if (best == null) {
            // A null world is treated as the overworld, the same rule Entry.matches uses.
            String env = world == null ? "NORMAL" : world.getEnvironment().name();
            best = entries.stream().filter(entry -> entry.dimension().equals(env)).findFirst().orElse(null);
        }
        return best == null ? defaultMaterial(world, y) : best.select(seed);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public List<Entry> entries() {
        return entries;
    }

    public static ReplacementPalette fromConfig(ConfigurationSection palettes) {
        List<Entry> entries = new ArrayList<>();
        if (palettes == null) {
            // A missing section yields the built-in palette, not an empty one, so isEmpty stays
            // false here.
            return defaults();
        }
        // Each child key names one palette, and only its "blocks", "min-y" and "max-y" values are
        // read.
        for (String key : palettes.getKeys(false)) {
            ConfigurationSection section = palettes.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            ConfigurationSection blocks = section.getConfigurationSection("blocks");
            if (blocks == null) {
                continue;
            }
            Map<Material, Integer> weights = new LinkedHashMap<>();
            for (String blockName : blocks.getKeys(false)) {
                Material material = MaterialUtil.match(blockName);
                // A block with no integer value counts as weight 1. Unknown names, non-block
                // materials and weights of zero or below are skipped.
                int weight = blocks.getInt(blockName, 1);
                if (material != null && weight > 0 && material.isBlock()) {
                    weights.put(material, weight);
                }
            }
            // The dimension comes from the key text alone, checked for "nether" before "end". A
            // key holding both words becomes NETHER, and any other key becomes NORMAL.
            String dimension = key.toLowerCase().contains("nether") ? "NETHER" : key.toLowerCase().contains("end") ? "THE_END" : "NORMAL";
            // An entry is added even if every block was rejected. Its empty weights make
            // Entry.select return STONE.
            entries.add(new Entry(section.getInt("min-y", -64), section.getInt("max-y", 320), dimension, weights));
        }
        // Falls back to defaults only when no section produced an entry.
        return entries.isEmpty() ? defaults() : new ReplacementPalette(entries);
    }

    public static ReplacementPalette defaults() {
        List<Entry> entries = new ArrayList<>();
        // Map.of has no fixed iteration order, so the cumulative buckets in Entry.select may come
        // in any order, but each material still wins weight/total of the time.
        entries.add(new Entry(-64, 8, "NORMAL", Map.of(Material.DEEPSLATE, 20, Material.TUFF, 4)));
        entries.add(new Entry(0, 320, "NORMAL", Map.of(Material.STONE, 20, Material.ANDESITE, 3, Material.GRANITE, 3, Material.DIORITE, 3)));
        entries.add(new Entry(0, 128, "NETHER", Map.of(Material.NETHERRACK, 20, Material.BASALT, 3, Material.BLACKSTONE, 3)));
        entries.add(new Entry(-64, 320, "THE_END", Map.of(Material.END_STONE, 20)));
        return new ReplacementPalette(entries);
    }

    /**
     * Used only when the world's dimension has no entries at all. A null world gets the overworld
     * rule.
     */
    private static Material defaultMaterial(World world, int y) {
        if (world == null) {
            return y < 0 ? Material.DEEPSLATE : Material.STONE;
        }
        return switch (world.getEnvironment()) {
            case NETHER -> y < 32 ? Material.BLACKSTONE : Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> y < 0 ? Material.DEEPSLATE : Material.STONE;
        };
    }

    /**
     * A height band (minY and maxY inclusive), a dimension name compared with World.Environment
     * names, and material weights.
     */
    public record Entry(int minY, int maxY, String dimension, Map<Material, Integer> weights) {
        public boolean matches(World world, int y) {
            String env = world == null ? "NORMAL" : world.getEnvironment().name();
            return y >= minY && y <= maxY && dimension.equals(env);
        }

        public Material select(long seed) {
            // Example: DEEPSLATE 20 and TUFF 4 give a total of 24. Iterated in that order, targets
            // 0–19 pick deepslate and 20–23 pick tuff.
            int total = weights.values().stream().mapToInt(Integer::intValue).sum();
            if (total <= 0) {
                return Material.STONE;
            }
            // A fresh Random per call makes the result depend on the seed alone, not on earlier
            // calls.
            Random random = new Random(seed);
            int target = random.nextInt(total);
            int current = 0;
            for (Map.Entry<Material, Integer> entry : weights.entrySet()) {
                current += entry.getValue();
                if (target < current) {
                    return entry.getKey();
                }
            }
            // Only reachable if the loop ends without returning, since a positive total always
            // puts the target inside some bucket.
            return weights.keySet().iterator().next();
        }
    }
}
