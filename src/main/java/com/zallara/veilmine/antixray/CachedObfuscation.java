/*
 * Holds the masked blocks for one chunk with the creation time in epoch millis.
 */
package com.zallara.veilmine.antixray;

import java.util.List;

public record CachedObfuscation(List<BlockMaskRule.MaskedBlock> blocks, long createdAtMillis) {
}
