/*
 * Keeps time-limited exemptions per player UUID in a concurrent map. An expired entry is removed
 * only when isExempt meets it or clear is called.
 */
package com.zallara.veilmine.anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class ExemptionManager {
    private final Map<UUID, Exemption> exemptions = new ConcurrentHashMap<>();

    public void exempt(Player player, long seconds, String reason, String actor) {
        // A null player or a duration of zero or less is ignored. A new exemption replaces any
        // earlier one, even a longer one.
        if (player == null || seconds <= 0) return;
        long until = System.currentTimeMillis() + seconds * 1000L;
        exemptions.put(player.getUniqueId(), new Exemption(until, reason == null ? "unspecified" : reason, actor == null ? "system" : actor));
    }

    public boolean isExempt(Player player) {
        // A null player counts as exempt.
        if (player == null) return true;
        Exemption exemption = exemptions.get(player.getUniqueId());
        if (exemption == null) return false;
        // An exemption still holds at exactly untilMillis and lapses only after it. reason() does
        // not check expiry, so it can return the reason of a lapsed entry that is still stored.
        if (System.currentTimeMillis() > exemption.untilMillis()) {
            exemptions.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    public String reason(Player player) {
        Exemption exemption = player == null ? null : exemptions.get(player.getUniqueId());
        return exemption == null ? "" : exemption.reason();
    }

    public void clear(UUID uuid) { exemptions.remove(uuid); }

    public record Exemption(long untilMillis, String reason, String actor) {}
}
