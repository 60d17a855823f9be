/*
 * Adds up to four capped terms into a score capped at 150.
 */
package com.zallara.veilmine.anticheat;

public final class SuspicionScoreEngine {
    public double score(int valuableMined, int fillerMined, int directNaturalCount, long millisSinceJoinOrChunkLoad) {
        double score = 0;
        int total = Math.max(1, valuableMined + fillerMined);
        double ratio = valuableMined / (double) total;
        // For example, 5 valuable and 45 filler give a ratio of 0.1 and add 30.
        if (valuableMined >= 4 && ratio > 0.08) score += Math.min(45, ratio * 300);
        if (directNaturalCount >= 8) score += Math.min(30, directNaturalCount * 2.5);
        if (valuableMined > 0 && millisSinceJoinOrChunkLoad < 45_000) score += 15;
        if (valuableMined >= 12) score += Math.min(35, (valuableMined - 11) * 3.0);
        return Math.min(150, score);
    }
}
