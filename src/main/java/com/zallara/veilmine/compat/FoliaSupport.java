package com.zallara.veilmine.compat;

public final class FoliaSupport {

    private FoliaSupport() {
    }

    public static boolean isAvailable() {
        return PaperApiAdapter.hasClass("io.papermc.paper.threadedregions.RegionizedServer");
    }
}
