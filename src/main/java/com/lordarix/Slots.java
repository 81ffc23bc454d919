package com.lordarix;

import java.util.Arrays;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The reel-symbol table behind the slot machine. Each reel independently lands on a symbol drawn by weight;
 * the five stops form a single payline, and a spin pays its best-paying run of three or more identical
 * adjacent symbols.
 *
 * The per-symbol payouts are written as raw multipliers and then scaled once so the expected return of the
 * whole machine is 0.9, computed exactly over every reel combination.
 */
public final class Slots {

    /**
     * A reel symbol.
     *
     * @param item         the item shown on the reel
     * @param weight       relative chance of landing on any one reel
     * @param threeOfAKind raw multiplier paid for a run of three
     * @param fourOfAKind  raw multiplier paid for a run of four
     * @param fiveOfAKind  raw multiplier paid for a run of five
     */
    public record Symbol(Item item, int weight, double threeOfAKind, double fourOfAKind, double fiveOfAKind) {
    }

    /** The symbols; their positions are the indices {@link #bestRun} returns. */
    public static final List<Symbol> SYMBOLS = List.of(
            new Symbol(Items.COBBLESTONE, 120, 3, 10, 40),
            new Symbol(Items.IRON_INGOT, 70, 4, 14, 60),
            new Symbol(Items.GOLD_INGOT, 40, 6, 20, 90),
            new Symbol(Items.LAPIS_LAZULI, 22, 8, 28, 130),
            new Symbol(Items.DIAMOND, 12, 15, 60, 300),
            new Symbol(Items.EMERALD, 6, 25, 100, 500),
            new Symbol(Items.NETHERITE_INGOT, 3, 60, 250, 1200),
            new Symbol(Items.NETHER_STAR, 2, 120, 600, 3000)
    );

    /** The payline length. */
    public static final int REELS = 5;

    /** Sum of all symbol weights. */
    public static int totalWeight() {
        int total = 0;
        for (Symbol symbol : SYMBOLS) {
            total += symbol.weight();
        }
        return total;
    }

    /** Chance of one reel landing on {@code symbol}. */
    public static double chance(int symbol) {
        // Weights sum to 275, so cobblestone lands 120/275 ≈ 0.436 and the nether star 2/275 ≈
        // 0.0073.
        return SYMBOLS.get(symbol).weight() / (double) totalWeight();
    }

    /**
     * The expected return of the unscaled payouts over a full sweep of reel combinations, used to calibrate
     * {@link #SCALE}. Read the machine through {@link #rtp()} instead.
     */
    private static double rawRtp() {
        // This runs while SCALE is initialized, so SYMBOLS must stay declared above SCALE. Nothing
        // it reaches may read CHANCES, which is assigned later.
        return sweep(null);
    }

    /** Factor applied to every raw multiplier so the machine's expected return is 0.9. */
    private static final double SCALE = 0.9 / rawRtp();

    private Slots() {
    }

    /**
     * The best-paying run of three or more identical adjacent symbols on the payline. Ties go to the earliest
     * reel.
     *
     * @return {@code {symbol index, match count}}, with a match count of 0 when there is no such run
     */
    public static int[] bestRun(int[] symbols) {
        // Needs at least one reel, since the first stop seeds both trackers. With no run of three
        // this returns {symbols[0], 0}.
        int bestSymbol = symbols[0];
        int bestCount = 0;
        int symbol = symbols[0];
        int count = 1;
        // Runs one step past the last reel so the final run is scored too; that extra step never
        // reads the array.
        for (int reel = 1; reel <= symbols.length; reel++) {
            if (reel < symbols.length && symbols[reel] == symbol) {
                count++;
                continue;
            }
            // A run of three beats the starting count of 0 because rawMultiplier gives 0 for it.
            // The strict > keeps the earlier run on a tie. With five reels at most one run can
            // reach three, so the tie only matters on longer paylines.
            if (count >= 3 && rawMultiplier(symbol, count) > rawMultiplier(bestSymbol, bestCount)) {
                bestSymbol = symbol;
                bestCount = count;
            }
            if (reel < symbols.length) {
                symbol = symbols[reel];
                count = 1;
            }
        }
        return new int[]{bestSymbol, bestCount};
    }

    /** The unscaled payout for a run: the kernel {@link #SCALE} multiplies. */
    private static double rawMultiplier(int symbol, int matches) {
        Symbol s = SYMBOLS.get(symbol);
        return switch (matches) {
            case 3 -> s.threeOfAKind();
            case 4 -> s.fourOfAKind();
            case 5 -> s.fiveOfAKind();
            // Any other count, including the 0 that bestRun reports for no run, pays nothing.
            default -> 0;
        };
    }

    /** The expected return of the scaled machine. */
    public static double rtp() {
        return rawRtp() * SCALE;
    }

    /** Rolls one reel: a symbol index drawn by weight. */
    public static int roll(RandomSource random) {
        // pick is in [0, 275). For example, 150 passes cobblestone (150 - 120 = 30) and stops on
        // iron (30 - 70 < 0). The weights must sum to more than zero or nextInt throws.
        int pick = random.nextInt(totalWeight());
        for (int i = 0; i < SYMBOLS.size(); i++) {
            pick -= SYMBOLS.get(i).weight();
            if (pick < 0) {
                return i;
            }
        }
        return 0;
    }

    /** Length of the best run on the payline (0 when no run reaches three). */
    public static int matches(int[] symbols) {
        return bestRun(symbols)[1];
    }

    /** First reel of the {@link #bestRun best run}, or 0 when there is none. */
    public static int runStart(int[] symbols) {
        int[] best = bestRun(symbols);
        // A 0 here looks the same as a run starting on reel 0, so callers must check matches
        // first.
        if (best[1] < 3) {
            return 0;
        }
        for (int reel = 0; reel + best[1] <= symbols.length; reel++) {
            boolean run = true;
            for (int i = 0; i < best[1]; i++) {
                run &= symbols[reel + i] == best[0];
            }
            if (run) {
                return reel;
            }
        }
        return 0;
    }

    /**
     * The multiplier that a run of {@code matches} identical {@code symbol}s pays, scaled by {@link #SCALE}.
     * Anything that isn't a winning run returns 0.
     *
     * @param symbol  the {@link #SYMBOLS index} rolled
     * @param matches how many reels matched, 3 to {@link #REELS}
     */
    public static double multiplier(int symbol, int matches) {
        return rawMultiplier(symbol, matches) * SCALE;
    }

    /**
     * The multiplier of the best run on the whole payline: the payout for one spin ({@link #multiplier}
     * returns 0 for no run at all).
     */
    public static double payoutMultiplier(int[] symbols) {
        int[] best = bestRun(symbols);
        return multiplier(best[0], best[1]);
    }

    /** Chance that a spin's best run pays at least {@code multiplier}. */
    public static double luckOf(double multiplier) {
        double luck = 0;
        for (int symbol = 0; symbol < SYMBOLS.size(); symbol++) {
            for (int count = 3; count <= REELS; count++) {
                // The tolerance lets a value read back from multiplier() count itself despite
                // rounding.
                if (multiplier(symbol, count) >= multiplier - 1E-9) {
                    // Each spin has exactly one best run, so these chances never overlap and add
                    // up to a probability. Non-runs are never counted, so even a threshold of 0
                    // gives only the chance of winning.
                    luck += chanceOf(symbol, count);
                }
            }
        }
        return luck;
    }

    /** Chance a spin's best run is exactly {@code matches} of {@code symbol}. */
    public static double chanceOf(int symbol, int matches) {
        // This guard comes before the table lookup; 0 to 2 are legal indices but mean no win.
        if (matches < 3 || matches > REELS) {
            return 0;
        }
        double[] row = CHANCES[symbol];
        // Every computed chance is at least 0, so the -1 marker can never clash with one. The
        // first call per entry costs a full sweep.
        if (row[matches] < 0) {
            row[matches] = sweep(new int[]{symbol, matches});
        }
        return row[matches];
    }

    // Each chance takes a full sweep of the reel combinations, so it is computed on first use and cached.
    // Indexed [symbol][match count]; -1 marks a value not yet computed.
    private static final double[][] CHANCES = chanceTable();

    private static double[][] chanceTable() {
        // Rows have REELS + 1 slots so a match count indexes directly.
        double[][] table = new double[SYMBOLS.size()][REELS + 1];
        for (double[] row : table) {
            Arrays.fill(row, -1D);
        }
        return table;
    }

    /**
     * Sweeps every reel combination. With {@code want} null it sums the expected raw payout; otherwise it sums
     * the chance that the best run is exactly {@code {symbol, matches}}.
     */
    private static double sweep(int[] want) {
        int symbols = SYMBOLS.size();
        int[] line = new int[REELS];
        double total = 0;
        // 8^5 = 32768 combinations. Adding a symbol or a reel multiplies this count.
        int combos = (int) Math.pow(symbols, REELS);
        for (int n = 0; n < combos; n++) {
            double p = 1;
            int rest = n;
            for (int reel = 0; reel < REELS; reel++) {
                // Reads n as base-8 digits, one per reel. For example, n = 9 gives {1, 1, 0, 0,
                // 0}.
                line[reel] = rest % symbols;
                rest /= symbols;
                // Reels are independent, so a line's chance is the product of its five reel
                // chances.
                p *= chance(line[reel]);
            }
            int[] best = bestRun(line);
            if (want == null) {
                total += p * rawMultiplier(best[0], best[1]);
            } else if (best[0] == want[0] && best[1] == want[1]) {
                total += p;
            }
        }
        return total;
    }
}
