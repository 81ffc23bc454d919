package com.lordarix;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.function.ToDoubleFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * What any item is worth, given a per-item unit value. Values are worked in floating point and floored to
 * whole cents once, at the end.
 */
public final class Valuation {

    private Valuation() { }

    /** How many value tiers there are. */
    public static final int TIERS = 5;

    /**
     * What {@code count} of {@code item} are worth, by unit value alone.
     */
    public static long entryValue(Item item, int count, ToDoubleFunction<Item> valueOf) {
        // The 1e-9 nudge keeps products like 0.29 * 100 = 28.99999… flooring to 29, not 28.
        return (long) Math.floor(valueOf.applyAsDouble(item) * count + 1e-9);
    }

    /**
     * What {@code count} copies of {@code template} are worth: the item's unit value plus its enchantments and
     * container contents, per copy.
     */
    public static long entryValue(ItemStack template, int count, ToDoubleFunction<Item> valueOf) {
        // Uses one copy because enchantValue multiplies by count. The extras are worked out per
        // item and then scaled once below. Unlike stackValue, this applies no wear.
        ItemStack each = template.copyWithCount(1);
        double value = valueOf.applyAsDouble(template.getItem()) + extrasValue(each, valueOf);
        return (long) Math.floor(value * count + 1e-9);
    }

    /**
     * The worth of everything except the item itself: its enchantments and the contents of its container, if
     * it has one.
     */
    public static double extrasValue(ItemStack each, ToDoubleFunction<Item> valueOf) {
        double extra = enchantValue(each);
        ItemContainerContents contents = each.get(DataComponents.CONTAINER);
        if (contents != null) {
            // Contents are valued through stackValue, so nested containers, their wear and their
            // enchantments add up recursively.
            extra += contents.nonEmptyItemCopyStream().mapToLong(i -> stackValue(i, valueOf)).sum();
        }
        return extra;
    }

    /**
     * Values an actual stack: unit value times count, reduced by wear (to no less than 5%) for damageable
     * items, plus the extras of each item in it.
     */
    public static long stackValue(ItemStack stack, ToDoubleFunction<Item> valueOf) {
        if (stack.isEmpty()) {
            return 0L;
        }
        double value = valueOf.applyAsDouble(stack.getItem()) * stack.getCount();
        // The getMaxDamage() guard avoids dividing by zero. At 200 damage out of 250 the item
        // keeps 20%. At 249 out of 250 the raw 0.4% is raised to the 5% floor.
        if (stack.isDamageableItem() && stack.getMaxDamage() > 0) {
            value *= Math.max(0.05, 1.0 - stack.getDamageValue() / (double) stack.getMaxDamage());
        }
        // Wear reduces only the unit value; enchantments and contents count in full.
        value += extrasValue(stack.copyWithCount(1), valueOf) * stack.getCount();
        return (long) Math.floor(value + 1e-9);
    }

    /**
     * The worth of the enchantments on {@code stack}, both applied and stored, times the stack's count. Rarer
     * enchantments (lower {@link Enchantment#getWeight() weight}) and higher levels are worth more.
     */
    public static double enchantValue(ItemStack stack) {
        double value = enchantmentsValue(stack.get(DataComponents.ENCHANTMENTS))
                + enchantmentsValue(stack.get(DataComponents.STORED_ENCHANTMENTS));
        return value * stack.getCount();
    }

    private static double enchantmentsValue(ItemEnchantments enchantments) {
        if (enchantments == null || enchantments.isEmpty()) {
            return 0;
        }
        double value = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
            // A weight of 0 is raised to 1 to avoid dividing by zero. Weight 10 at level 1 gives
            // 300, halved to 150. Weight 1 at level 3 gives 9000, halved to 4500.
            int weight = Math.max(1, entry.getKey().value().getWeight());
            value += 300.0 * (10.0 / weight) * entry.getIntValue();
        }
        return value * 0.5;
    }

    /**
     * The tier, 0 to 4, of a payout multiplier.
     */
    public static int tierOfMultiplier(double multiplier) {
        if (multiplier >= 5.0) {
            return 4;
        }
        if (multiplier >= 2.0) {
            return 3;
        }
        if (multiplier >= 1.0) {
            return 2;
        }
        if (multiplier >= 0.5) {
            return 1;
        }
        return 0;
    }

    /**
     * The chance an upgrade succeeds: 0.9 times the stake against the target's worth, and a twentieth of that
     * for an illegal target. Zero when either value is not positive.
     */
    public static double upgradeChance(long stake, long targetValue, boolean illegal) {
        if (stake <= 0 || targetValue <= 0) {
            return 0;
        }
        // 0.9 * stake is computed first, so the division happens in floating point. The result is
        // not capped at 1 here: a stake of 500 against 400 gives 1.125. A stake of 100 against
        // 1000 gives 0.09, or 0.0045 when illegal.
        double chance = 0.9 * stake / targetValue;
        return illegal ? chance / 20.0 : chance;
    }

    /**
     * The tier, 0 to 4, of a value in cents.
     */
    public static int tierOfValue(long cents) {
        // Cents, so each tier starts at a whole value: 1.00, 10.00, 50.00 and 250.00.
        if (cents < 100) {
            return 0;
        }
        if (cents < 1000) {
            return 1;
        }
        if (cents < 5000) {
            return 2;
        }
        if (cents < 25000) {
            return 3;
        }
        return 4;
    }

    /**
     * The tier, 0 to 4, of an upgrade chance: the lower the chance, the higher the tier.
     */
    public static int tierOfChance(double chance) {
        // Each bound is inclusive: exactly 0.2 is tier 0, and 0.0045 is tier 3.
        if (chance >= 0.2) {
            return 0;
        }
        if (chance >= 0.07) {
            return 1;
        }
        if (chance >= 0.02) {
            return 2;
        }
        if (chance >= 0.004) {
            return 3;
        }
        return 4;
    }
}
