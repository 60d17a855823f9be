/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final Map<Enchantment, Integer> enchantments = new HashMap<>();
    private Meta meta = new Meta(null, List.of());

    /**
     * No amount is kept, where Bukkit's ItemStack(Material) makes a stack of one.
     */
    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    public int getEnchantmentLevel(Enchantment enchantment) { return enchantments.getOrDefault(enchantment, 0); }
    public void addUnsafeEnchantment(Enchantment enchantment, int level) { enchantments.put(enchantment, level); }
    /** A copy: changes reach the item only through setItemMeta. */
    public ItemMeta getItemMeta() { return new Meta(meta.name, meta.lore); }
    /**
     * Always gives true; a null meta throws here, where Bukkit clears the meta.
     */
    public boolean setItemMeta(ItemMeta itemMeta) { meta = new Meta(itemMeta.getDisplayName(), itemMeta.getLore()); return true; }

    private static final class Meta implements ItemMeta {
        private String name;
        private List<String> lore;

        private Meta(String name, List<String> lore) { this.name = name; this.lore = lore == null ? List.of() : new ArrayList<>(lore); }

        @Override public String getDisplayName() { return name; }
        @Override public void setDisplayName(String name) { this.name = name; }
        @Override public List<String> getLore() { return new ArrayList<>(lore); }
        @Override public void setLore(List<String> lore) { this.lore = lore == null ? List.of() : new ArrayList<>(lore); }
    }
}
