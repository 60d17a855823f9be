package com.zallara.veilmine.antixray;

import java.util.Locale;

public enum ObfuscationMode {
    DISABLED,
    SOLID_COVER,
    RANDOM_NOISE,
    LAYER,
    PROXIMITY,
    HYBRID_SMART;

    /**
     * Null and unrecognised text both give HYBRID_SMART; for example, " proximity-veil "
     * normalizes to PROXIMITY_VEIL and parses as PROXIMITY.
     */
    public static ObfuscationMode parse(String raw) {
        if (raw == null) {
            return HYBRID_SMART;
        }
        String normalized = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (normalized) {
            case "MODE_0", "0", "DISABLED", "OFF", "FALSE" -> DISABLED;
            case "MODE_1", "1", "SOLID", "SOLID_COVER" -> SOLID_COVER;
            case "MODE_2", "2", "RANDOM", "RANDOM_NOISE" -> RANDOM_NOISE;
            case "MODE_3", "3", "LAYER", "LAYER_VEIL" -> LAYER;
            case "MODE_4", "4", "PROXIMITY", "PROXIMITY_VEIL" -> PROXIMITY;
            case "MODE_5", "5", "HYBRID_SMART", "HYBRID" -> HYBRID_SMART;
            default -> HYBRID_SMART;
        };
    }
}
