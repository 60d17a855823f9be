/*
 * Turns configured material names into Bukkit Material values and classifies materials. match uses
 * the resolver installed by configure and, when none is set, falls back to Bukkit's matchMaterial
 * on the trimmed, upper-cased name. parseMaterials collects the resolved names into an EnumSet and
 * skips any that do not resolve. The two predicates classify by name substring and by a fixed
 * switch.
 */
package com.zallara.veilmine.util;

import com.zallara.veilmine.compat.MaterialResolver;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;

public final class MaterialUtil {
    /**
     * Volatile so a resolver installed by configure on one thread is seen by lookups on others.
     */
    private static volatile MaterialResolver resolver;

    private MaterialUtil() {
    }

    public static void configure(MaterialResolver materialResolver) {
        resolver = materialResolver;
    }

    public static Material match(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // Read once into a local so a concurrent configure cannot change it between the null check
        // and the call.
        MaterialResolver active = resolver;
        if (active != null) {
            return active.resolve(name);
        }
        return Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
    }

    public static Set<Material> parseMaterials(Collection<String> names) {
        Set<Material> result = EnumSet.noneOf(Material.class);
        if (names == null) {
            return result;
        }
        for (String name : names) {
            Material material = match(name);
            if (material != null) {
                result.add(material);
            }
        }
        return result;
    }

    public static boolean isValuableOre(Material material) {
        if (material == null) {
            return false;
        }
        String name = material.name();
        // Substring matching also covers variants such as DEEPSLATE_DIAMOND_ORE and
        // NETHER_GOLD_ORE.
        return name.contains("DIAMOND_ORE")
                || name.contains("EMERALD_ORE")
                || name.contains("ANCIENT_DEBRIS")
                || name.contains("GOLD_ORE")
                || name.contains("LAPIS_ORE")
                || name.contains("REDSTONE_ORE");
    }

    public static boolean isNaturalFiller(Material material) {
        if (material == null) {
            return false;
        }
        // The earlier null check matters here, because switching on a null enum throws
        // NullPointerException.
        return switch (material) {
            case STONE,
                    DEEPSLATE,
                    TUFF,
                    ANDESITE,
                    GRANITE,
                    DIORITE,
                    NETHERRACK,
                    BASALT,
                    BLACKSTONE,
                    END_STONE -> true;
            default -> false;
        };
    }
}
