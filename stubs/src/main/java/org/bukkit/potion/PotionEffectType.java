/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit.potion;

import java.util.Map;

public abstract class PotionEffectType {
    public static final PotionEffectType HASTE = new PotionEffectType() { };
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType() { };
    public static final PotionEffectType LEVITATION = new PotionEffectType() { };

    /** Only the modern names are known here; older names such as FAST_DIGGING give null. */
    public static PotionEffectType getByName(String name) {
        return Map.of("HASTE", HASTE, "MINING_FATIGUE", MINING_FATIGUE, "LEVITATION", LEVITATION).get(name);
    }
}
