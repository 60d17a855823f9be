/*
 * Counts calls per key in fixed windows. Each key owns a bucket holding a window start and a
 * count. allow increments the count and reports whether it is within the limit, while exhausted
 * only reads it. A window resets on the first allow after it has run longer than windowMillis.
 * Buckets are never removed, so trackedKeys grows with every distinct key.
 */
package com.zallara.veilmine.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RateLimiter {
    private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();
    private final long windowMillis;

    public RateLimiter(long windowMillis) {
        // Windows shorter than one second are raised to one second.
        this.windowMillis = Math.max(1000L, windowMillis);
    }

    public boolean allow(String key, int maxRequests) {
        long now = System.currentTimeMillis();
        Bucket bucket = buckets.computeIfAbsent(key == null ? "unknown" : key, ignored -> new Bucket(now));
        synchronized (bucket) {
            // With a 60000 ms window that starts at 0, a call at 60000 still belongs to it and a
            // call at 60001 starts a new one.
            if (now - bucket.windowStart > windowMillis) {
                bucket.windowStart = now;
                bucket.count = 0;
            }
            bucket.count++;
            // Denied calls still raise the count. A limit of 0 or less is treated as 1. With a
            // limit of 3, calls 1–3 return true and the 4th returns false.
            return bucket.count <= Math.max(1, maxRequests);
        }
    }

    /**
     * True while the current window already holds maxRequests calls, so the next call would fail.
     * Counts nothing itself.
     */
    public boolean exhausted(String key, int maxRequests) {
        Bucket bucket = buckets.get(key == null ? "unknown" : key);
        if (bucket == null) {
            return false;
        }
        synchronized (bucket) {
            // The <= here matches the > in allow, so an elapsed window reads as not exhausted even
            // before allow has reset it.
            return System.currentTimeMillis() - bucket.windowStart <= windowMillis && bucket.count >= Math.max(1, maxRequests);
        }
    }

    public int trackedKeys() {
        return buckets.size();
    }

    private static final class Bucket {
        private long windowStart;
        private int count;

        private Bucket(long windowStart) {
            this.windowStart = windowStart;
        }
    }
}
