package com.zallara.veilmine.antixray;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CacheManager {
    private final Clock clock;
    private int maxEntries;
    private long expireAfterAccessMs;
    private boolean enabled;
    /**
     * Access order true moves each read entry to the end, so removeEldestEntry drops the least
     * recently used one once size passes maxEntries.
     */
    private final Map<CacheKey, Entry> cache = new LinkedHashMap<CacheKey, CacheManager.Entry>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CacheKey, CacheManager.Entry> eldest) {
            return size() > maxEntries;
        }
    };

    public CacheManager(boolean enabled, int maxEntries, long expireAfterAccessMs) {
        this(Clock.systemUTC(), enabled, maxEntries, expireAfterAccessMs);
    }

    CacheManager(Clock clock, boolean enabled, int maxEntries, long expireAfterAccessMs) {
        this.clock = clock;
        configure(enabled, maxEntries, expireAfterAccessMs);
    }

    public synchronized void configure(boolean enabled, int maxEntries, long expireAfterAccessMs) {
        this.enabled = enabled;
        // At least one entry and at least 1000 ms of idle time are always allowed.
        this.maxEntries = Math.max(1, maxEntries);
        this.expireAfterAccessMs = Math.max(1000L, expireAfterAccessMs);
        evictExpired();
    }

    public synchronized Optional<CachedObfuscation> get(CacheKey key) {
        // While disabled, reads miss and writes are ignored, but entries stored earlier are kept.
        if (!enabled) {
            return Optional.empty();
        }
        Entry entry = cache.get(key);
        if (entry == null) {
            return Optional.empty();
        }
        long now = clock.millis();
        // With 60000 ms and lastAccess 1000, a read at 61000 still hits while one at 61001 removes
        // the entry.
        if (now - entry.lastAccess > expireAfterAccessMs) {
            cache.remove(key);
            return Optional.empty();
        }
        // A hit resets the idle timer, so expiry counts from the last read.
        entry.lastAccess = now;
        return Optional.of(entry.value);
    }

    public synchronized void put(CacheKey key, CachedObfuscation value) {
        if (!enabled) {
            return;
        }
        cache.put(key, new Entry(value, clock.millis()));
    }

    public synchronized void clear() {
        cache.clear();
    }

    public synchronized int size() {
        evictExpired();
        return cache.size();
    }

    public synchronized void invalidateWorld(String worldName) {
        cache.keySet().removeIf(key -> key.worldName().equals(worldName));
    }

    public synchronized void invalidateChunk(String worldName, int chunkX, int chunkZ) {
        // Matches keys within one chunk on both axes: invalidating chunk 10,-4 removes chunks 9 to
        // 11 by -5 to -3 of that world.
        cache.keySet().removeIf(key -> key.worldName().equals(worldName) && Math.abs(key.chunkX() - chunkX) <= 1 && Math.abs(key.chunkZ() - chunkZ) <= 1);
    }

    private void evictExpired() {
        long now = clock.millis();
        cache.entrySet().removeIf(entry -> now - entry.getValue().lastAccess > expireAfterAccessMs);
    }

    private static final class Entry {
        private final CachedObfuscation value;
        private long lastAccess;

        private Entry(CachedObfuscation value, long lastAccess) {
            this.value = value;
            this.lastAccess = lastAccess;
        }
    }
}
