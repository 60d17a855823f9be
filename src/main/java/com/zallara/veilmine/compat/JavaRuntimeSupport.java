/*
 * Reads the java.version property once and turns it into a major number, which the 17 and 21
 * thresholds compare against.
 */
package com.zallara.veilmine.compat;

public final class JavaRuntimeSupport {

    private final int major;
    private final String raw;

    public JavaRuntimeSupport() {
        this.raw = System.getProperty("java.version", "unknown");
        this.major = parseMajor(raw);
    }

    public int major() {
        return major;
    }

    public String raw() {
        return raw;
    }

    public boolean supported() {
        return major >= 17;
    }

    public boolean hasModernOptimizations() {
        return major >= 21;
    }

    /**
     * Drops a leading "1." and then keeps the leading digits: "1.8.0" gives 8, "17.0.2" gives 17
     * and "21-ea" gives 21. Blank, non-numeric or int-overflowing text gives 0, which counts as
     * unsupported.
     */
    static int parseMajor(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        String normalized = value.trim();
        if (normalized.startsWith("1.")) {
            normalized = normalized.substring(2);
        }
        int end = 0;
        while (end < normalized.length() && Character.isDigit(normalized.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(normalized.substring(0, end));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
