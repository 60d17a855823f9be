/*
 * Holds checks by config key in registration order. Registering the same key again replaces the
 * check but keeps its first position. checks() returns a fresh list, and enabledCount counts the
 * checks whose enabled flag is true.
 */
package com.zallara.veilmine.anticheat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CheckRegistry {
    private final Map<String, Check> checks = new LinkedHashMap<>();

    public void register(Check check) {
        checks.put(check.configKey(), check);
    }

    public Optional<Check> find(String key) {
        return Optional.ofNullable(checks.get(key));
    }

    public Collection<Check> checks() {
        return new ArrayList<>(checks.values());
    }

    public int enabledCount(AntiCheatManager manager) {
        int count = 0;
        for (Check check : checks.values()) {
            if (check.enabled(manager.plugin().configs())) count++;
        }
        return count;
    }
}
