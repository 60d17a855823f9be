package com.zallara.veilmine;

import java.util.concurrent.atomic.AtomicLong;

public final class MetricsManager {
    private final AtomicLong cacheHits = new AtomicLong();
    private final AtomicLong cacheMisses = new AtomicLong();
    private final AtomicLong chunksObfuscated = new AtomicLong();
    private final AtomicLong totalObfuscationNanos = new AtomicLong();
    private final AtomicLong maxObfuscationNanos = new AtomicLong();
    private final AtomicLong blocksObfuscated = new AtomicLong();
    private final AtomicLong proximityReveals = new AtomicLong();
    private final AtomicLong checksRun = new AtomicLong();
    private final AtomicLong alertsToday = new AtomicLong();

    public void cacheHit() { cacheHits.incrementAndGet(); }
    public void cacheMiss() { cacheMisses.incrementAndGet(); }
    public void recordObfuscation(long nanos, int blocks) {
        chunksObfuscated.incrementAndGet();
        totalObfuscationNanos.addAndGet(nanos);
        blocksObfuscated.addAndGet(blocks);
        // Holds the largest single duration seen so far; accumulateAndGet applies max atomically,
        // so concurrent recorders cannot lose a larger value.
        maxObfuscationNanos.accumulateAndGet(nanos, Math::max);
    }
    public void recordReveal(int count) { proximityReveals.addAndGet(count); }
    public void recordCheck() { checksRun.incrementAndGet(); }
    public void recordAlert() { alertsToday.incrementAndGet(); }

    public long cacheHits() { return cacheHits.get(); }
    public long cacheMisses() { return cacheMisses.get(); }
    public long chunksObfuscated() { return chunksObfuscated.get(); }
    public long blocksObfuscated() { return blocksObfuscated.get(); }
    public long proximityReveals() { return proximityReveals.get(); }
    public long checksRun() { return checksRun.get(); }
    public long alertsToday() { return alertsToday.get(); }

    public double cacheHitRate() {
        long hits = cacheHits.get(); long misses = cacheMisses.get(); long total = hits + misses;
        // Returns a percentage, not a fraction: 3 hits and 1 miss give 300.0 / 4 = 75.0. With no
        // lookups yet it returns 0.0 instead of dividing by zero.
        return total == 0 ? 0.0 : (hits * 100.0) / total;
    }
    public double averageObfuscationMs() {
        long chunks = chunksObfuscated.get();
        // Total nanoseconds are converted to milliseconds before dividing by the chunk count, so
        // 6,000,000 ns over 3 chunks gives 2.0 ms.
        return chunks == 0 ? 0.0 : (totalObfuscationNanos.get() / 1_000_000.0) / chunks;
    }
    public double maxObfuscationMs() { return maxObfuscationNanos.get() / 1_000_000.0; }
}
