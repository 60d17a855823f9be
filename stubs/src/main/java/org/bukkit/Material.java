/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * The materials the stand-in world, its console and VeilMine's default files use. Kind: S a solid
 * occluding block, T a solid block light passes, N a block that is not solid, I an item.
 */
public enum Material {
    AIR('N'),
    STONE('S'), GRANITE('S'), DIORITE('S'), ANDESITE('S'), DEEPSLATE('S'), TUFF('S'), BEDROCK('S'),
    DIRT('S'), GRASS_BLOCK('S'), SAND('S'), GRAVEL('S'), OBSIDIAN('S'), NETHERRACK('S'), BASALT('S'), BLACKSTONE('S'), END_STONE('S'),
    COAL_ORE('S'), DEEPSLATE_COAL_ORE('S'), IRON_ORE('S'), DEEPSLATE_IRON_ORE('S'), COPPER_ORE('S'),
    DEEPSLATE_COPPER_ORE('S'), GOLD_ORE('S'), DEEPSLATE_GOLD_ORE('S'), REDSTONE_ORE('S'),
    DEEPSLATE_REDSTONE_ORE('S'), EMERALD_ORE('S'), DEEPSLATE_EMERALD_ORE('S'), LAPIS_ORE('S'),
    DEEPSLATE_LAPIS_ORE('S'), DIAMOND_ORE('S'), DEEPSLATE_DIAMOND_ORE('S'), NETHER_GOLD_ORE('S'),
    NETHER_QUARTZ_ORE('S'), ANCIENT_DEBRIS('S'),
    CHEST('T'), PLAYER_HEAD('T'), LADDER('T'), SCAFFOLDING('T'), WATER('N'),
    WOODEN_PICKAXE('I'), STONE_PICKAXE('I'), IRON_PICKAXE('I'), GOLDEN_PICKAXE('I'), DIAMOND_PICKAXE('I'),
    NETHERITE_PICKAXE('I'), IRON_SWORD('I'), COMPASS('I'), CLOCK('I'), BOOK('I'), REDSTONE('I'),
    ENDER_EYE('I'), NAME_TAG('I');

    private final char kind;

    Material(char kind) { this.kind = kind; }

    public boolean isBlock() { return kind != 'I'; }
    public boolean isSolid() { return kind == 'S' || kind == 'T'; }
    public boolean isOccluding() { return kind == 'S'; }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return () -> this;
    }

    /** Case-insensitive, with or without the minecraft: namespace; null when unknown. */
    public static Material matchMaterial(String name) {
        String normalized = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
