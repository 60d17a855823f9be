package com.zallara.veilmine.compat;

public final class PaperApiAdapter {

    private PaperApiAdapter() {
    }

    public static boolean looksLikePaperFamily() {
        return hasClass("io.papermc.paper.configuration.Configuration")
                || hasClass("com.destroystokyo.paper.PaperConfig");
    }

    /**
     * Loads without running static initializers; Throwable is caught because a missing or broken
     * class raises linkage errors.
     */
    static boolean hasClass(String name) {
        try {
            Class.forName(name, false, PaperApiAdapter.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
