/*
 * Turns configured block names into Material values and records each distinct name that fails, in
 * first-seen order, for later reporting. The record uses a concurrent set plus a synchronized
 * list, so resolving from several threads adds each bad name once. clearInvalidMaterials() resets
 * both.
 */
package com.zallara.veilmine.compat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

public final class MaterialResolver {

    private final Set<String> warnedInvalid = ConcurrentHashMap.newKeySet();
    private final List<String> invalidMaterials = Collections.synchronizedList(new ArrayList<>());

    public Material resolve(String name) {
        if (name == null || name.trim().isEmpty()) {
            rememberInvalid(name);
            return null;
        }
        // Upper-casing before stripping turns " minecraft:stone " into "STONE"; replace removes
        // every occurrence of the prefix, not only a leading one.
        String normalized = name.trim().toUpperCase(Locale.ROOT)
                .replace("MINECRAFT:", "");
        Material material = Material.matchMaterial(normalized);
        if (material == null) {
            // The raw input is recorded, not the normalized form.
            rememberInvalid(name);
            return null;
        }
        return material;
    }

    public Set<Material> resolveAll(Collection<String> names) {
        // Duplicates collapse in the EnumSet, and unresolvable names are skipped after being
        // recorded.
        Set<Material> result = EnumSet.noneOf(Material.class);
        if (names == null) {
            return result;
        }
        for (String name : names) {
            Material material = resolve(name);
            if (material != null) {
                result.add(material);
            }
        }
        return result;
    }

    public List<String> invalidMaterials() {
        synchronized (invalidMaterials) {
            return new ArrayList<>(invalidMaterials);
        }
    }

    public void clearInvalidMaterials() {
        warnedInvalid.clear();
        synchronized (invalidMaterials) {
            invalidMaterials.clear();
        }
    }

    private void rememberInvalid(String name) {
        // Null is stored as "<blank>", while empty or whitespace strings are stored as given, so
        // "" and "  " count as two entries.
        String value = name == null ? "<blank>" : name;
        if (warnedInvalid.add(value)) {
            synchronized (invalidMaterials) {
                invalidMaterials.add(value);
            }
        }
    }

    public static Set<String> names(Collection<Material> materials) {
        Set<String> names = new LinkedHashSet<>();
        if (materials == null) {
            return names;
        }
        for (Material material : materials) {
            names.add(material.name());
        }
        return names;
    }
}
