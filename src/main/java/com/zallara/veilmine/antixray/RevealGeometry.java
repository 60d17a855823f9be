/*
 * Defines three distance shapes for the reveal area around a player, and parses the shape name
 * from text. parse falls back to MANHATTAN, and within tests an offset against a radius under the
 * chosen shape.
 */
package com.zallara.veilmine.antixray;

import java.util.Locale;

public enum RevealGeometry {
    MANHATTAN,
    CUBE,
    SPHERE;

    public static RevealGeometry parse(String value) {
        if (value == null) {
            return MANHATTAN;
        }
        try {
            // Trims and upper-cases with Locale.ROOT and maps '-' to '_', so " cube " and "Sphere"
            // both parse. A null or unknown name gives MANHATTAN.
            return RevealGeometry.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException ignored) {
            return MANHATTAN;
        }
    }

    /**
     * Example with radius 3 and offset (2, 2, 0): MANHATTAN gives 4 > 3 (outside), CUBE gives 2
     * (inside), SPHERE gives 8 ≤ 9 (inside).
     */
    public boolean within(double dx, double dy, double dz, double radius) {
        return switch (this) {
            case MANHATTAN -> Math.abs(dx) + Math.abs(dy) + Math.abs(dz) <= radius;
            case CUBE -> Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz)) <= radius;
            case SPHERE -> dx * dx + dy * dy + dz * dz <= radius * radius;
        };
    }
}
