/*
 * Estimates the shortest time a survival player could plausibly take to break a block, so that an
 * earlier break can be flagged. expectedBreakMillis takes a hardness from hardness() and a base
 * speed from toolSpeed(), which uses tier() when the tool suits the block. It then adds
 * Efficiency, scales by Haste and Mining Fatigue, and converts to milliseconds divided by the
 * caller's leniency. The three enchantment and potion types are looked up once when the class
 * loads. If a type is null, its adjustment is skipped.
 */
package com.zallara.veilmine.anticheat;

import com.zallara.veilmine.util.MaterialUtil;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Conservative, version-tolerant block hardness based on material name and tool speed approximation.
 */
public final class BlockHardnessEstimator {
    /**
     * Each field gets the first of its two names that the running server knows, or null if it
     * knows neither; every use checks for null first.
     */
    private static final Enchantment EFFICIENCY = resolveEnchantment("DIG_SPEED", "EFFICIENCY");
    private static final PotionEffectType HASTE = resolvePotion("FAST_DIGGING", "HASTE");
    private static final PotionEffectType MINING_FATIGUE = resolvePotion("SLOW_DIGGING", "MINING_FATIGUE");

    /**
     * Returns the shortest plausible break time in milliseconds, or 0 when nothing should be
     * timed. Example: stone (1.5) with an iron pickaxe (6.0) takes 1.5 * 1.5 / 6 = 0.375 s, which
     * is 278 ms at a leniency of 1.35, which divides it.
     */
    public long expectedBreakMillis(Player player, Block block, double leniencyMultiplier) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return 0L;
        }
        double hardness = hardness(block.getType());
        // Non-solid blocks outside the switch get hardness 0. Returning 0 keeps FastBreakCheck's
        // "expected > 100" test from ever firing for them.
        if (hardness <= 0.0) {
            return 0L;
        }
        double speed = toolSpeed(player.getInventory().getItemInMainHand(), block.getType());
        ItemStack tool = player.getInventory().getItemInMainHand();
        int efficiency = tool == null || EFFICIENCY == null ? 0 : tool.getEnchantmentLevel(EFFICIENCY);
        if (efficiency > 0) {
            // The Efficiency bonus is added whether or not the tool suits the block. Example:
            // Efficiency III adds 3*3+1 = 10, so an iron pickaxe on stone goes from 6 to 16. That
            // gives 1.5*1.5/16 = 140.6 ms, or 104 ms at leniency 1.35.
            speed += efficiency * efficiency + 1.0;
        }
        if (HASTE != null && player.hasPotionEffect(HASTE)) {
            int amplifier = player.getPotionEffect(HASTE).getAmplifier() + 1;
            speed *= 1.0 + amplifier * 0.20;
        }
        if (MINING_FATIGUE != null && player.hasPotionEffect(MINING_FATIGUE)) {
            int amplifier = player.getPotionEffect(MINING_FATIGUE).getAmplifier() + 1;
            speed *= Math.pow(0.3, amplifier);
        }
        // The 0.25 floor caps the time at hardness*6 seconds. Obsidian under heavy fatigue gives
        // 50*1.5/0.25 = 300 s.
        double seconds = (hardness * 1.5) / Math.max(0.25, speed);
        // Leniency shortens the expected time, and 50 ms is the lowest value returned for anything
        // that is timed.
        return (long) Math.max(50.0, seconds * 1000.0 / leniencyMultiplier);
    }

    /**
     * Ore names are checked before the switch, so every *_ORE material gets 3.0, or 4.5 if its
     * name contains DEEPSLATE. Ancient debris also gets 4.5. Other solids not listed get 1.0.
     */
    private double hardness(Material material) {
        String name = material.name();
        if (name.endsWith("_ORE") || name.equals("ANCIENT_DEBRIS")) {
            return name.contains("DEEPSLATE") || name.equals("ANCIENT_DEBRIS") ? 4.5 : 3.0;
        }
        return switch (material) {
            case STONE, ANDESITE, DIORITE, GRANITE -> 1.5;
            case DEEPSLATE -> 3.0;
            case TUFF -> 1.5;
            case OBSIDIAN -> 50.0;
            case DIRT, GRASS_BLOCK, SAND, GRAVEL -> 0.5;
            case NETHERRACK -> 0.4;
            default -> material.isSolid() ? 1.0 : 0.0;
        };
    }

    /**
     * Uses substring matches on the material name, so any block whose name contains STONE or ORE
     * counts as pickaxe-mined, as do the natural filler blocks.
     */
    private double toolSpeed(ItemStack tool, Material block) {
        if (tool == null || tool.getType() == Material.AIR) {
            return 1.0;
        }
        String toolName = tool.getType().name();
        String blockName = block.name();
        if (MaterialUtil.isNaturalFiller(block) || blockName.contains("STONE") || blockName.contains("ORE") || blockName.equals("ANCIENT_DEBRIS") || blockName.equals("OBSIDIAN")) {
            if (toolName.endsWith("_PICKAXE")) {
                return tier(toolName);
            }
            // A block that needs a pickaxe but is mined with any other tool gets 0.3, slower than
            // a bare hand's 1.0. Obsidian broken by hand then takes 50*1.5/0.3 = 250 s.
            return 0.3;
        }
        // For dirt, sand and gravel mined without a shovel there is no penalty: the code drops
        // through and returns 1.0.
        if (blockName.contains("DIRT") || blockName.contains("SAND") || blockName.contains("GRAVEL")) {
            if (toolName.endsWith("_SHOVEL")) {
                return tier(toolName);
            }
        }
        if (blockName.contains("LOG") && toolName.endsWith("_AXE")) {
            return tier(toolName);
        }
        return 1.0;
    }

    /**
     * Tools are matched by name prefix. Golden tools rank fastest at 12, wooden at 2, and an
     * unknown prefix at 1.
     */
    private double tier(String toolName) {
        if (toolName.startsWith("NETHERITE")) return 9.0;
        if (toolName.startsWith("DIAMOND")) return 8.0;
        if (toolName.startsWith("IRON")) return 6.0;
        if (toolName.startsWith("STONE")) return 4.0;
        if (toolName.startsWith("WOODEN") || toolName.startsWith("GOLDEN")) return toolName.startsWith("GOLDEN") ? 12.0 : 2.0;
        return 1.0;
    }

    /**
     * Returns the first name the registry resolves, in the order given, or null if none resolves.
     */
    private static Enchantment resolveEnchantment(String... names) {
        for (String name : names) {
            Enchantment enchantment = Enchantment.getByName(name);
            if (enchantment != null) return enchantment;
        }
        return null;
    }

    private static PotionEffectType resolvePotion(String... names) {
        for (String name : names) {
            PotionEffectType type = PotionEffectType.getByName(name);
            if (type != null) return type;
        }
        return null;
    }
}
