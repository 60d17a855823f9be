/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit.potion;

public class PotionEffect {
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this.amplifier = amplifier; }

    public int getAmplifier() { return amplifier; }
}
