package com.zallara.veilmine.compat;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * ProtocolLib support is optional. This class never imports ProtocolLib API
 * types, so VeilMine keeps loading on servers where ProtocolLib is absent or
 * incompatible.
 */
public final class PacketProviderAdapter {

    private PacketProviderAdapter() {
    }

    public static Status detect() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ProtocolLib");
        if (plugin == null) {
            return new Status(false, "missing", "ProtocolLib is not installed");
        }
        String version = plugin.getDescription() == null
                ? "unknown"
                : plugin.getDescription().getVersion();
        // Passing false loads the class without running ProtocolLib's static initializers.
        // Throwable is caught because an absent or mismatched jar raises errors such as
        // NoClassDefFoundError.
        try {
            Class.forName("com.comphenix.protocol.ProtocolLibrary", false,
                    PacketProviderAdapter.class.getClassLoader());
            return new Status(true, version, "ProtocolLib " + version);
        } catch (Throwable throwable) {
            return new Status(false, version,
                    "ProtocolLib class unavailable: " + throwable.getClass().getSimpleName());
        }
    }

    public record Status(boolean available, String version, String detail) {
    }
}
