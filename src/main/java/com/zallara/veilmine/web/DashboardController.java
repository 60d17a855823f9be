package com.zallara.veilmine.web;

import com.zallara.veilmine.VeilMinePlugin;
import com.zallara.veilmine.antixray.ObfuscationStats;
import com.zallara.veilmine.util.JsonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;

public final class DashboardController {
    private final VeilMinePlugin plugin;

    public DashboardController(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    public String overview() {
        ObfuscationStats stats = plugin.antiXray().stats();
        // A storage failure is reported as 0 alerts; join blocks until storage answers.
        int alertsToday = plugin.storage().alertsToday().exceptionally(throwable -> 0).join();
        // LinkedHashMap keeps insertion order, so the fields are handed to JsonUtil in the order
        // they are put.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("antixray", plugin.antiXray().isEnabled());
        values.put("checks", plugin.antiCheat().activeChecks().size());
        values.put("players", Bukkit.getOnlinePlayers().size());
        // Decimal values go out as strings formatted with the default locale, e.g. a TPS of 19.987
        // becomes "19.99".
        values.put("tps", String.format("%.2f", plugin.platform().currentTps()));
        values.put("cacheHitRate", String.format("%.1f", stats.hitRate()));
        values.put("alertsToday", alertsToday);
        values.put("chunks", stats.chunksObfuscated());
        values.put("avgMs", String.format("%.2f", stats.averageMs()));
        values.put("web", plugin.webPanel().statusLine());
        return JsonUtil.object(values);
    }
}
