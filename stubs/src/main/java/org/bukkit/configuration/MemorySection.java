/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dot-separated paths. */
public class MemorySection implements ConfigurationSection {
    /**
     * Paths always split on '.'; Bukkit's configurable path separator and default values are
     * absent.
     */
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) section.getKeys(true).forEach(child -> keys.add(key + "." + child));
        });
        return keys;
    }

    @Override public boolean isSet(String path) { return get(path) != null; }

    @Override
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof MemorySection child ? child.get(path.substring(dot + 1)) : null;
    }

    /** Nested maps become sections; a null value removes the path. */
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(map.get(head) instanceof MemorySection)) {
                if (value == null) return;
                map.put(head, new MemorySection());
            }
            ((MemorySection) map.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection section = new MemorySection();
            values.forEach((key, child) -> section.set(String.valueOf(key), child));
            map.put(path, section);
        } else {
            map.put(path, value);
        }
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof MemorySection ? def : value.toString();
    }

    @Override public int getInt(String path, int def) { return number(path, def).intValue(); }
    @Override public long getLong(String path, long def) { return number(path, def).longValue(); }
    @Override public double getDouble(String path, double def) { return number(path, def).doubleValue(); }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Any non-map item is kept through toString, such as a nested list; Bukkit keeps only
            // strings and primitive wrappers.
            for (Object item : list) if (item != null && !(item instanceof Map)) result.add(item.toString());
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof MemorySection section ? section : null;
    }

    /** The tree as plain nested maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return out;
    }

    /**
     * Numeric strings such as " 12 " are parsed here; Bukkit's getInt, getLong and getDouble give
     * the default for any non-number.
     */
    private Number number(String path, Number def) {
        Object value = get(path);
        if (value instanceof Number number) return number;
        try {
            return value instanceof String text ? Double.valueOf(text.trim()) : def;
        } catch (NumberFormatException ex) {
            return def;
        }
    }
}
