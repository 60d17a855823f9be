/*
 * Serves the alerts listing as JSON. It calls recentViolations(100) on storage, blocks until the
 * result arrives, and renders each entry as an object inside an "alerts" array.
 */
package com.zallara.veilmine.web;

import com.zallara.veilmine.VeilMinePlugin;
import com.zallara.veilmine.storage.StorageManager;
import com.zallara.veilmine.util.JsonUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class AlertsController {
    private final VeilMinePlugin plugin;

    public AlertsController(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    public String alerts() {
        // exceptionally turns any storage failure into an empty list, so the endpoint then answers
        // {"alerts":[]} instead of throwing; join blocks the calling web thread.
        List<StorageManager.NamedViolationSummary> violations = plugin.storage().recentViolations(100)
                .exceptionally(throwable -> List.of())
                .join();
        String body = violations.stream()
                .map(v -> JsonUtil.object(Map.of(
                        "id", v.id(),
                        "uuid", v.uuid().toString(),
                        "name", v.name(),
                        "check", v.checkName(),
                        "vl", String.format("%.1f", v.vl()),
                        "world", v.world(),
                        "x", v.x(),
                        "y", v.y(),
                        "z", v.z(),
                        "createdAt", v.createdAt()
                )))
                .collect(Collectors.joining(",", "[", "]"));
        return "{\"alerts\":" + body + "}";
    }
}
