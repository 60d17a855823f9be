/*
 * Carries a snapshot of cache size and hit rate, chunk and block counters, timing figures and the
 * proximity reveal count.
 */
package com.zallara.veilmine.antixray;

public record ObfuscationStats(
        int cacheSize,
        double hitRate,
        long chunksObfuscated,
        long blocksObfuscated,
        double averageMs,
        double maxMs,
        long proximityReveals
) {
}
