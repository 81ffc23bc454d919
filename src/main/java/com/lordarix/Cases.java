/*
 * Defines fixed weighted case pools and a date-generated daily case, and turns each into a priced
 * Net.CaseView. views() applies each drop's enchantments, values the drop through
 * Valuation.entryValue, drops anything valued at zero or below and sums the remaining weights.
 * daily() samples ten items from ItemValues with a seed taken from the day, sizes their counts,
 * and prices them the same way. In both, the price is the expected drop value divided by 0.9,
 * rounded up. roll and luckOf work on the finished views, so they use the view's filtered drop
 * list rather than the raw definitions.
 */
package com.lordarix;

import com.lordarix.net.Net;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Case definitions: weighted drop pools, per-drop enchantments, expected-value pricing. */
public final class Cases {

    /**
     * weight is relative to the other drops in the same case. ench is either empty or a
     * semicolon-separated list of namespaced id=level specs.
     */
    record Drop(Item item, int count, int weight, String ench) {
    }

    record Def(String id, int color, Item icon, List<Drop> drops) {
    }

    private static Drop d(Item item, int count, int weight) {
        return new Drop(item, count, weight, "");
    }

    /**
     * Adds the minecraft namespace to each spec and puts separators only between specs. For
     * example, "efficiency=5;fortune=3" becomes "minecraft:efficiency=5;minecraft:fortune=3".
     */
    private static Drop e(Item item, int count, int weight, String ench) {
        StringBuilder full = new StringBuilder();
        for (String spec : ench.split(";")) {
            full.append(full.isEmpty() ? "" : ";").append("minecraft:").append(spec);
        }
        return new Drop(item, count, weight, full.toString());
    }

    private static Drop book(int weight, String id) {
        return e(Items.ENCHANTED_BOOK, 1, weight, id);
    }

    /**
     * List order sets the order of the views. The same item may appear twice with different counts
     * and weights, such as the 1 and 8 diamond drops in starter, and each appearance is a separate
     * drop.
     */
    private static final List<Def> ALL = List.of(
            new Def("starter", 0x9aa4b5, Items.CHEST, List.of(
                    d(Items.COBBLESTONE, 64, 300), d(Items.OAK_LOG, 16, 220), d(Items.COAL, 16, 180),
                    d(Items.COPPER_INGOT, 16, 120), d(Items.IRON_INGOT, 4, 110),
                    d(Items.GOLD_INGOT, 4, 50), d(Items.LAPIS_LAZULI, 16, 30),
                    d(Items.DIAMOND, 1, 15), d(Items.EMERALD, 8, 4), d(Items.DIAMOND, 8, 1))),
            new Def("miner", 0x4b69ff, Items.IRON_PICKAXE, List.of(
                    d(Items.IRON_INGOT, 12, 260), d(Items.REDSTONE, 64, 200), d(Items.GOLD_INGOT, 12, 160),
                    d(Items.LAPIS_LAZULI, 32, 140), d(Items.DIAMOND, 4, 120), d(Items.EMERALD, 8, 60),
                    d(Items.DIAMOND, 16, 35), d(Items.ANCIENT_DEBRIS, 2, 18), d(Items.NETHERITE_INGOT, 1, 6),
                    d(Items.NETHERITE_INGOT, 4, 1))),
            new Def("ocean", 0x2ca8ff, Items.HEART_OF_THE_SEA, List.of(
                    d(Items.COD, 32, 260), d(Items.PRISMARINE_SHARD, 32, 200), d(Items.PRISMARINE_CRYSTALS, 16, 150),
                    d(Items.SPONGE, 4, 120), d(Items.NAUTILUS_SHELL, 4, 90), d(Items.TURTLE_HELMET, 1, 60),
                    d(Items.NAUTILUS_SHELL, 16, 40), d(Items.TRIDENT, 1, 20),
                    d(Items.HEART_OF_THE_SEA, 2, 8), d(Items.CONDUIT, 1, 2), d(Items.CONDUIT, 6, 1))),
            new Def("mobs", 0x7bc043, Items.ZOMBIE_HEAD, List.of(
                    d(Items.ROTTEN_FLESH, 64, 250), d(Items.BONE, 64, 200), d(Items.GUNPOWDER, 32, 170),
                    d(Items.ENDER_PEARL, 16, 130), d(Items.SLIME_BALL, 32, 100), d(Items.PHANTOM_MEMBRANE, 8, 70),
                    d(Items.WITHER_SKELETON_SKULL, 1, 40), d(Items.TOTEM_OF_UNDYING, 2, 25),
                    d(Items.DRAGON_HEAD, 1, 8), d(Items.NETHER_STAR, 1, 3))),
            new Def("nether", 0xd9453b, Items.MAGMA_CREAM, List.of(
                    d(Items.QUARTZ, 32, 260), d(Items.GOLD_INGOT, 16, 200), d(Items.BLAZE_ROD, 8, 170),
                    d(Items.MAGMA_CREAM, 12, 120), d(Items.GHAST_TEAR, 4, 100), d(Items.WITHER_SKELETON_SKULL, 1, 60),
                    d(Items.ANCIENT_DEBRIS, 4, 50), d(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE, 1, 25),
                    d(Items.NETHERITE_INGOT, 2, 12), d(Items.NETHER_STAR, 1, 3))),
            new Def("end", 0x8847ff, Items.ENDER_EYE, List.of(
                    d(Items.ENDER_PEARL, 16, 260), d(Items.CHORUS_FRUIT, 32, 200), d(Items.SHULKER_SHELL, 2, 160),
                    d(Items.ENDER_EYE, 12, 140), d(Items.PHANTOM_MEMBRANE, 8, 100), d(Items.SHULKER_SHELL, 8, 70),
                    d(Items.DRAGON_BREATH, 8, 40), d(Items.ELYTRA, 1, 20),
                    d(Items.DRAGON_HEAD, 1, 8), d(Items.DRAGON_EGG, 1, 2))),
            new Def("legend", 0xffb31a, Items.NETHER_STAR, List.of(
                    d(Items.DIAMOND_BLOCK, 2, 260), d(Items.NETHERITE_INGOT, 2, 200), d(Items.TOTEM_OF_UNDYING, 2, 170),
                    d(Items.TRIDENT, 1, 120), d(Items.HEART_OF_THE_SEA, 1, 100), d(Items.ELYTRA, 1, 80),
                    d(Items.NETHER_STAR, 1, 45), d(Items.ENCHANTED_GOLDEN_APPLE, 4, 20),
                    d(Items.BEACON, 2, 4), d(Items.DRAGON_EGG, 1, 1), d(Items.NETHERITE_BLOCK, 3, 1))),
            new Def("enchant", 0x2ed3b7, Items.ENCHANTING_TABLE, List.of(
                    book(260, "efficiency=3"), book(220, "protection=2"), book(180, "sharpness=3"),
                    book(150, "feather_falling=4"), book(120, "unbreaking=3"), book(90, "looting=3"),
                    book(70, "protection=4"), book(60, "sharpness=5"), book(45, "efficiency=5"),
                    book(30, "fortune=3"), book(22, "mending=1"), book(14, "silk_touch=1"), book(8, "infinity=1"),
                    e(Items.DIAMOND_SWORD, 1, 40, "sharpness=5;looting=3;unbreaking=3"),
                    e(Items.DIAMOND_PICKAXE, 1, 30, "efficiency=5;fortune=3;unbreaking=3"),
                    e(Items.NETHERITE_PICKAXE, 1, 10, "efficiency=5;fortune=3;mending=1"),
                    e(Items.ELYTRA, 1, 6, "unbreaking=3;mending=1"),
                    e(Items.BOW, 1, 12, "infinity=1;power=5;flame=1"),
                    e(Items.TRIDENT, 1, 4, "riptide=3;loyalty=3;mending=1"))),
            new Def("contraband", 0xff2d55, Items.BARRIER, List.of(
                    d(Items.NETHERITE_INGOT, 2, 300), d(Items.NETHERITE_BLOCK, 1, 200), d(Items.DRAGON_EGG, 1, 120),
                    d(Items.BEACON, 2, 100), d(Items.ELYTRA, 2, 80), d(Items.NETHER_STAR, 4, 50),
                    d(Items.DRAGON_EGG, 8, 20), d(Items.SPAWNER, 1, 12), d(Items.END_PORTAL_FRAME, 4, 8),
                    d(Items.BEDROCK, 4, 5), d(Items.BARRIER, 8, 3), d(Items.COMMAND_BLOCK, 1, 1))));

    private Cases() {
    }

    /**
     * Builds a stack from an item id and count, then applies the enchantment string through
     * Enchants.apply.
     */
    public static ItemStack stack(String itemId, int count, String ench, RegistryAccess registries) {
        return Enchants.apply(new ItemStack(ItemValues.item(itemId), count), ench, registries);
    }

    // ---- the built-in daily ----------------------------------------------

    private static final int[] DAILY_WEIGHTS = {300, 240, 190, 150, 110, 80, 55, 32, 14, 5};
    /**
     * Both bounds are inclusive. Only items whose unit value falls between them can enter the
     * daily pool.
     */
    private static final double DAILY_MIN_UNIT = 800.0;
    private static final double DAILY_MAX_UNIT = 200_000.0;

    /** the day's case, derived purely from the date. null when too few
     * eligible items exist or no drop has a value */
    public static Net.CaseView daily(long epochDay) {
        // The pool keeps items in the value range that are not flagged illegal and whose id is in
        // the minecraft namespace.
        List<Item> pool = new ArrayList<>();
        for (Map.Entry<Item, Double> entry : ItemValues.table().entrySet()) {
            double unit = entry.getValue();
            if (unit >= DAILY_MIN_UNIT && unit <= DAILY_MAX_UNIT && !ItemValues.illegal(entry.getKey())
                    && ItemValues.id(entry.getKey()).startsWith("minecraft:")) {
                pool.add(entry.getKey());
            }
        }
        // The sampling loop needs ten distinct items and would never finish with fewer, so a short
        // pool yields no daily case.
        if (pool.size() < DAILY_WEIGHTS.length) {
            return null;
        }
        // Sorting by id fixes the pool order, so the same day and the same pool always produce the
        // same picks, however the table iterates.
        pool.sort(Comparator.comparing(ItemValues::id));
        // The seed is a pure function of the day. For example, day 20000 gives the seed
        // 20000060017.
        Random rng = new Random(epochDay * 1_000_003L + 17L);
        List<Item> picked = new ArrayList<>();
        // Rejection sampling: a repeated draw is thrown away and drawn again until ten distinct
        // items are held.
        while (picked.size() < DAILY_WEIGHTS.length) {
            Item candidate = pool.get(rng.nextInt(pool.size()));
            if (!picked.contains(candidate)) {
                picked.add(candidate);
            }
        }
        // Sorting by ascending unit value pairs the cheapest item with the heaviest weight (300)
        // and the priciest item with weight 5.
        picked.sort(Comparator.comparingDouble(ItemValues::unit));
        List<Net.DropView> drops = new ArrayList<>();
        long weightSum = 0;
        for (int i = 0; i < picked.size(); i++) {
            Item item = picked.get(i);
            // The target value grows by a factor of 1.55 per rank, from 9000 at rank 0 to about
            // 465000 at rank 9. The count is the target divided by the unit value, rounded and
            // clamped to between 1 and the max stack size. A unit value of 3000 at rank 0 gives 3.
            double targetValue = 9_000.0 * Math.pow(1.55, i);
            int count = (int) Math.max(1, Math.min(new ItemStack(item).getMaxStackSize(),
                    Math.round(targetValue / ItemValues.unit(item))));
            // A skipped drop also leaves its rank's weight out of weightSum. The weights stay tied
            // to rank i and are not shifted onto the remaining drops.
            long value = Valuation.entryValue(item, count, ItemValues::unit);
            if (value <= 0) {
                continue;
            }
            drops.add(new Net.DropView(ItemValues.id(item), count, DAILY_WEIGHTS[i], value, ""));
            weightSum += DAILY_WEIGHTS[i];
        }
        if (drops.isEmpty()) {
            return null;
        }
        // The expected value sums each drop's value times its share of the summed weight.
        double expected = 0.0;
        for (Net.DropView drop : drops) {
            expected += (double) drop.weight() / weightSum * drop.value();
        }
        // For example, an expected value of 1000 gives ceil(1111.1) = 1112. The floor of 1 covers
        // an expected value that rounds to zero.
        long price = Math.max(1, (long) Math.ceil(expected / 0.9));
        // The icon is the highest-valued picked item, even if its drop was skipped above.
        return new Net.CaseView("daily", 0xff2bd6, ItemValues.id(picked.get(picked.size() - 1)), price, drops);
    }

    // ---- views ------------------------------------------------------------

    public static List<Net.CaseView> views(RegistryAccess registries) {
        // Any case with no drop valued above zero is left out of the result.
        List<Net.CaseView> views = new ArrayList<>();
        for (Def def : ALL) {
            List<Net.DropView> drops = new ArrayList<>();
            long weightSum = 0;
            for (Drop drop : def.drops()) {
                // Enchantments are applied to a one-item sample before valuing, so they count
                // toward the drop's value together with its count.
                ItemStack sample = Enchants.apply(new ItemStack(drop.item(), 1), drop.ench(), registries);
                long value = Valuation.entryValue(sample, drop.count(), ItemValues::unit);
                if (value <= 0) {
                    continue;
                }
                drops.add(new Net.DropView(ItemValues.id(drop.item()), drop.count(), drop.weight(), value, drop.ench()));
                weightSum += drop.weight();
            }
            if (drops.isEmpty()) {
                continue;
            }
            double expected = 0.0;
            for (Net.DropView drop : drops) {
                expected += (double) drop.weight() / weightSum * drop.value();
            }
            // Same pricing as the daily case: expected value over 0.9, rounded up, at least 1.
            long price = Math.max(1, (long) Math.ceil(expected / 0.9));
            views.add(new Net.CaseView(def.id(), def.color(), ItemValues.id(def.icon()), price, drops));
        }
        return views;
    }

    /**
     * Returns the share of total weight held by drops worth at least this one, the drop itself
     * included. For values 10, 50 and 100 with weights 70, 25 and 5, the 50 drop scores 30/100 =
     * 0.3. A view with no weight gives 1.0.
     */
    public static double luckOf(Net.CaseView view, Net.DropView drop) {
        long total = totalWeight(view);
        long better = 0;
        for (Net.DropView other : view.drops()) {
            if (other.value() >= drop.value()) {
                better += other.weight();
            }
        }
        return total <= 0 ? 1.0 : (double) better / total;
    }

    /**
     * Sums the drop weights into an int.
     */
    public static int totalWeight(Net.CaseView view) {
        int sum = 0;
        for (Net.DropView drop : view.drops()) {
            sum += drop.weight();
        }
        return sum;
    }

    /** weighted pick: returns the index of the winning drop */
    public static int roll(Net.CaseView view, RandomSource random) {
        // Needs a total weight above zero. The views built here always keep at least one drop, and
        // every weight they hold is positive.
        int total = totalWeight(view);
        // The pick falls uniformly in [0, total). Each drop takes a run of values as long as its
        // weight. With weights 300 and 240, a pick of 350 passes the first drop (350 - 300 = 50)
        // and ends at index 1 (50 - 240 < 0).
        int pick = random.nextInt(total);
        List<Net.DropView> drops = view.drops();
        for (int i = 0; i < drops.size(); i++) {
            pick -= drops.get(i).weight();
            if (pick < 0) {
                return i;
            }
        }
        // Reached only if subtracting every weight never takes pick below zero.
        return drops.size() - 1;
    }
}
