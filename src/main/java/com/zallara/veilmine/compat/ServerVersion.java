package com.zallara.veilmine.compat;

public record ServerVersion(int major, int minor, int patch, String normalized, boolean known) {
    public static final ServerVersion UNKNOWN = new ServerVersion(0, 0, 0, "unknown", false);

    /**
     * True from 1.17 on, and for year-style versions such as 26.1.2 (major above 1).
     */
    public boolean isModernMinecraftLike() {
        return known && (major > 1 || major == 1 && minor >= 17);
    }
}
