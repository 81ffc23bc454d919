/*
 * Builds, once at class load, a fixed table of default unit values keyed by item, and hands its
 * entries to callers through forEach in insertion order. The static initializer fills the table in
 * three ways: a put overload taking item constants, a put overload taking registry ids, and a pass
 * over the whole item registry that gives every spawn egg a flat value. When the same item is
 * written twice, the later write replaces the earlier one, so the order of the statements decides
 * which value wins.
 */
package com.lordarix;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Built-in default unit values per item. */
public final class BaseValues {

    /**
     * Insertion-ordered map. Replacing the value of an existing key keeps that key's first
     * position, so forEach order follows the first write for each item.
     */
    private static final Map<Item, Double> VALUES = new LinkedHashMap<>();

    static {
        // 1 (common blocks / junk)
        put(1,
                Items.DIRT, Items.COBBLESTONE, Items.COBBLED_DEEPSLATE, Items.SAND,
                Items.RED_SAND, Items.GRAVEL,
                Items.NETHERRACK, Items.END_STONE, Items.GRANITE, Items.DIORITE,
                Items.ANDESITE, Items.TUFF, Items.CALCITE,
                Items.BASALT, Items.BLACKSTONE,
                Items.KELP, Items.WHEAT_SEEDS, Items.SNOWBALL);
        // Each call sets one value for a group of items. An item listed in two groups keeps the
        // value from the later call.
        put(2, Items.SOUL_SAND, Items.SOUL_SOIL, Items.BAMBOO, Items.ROTTEN_FLESH);
        put(3, Items.FLINT, Items.SUGAR_CANE, Items.CACTUS, Items.CLAY_BALL, Items.MOSS_BLOCK);
        put(4, Items.WHEAT, Items.CARROT, Items.POTATO, Items.BEETROOT, Items.EGG, Items.MELON_SLICE);
        put(6, Items.APPLE, Items.STRING, Items.BONE, Items.INK_SAC, Items.FEATHER);
        put(8, Items.OAK_LOG, Items.SPRUCE_LOG, Items.BIRCH_LOG, Items.JUNGLE_LOG,
                Items.ACACIA_LOG, Items.DARK_OAK_LOG, Items.MANGROVE_LOG, Items.CHERRY_LOG, Items.PALE_OAK_LOG,
                Items.CRIMSON_STEM, Items.WARPED_STEM,
                Items.SPIDER_EYE, Items.REDSTONE, Items.COD, Items.SALMON);
        put(10, Items.PORKCHOP, Items.BEEF, Items.CHICKEN, Items.MUTTON, Items.RABBIT,
                Items.COAL, Items.RAW_COPPER, Items.GLOWSTONE_DUST);
        put(12, Items.LAPIS_LAZULI, Items.QUARTZ, Items.AMETHYST_SHARD);
        put(15, Items.RABBIT_HIDE, Items.PRISMARINE_SHARD);
        put(20, Items.LEATHER, Items.PRISMARINE_CRYSTALS, Items.CHORUS_FRUIT);
        put(25, Items.GUNPOWDER, Items.SLIME_BALL);
        put(30, Items.OBSIDIAN, Items.HONEYCOMB, Items.GLOW_INK_SAC, Items.PUFFERFISH);
        // mid-value drops
        put(40, Items.RAW_IRON);
        put(60, Items.ENDER_PEARL);
        put(70, Items.RAW_GOLD);
        put(80, Items.BLAZE_ROD, Items.PHANTOM_MEMBRANE, Items.BREEZE_ROD);
        put(120, Items.RABBIT_FOOT);
        put(150, Items.EMERALD);
        put(200, Items.GHAST_TEAR, Items.SPONGE);
        // rare finds
        put(300, Items.SADDLE, Items.NAME_TAG);
        put(400, Items.NAUTILUS_SHELL);
        put(500, Items.DIAMOND, Items.SHULKER_SHELL);
        put(600, Items.ECHO_SHARD);
        put(2000, Items.ANCIENT_DEBRIS, Items.WITHER_SKELETON_SKULL);
        put(2500, Items.TOTEM_OF_UNDYING);
        put(3000, Items.TRIDENT, Items.HEART_OF_THE_SEA, Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE, Items.HEAVY_CORE);
        put(5000, Items.ENCHANTED_GOLDEN_APPLE, Items.DRAGON_HEAD);
        put(8000, Items.ELYTRA);
        put(10000, Items.NETHER_STAR);
        put(50000, Items.DRAGON_EGG);
        // every spawn egg defaults to 25000; the boss eggs below override it
        for (Item egg : BuiltInRegistries.ITEM) {
            if (BuiltInRegistries.ITEM.getKey(egg).getPath().endsWith("_spawn_egg")) {
                VALUES.put(egg, 25_000.0);
            }
        }
        // boss spawn eggs
        put(2_000_000, "minecraft:ender_dragon_spawn_egg", "minecraft:wither_spawn_egg");
        put(200_000, "minecraft:warden_spawn_egg", "minecraft:elder_guardian_spawn_egg");
        // admin / structure-only blocks
        put(250_000, "minecraft:bedrock", "minecraft:barrier", "minecraft:structure_void", "minecraft:light");
        put(50_000, "minecraft:reinforced_deepslate", "minecraft:budding_amethyst");
        put(100_000, "minecraft:end_portal_frame");
        put(250_000, "minecraft:spawner", "minecraft:trial_spawner", "minecraft:jigsaw",
                "minecraft:structure_block", "minecraft:test_block", "minecraft:test_instance_block");
        put(150_000, "minecraft:vault");
        put(1_000_000, "minecraft:command_block", "minecraft:chain_command_block",
                "minecraft:repeating_command_block", "minecraft:command_block_minecart");
        put(5_000_000, "minecraft:debug_stick");
        // miscellaneous special and variant items
        put(200, "minecraft:petrified_oak_slab");
        put(300, "minecraft:frogspawn");
        put(10, "minecraft:knowledge_book");
        // The table is keyed by item alone, so every potion of a kind gets one value here whatever
        // its contents.
        put(3, "minecraft:potion", "minecraft:splash_potion", "minecraft:lingering_potion");
        put(5, "minecraft:tipped_arrow", "minecraft:suspicious_stew", "minecraft:firework_star");
        put(300, "minecraft:enchanted_book", "minecraft:ominous_bottle", "minecraft:player_head");
        put(150, "minecraft:goat_horn");
        put(20, "minecraft:written_book", "minecraft:filled_map");
        // infested blocks, farmland and dirt paths
        put(1, "minecraft:infested_stone", "minecraft:infested_cobblestone", "minecraft:infested_stone_bricks",
                "minecraft:infested_mossy_stone_bricks", "minecraft:infested_cracked_stone_bricks",
                "minecraft:infested_chiseled_stone_bricks", "minecraft:infested_deepslate",
                "minecraft:farmland", "minecraft:dirt_path");
    }

    private BaseValues() {
    }

    /**
     * Writes the same unit value for each listed item, replacing any value already stored for it.
     */
    private static void put(double unit, Item... items) {
        for (Item item : items) {
            VALUES.put(item, unit);
        }
    }

    /**
     * Resolves each id through the item registry. Ids with no registered item are ignored.
     */
    private static void put(double unit, String... ids) {
        for (String id : ids) {
            BuiltInRegistries.ITEM.getOptional(Identifier.parse(id))
                    .ifPresent(item -> VALUES.put(item, unit));
        }
    }

    /**
     * Passes each item and its value to the consumer in the table's insertion order.
     */
    public static void forEach(BiConsumer<Item, Double> out) {
        VALUES.forEach(out);
    }
}
