/*
 * Builds the JSON profile of a player looked up by name. It resolves the name to an identity
 * through storage, then fetches violations and mining records, 50 of each requested, and renders
 * them as arrays. Every storage call blocks with join and turns a failure into an empty result, so
 * a failed lookup answers the same as an unknown player.
 */
package com.zallara.veilmine.web;

import com.zallara.veilmine.VeilMinePlugin;
import com.zallara.veilmine.storage.StorageManager;
import com.zallara.veilmine.util.JsonUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public final class PlayerController {
    private final VeilMinePlugin plugin;

    public PlayerController(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    public String player(String name) {
        Optional<StorageManager.PlayerIdentity> identity = plugin.storage().findPlayer(name)
                .exceptionally(throwable -> Optional.empty())
                .join();
        if (identity.isEmpty()) {
            // This hand-written body keeps the same array keys as a found player, so a client can
            // read both shapes alike.
            return "{\"error\":\"unknown player\",\"violations\":[],\"mining\":[]}";
        }
        StorageManager.PlayerIdentity player = identity.get();
        List<StorageManager.ViolationSummary> violations = plugin.storage().recentViolations(player.uuid(), 50)
                .exceptionally(throwable -> List.of())
                .join();
        List<StorageManager.MiningSummary> mining = plugin.storage().recentMining(player.uuid(), 50)
                .exceptionally(throwable -> List.of())
                .join();
        String violationJson = violations.stream()
                .map(v -> JsonUtil.object(Map.of("check", v.checkName(), "vl", String.format("%.1f", v.vl()), "world", v.world(), "x", v.x(), "y", v.y(), "z", v.z(), "createdAt", v.createdAt())))
                .collect(Collectors.joining(",", "[", "]"));
        String miningJson = mining.stream()
                .map(m -> JsonUtil.object(Map.of("block", m.blockType(), "world", m.world(), "x", m.x(), "y", m.y(), "z", m.z(), "tool", m.toolType(), "createdAt", m.createdAt())))
                .collect(Collectors.joining(",", "[", "]"));
        // String.replace rewrites every "}" in the identity object, and this is how the two arrays
        // are spliced in after the uuid, name and edition fields.
        return JsonUtil.object(Map.of("uuid", player.uuid().toString(), "name", player.name(), "edition", player.editionType()))
                .replace("}", ",\"violations\":" + violationJson + ",\"mining\":" + miningJson + "}");
    }
}
