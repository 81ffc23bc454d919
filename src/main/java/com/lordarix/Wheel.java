package com.lordarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * The weighted wheel. Each slice's weight is its chance of being landed on, out of {@link #totalWeight}.
 */
public final class Wheel {

    /** One slice of the wheel. */
    public record Slice(double multiplier, int weight, int color) {
    }

    // Prize slices and their relative weights.
    private static final double[] PRIZES = {
            0.5, 1, 1.5, 0.5, 2, 1, 0.5, 3, 1.5, 0.5, 5, 1, 10, 0.5, 2, 50, 100
    };
    /**
     * Parallel to PRIZES: build() reads both arrays by the same index, so they must stay the same
     * length.
     */
    private static final int[] PRIZE_WEIGHTS = {
            50, 40, 55, 50, 30, 40, 50, 28, 55, 50, 12, 40, 6, 50, 30, 2, 1
    };

    // Prize slice colours: chosen by multiplier for the big prizes, alternating otherwise.
    private static final int PINK = 0xFFFF2BD6;
    private static final int AQUA = 0xFF00E0FF;
    private static final int GOLD = 0xFFFFC61A;
    private static final int JACKPOT = 0xFFFFFFC2;

    private static int colorOf(double multiplier, int index) {
        if (multiplier >= 100) {
            return JACKPOT;
        }
        if (multiplier >= 10) {
            return GOLD;
        }
        // The index is the prize's own position, not its slice position, since losing slices sit
        // between prizes.
        return index % 2 == 0 ? PINK : AQUA;
    }

    // Losing slices alternate between these colours and share this total weight.
    private static final int[] LOSS_COLORS = {0xFF1D1A26, 0xFF121018};
    /**
     * Split across 17 losing slices: 26 each, and the leftover 8 gives the first eight slices 27.
     * The total weight is 450 + 589 = 1039.
     */
    private static final int LOSS_WEIGHT = 450;

    /**
     * Must stay declared after PRIZES, PRIZE_WEIGHTS and LOSS_COLORS, which build() reads during
     * class initialization.
     */
    public static final List<Slice> SLICES = build();

    private Wheel() {
    }

    private static List<Slice> build() {
        List<Slice> slices = new ArrayList<>();
        // Every prize is preceded by a losing slice. The loss weight is split evenly between them, and the
        // leftover from the integer division goes one each to the first losing slices.
        int share = LOSS_WEIGHT / PRIZES.length;
        int remainder = LOSS_WEIGHT - share * PRIZES.length;
        for (int i = 0; i < PRIZES.length; i++) {
            // Losing slices take even slice indices and prizes odd ones.
            slices.add(new Slice(0D, share + (i < remainder ? 1 : 0), LOSS_COLORS[i % LOSS_COLORS.length]));
            slices.add(new Slice(PRIZES[i], PRIZE_WEIGHTS[i], colorOf(PRIZES[i], i)));
        }
        return List.copyOf(slices);
    }

    public static int totalWeight() {
        int total = 0;
        for (Slice slice : SLICES) {
            total += slice.weight();
        }
        return total;
    }

    /** The expected return, as a fraction of the stake. */
    public static double rtp() {
        // Prizes pay 934 weighted units out of 1039, so this comes to about 0.899.
        double payouts = 0;
        for (Slice slice : SLICES) {
            payouts += slice.multiplier() * slice.weight();
        }
        return payouts / totalWeight();
    }

    /** Chance of landing on a slice paying at least this much; 1 for multipliers of 1 or less. */
    public static double luckOf(double multiplier) {
        if (multiplier <= 1) {
            return 1;
        }
        double luck = 0;
        for (int i = 0; i < SLICES.size(); i++) {
            // Unlike in Slots, there is no tolerance here. For example, luckOf(10) counts weights
            // 6 + 2 + 1 = 9, about 0.87%.
            if (SLICES.get(i).multiplier() >= multiplier) {
                luck += chance(i);
            }
        }
        return luck;
    }

    /** Chance the wheel stops on slice {@code index}. */
    public static double chance(int index) {
        return SLICES.get(index).weight() / (double) totalWeight();
    }

    /** Starting angle of slice {@code index}, in degrees. */
    public static float startAngle(int index) {
        int before = 0;
        for (int i = 0; i < index; i++) {
            before += SLICES.get(i).weight();
        }
        // Slice 0 starts at 0°, and slice 1 starts at 360 * 27 / 1039 ≈ 9.35°.
        return 360F * before / totalWeight();
    }

    /** Angular width of slice {@code index}, in degrees. */
    public static float sweep(int index) {
        return 360F * SLICES.get(index).weight() / totalWeight();
    }

    /** Picks a slice index, drawn by weight. */
    public static int roll(RandomSource random) {
        int pick = random.nextInt(totalWeight());
        for (int i = 0; i < SLICES.size(); i++) {
            pick -= SLICES.get(i).weight();
            if (pick < 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A random angle inside the target slice, kept a small margin away from its edges so the wheel visibly
     * comes to rest within the slice.
     */
    public static float landingAngle(int targetSlice, RandomSource random) {
        float sweep = sweep(targetSlice);
        // A 27-weight slice is about 9.35° wide, so its margin is capped at 0.6°. The 1-weight
        // jackpot slice is about 0.35° wide, so its margin is about 0.05°.
        float margin = Math.min(0.6F, sweep * 0.15F);
        // The 0.01 floor keeps the random range positive if the margins ever cover the whole
        // slice.
        return startAngle(targetSlice) + margin + random.nextFloat() * Math.max(0.01F, sweep - 2 * margin);
    }
}
