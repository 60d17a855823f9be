/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit.enchantments;

public abstract class Enchantment {
    public static final Enchantment EFFICIENCY = new Enchantment() { };

    /** Only the modern name is known here; older names such as DIG_SPEED give null. */
    public static Enchantment getByName(String name) { return "EFFICIENCY".equals(name) ? EFFICIENCY : null; }
}
