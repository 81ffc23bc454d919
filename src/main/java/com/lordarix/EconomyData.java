/*
 * Persists each player's economy state in the world save, keyed by player UUID: balance, stored
 * item entries, counters, table stakes, per-game luck and try counts, and auto-sell lists. Entry,
 * Luck and Account each carry a Codec, and the top-level CODEC composes them so the saved-data
 * system loads and writes everything through TYPE. Callers reach an account through account(),
 * which creates and marks dirty on first use, then mutate its public fields directly. nextId()
 * hands out increasing entry ids and also marks the data dirty. Decoding an Account is also where
 * an old single luck state is folded into the per-game map.
 */
package com.lordarix;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-player accounts. Money is whole coins ({@code long}).
 */
public final class EconomyData extends SavedData {

    /** One stored stack: unique id (for UI/withdraw identity), item, count, optional enchants. */
    public record Entry(long id, Item item, int count, String ench) {
        /**
         * The item is stored by its registry name. "ench" is optional with an empty default, so
         * entries saved without enchants or contents still decode.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("id").forGetter(Entry::id),
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(Entry::item),
                Codec.INT.fieldOf("count").forGetter(Entry::count),
                Codec.STRING.optionalFieldOf("ench", "").forGetter(Entry::ench))
            .apply(i, Entry::new));

        /**
         * For stacks that carry no encoded enchants or contents.
         */
        public Entry(long id, Item item, int count) {
            this(id, item, count, "");
        }
    }

    /** Map key for a game mode — everything other than upgrader, wheel and slots shares {@code cases}' luck. */
    public static String gameKey(String game) {
        // Only three modes keep their own key; every other name maps to "cases". For example
        // "wheel" gives "wheel", while any case-opening mode name gives "cases".
        return switch (game) {
            case "upgrader", "wheel", "slots" -> game;
            default -> "cases";
        };
    }

    /** Luck state on one game. */
    public record Luck(double odds, String item, int count, String game, double raw, long tries) {
        /**
         * Odds of 1.0 mean no active luck: bestLuck() only picks entries below it, and the legacy
         * migration only runs when odds are under 1.
         */
        public static final Luck NONE = new Luck(1.0, "", 0, "", 0, 0);
        /**
         * "raw" and "tries" are optional with zero defaults, so luck entries saved without them
         * still load.
         */
        public static final Codec<Luck> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("odds").forGetter(Luck::odds),
                Codec.STRING.fieldOf("item").forGetter(Luck::item),
                Codec.INT.fieldOf("count").forGetter(Luck::count),
                Codec.STRING.fieldOf("game").forGetter(Luck::game),
                Codec.DOUBLE.optionalFieldOf("raw", 0.0).forGetter(Luck::raw),
                Codec.LONG.optionalFieldOf("tries", 0L).forGetter(Luck::tries))
            .apply(i, Luck::new));
    }

    /**
     * Mutable per-player record. The constructor copies every list and map into mutable
     * collections, so data decoded from immutable lists or maps can still be edited in place.
     */
    public static final class Account {
        /**
         * Every field is optional with a zero or empty default, so an account missing any key
         * still decodes. The field order here must match the private constructor's parameter order
         * used by Account::new.
         */
        public static final Codec<Account> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.optionalFieldOf("balance", 0L).forGetter(a -> a.balance),
                Entry.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(a -> a.items),
                Codec.LONG.optionalFieldOf("cases_opened", 0L).forGetter(a -> a.casesOpened),
                Codec.LONG.optionalFieldOf("spent", 0L).forGetter(a -> a.spent),
                Codec.LONG.optionalFieldOf("won", 0L).forGetter(a -> a.won),
                Codec.LONG.optionalFieldOf("sold", 0L).forGetter(a -> a.sold),
                Codec.LONG.optionalFieldOf("best", 0L).forGetter(a -> a.best),
                Codec.LONG.optionalFieldOf("upgrades", 0L).forGetter(a -> a.upgrades),
                Codec.LONG.optionalFieldOf("upgrades_won", 0L).forGetter(a -> a.upgradesWon),
                Codec.LONG.optionalFieldOf("table_cash", 0L).forGetter(a -> a.tableCash),
                Entry.CODEC.listOf().optionalFieldOf("table_items", List.of()).forGetter(a -> a.tableItems),
                Codec.INT.optionalFieldOf("table_streak", 0).forGetter(a -> a.tableStreak),
                Codec.STRING.optionalFieldOf("name", "").forGetter(a -> a.name),
                // Legacy single-luck state: read and folded into the matching game's entry, never written back.
                Luck.CODEC.optionalFieldOf("luck_tries", Luck.NONE).forGetter(a -> Luck.NONE),
                // Per-game try counters and luck states.
                Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("attempts", Map.of()).forGetter(a -> a.attempts),
                Codec.unboundedMap(Codec.STRING, Luck.CODEC).optionalFieldOf("luck_games", Map.of()).forGetter(a -> a.luck))
            .apply(i, Account::new));

        public long balance;
        public final List<Entry> items;
        public long casesOpened, spent, won, sold;
        public long best;
        public long upgrades, upgradesWon;
        public long tableCash;
        public final List<Entry> tableItems;
        public int tableStreak;

        /** Account name chosen by the player. Empty until set. */
        public String name;
        /** Per-game luck state. */
        public final Map<String, Luck> luck;
        /** Try counters, per game. */
        public final Map<String, Long> attempts;

        /** Best (lowest-odds) active luck state. */
        public Luck bestLuck() {
            // Starts at NONE and replaces only on strictly lower odds, so entries at 1.0 or above
            // are ignored and ties keep whichever the map yields first. With wheel at 0.8 and
            // cases at 0.5 the result is the cases entry; with an empty map it is NONE.
            Luck best = Luck.NONE;
            for (Luck l : luck.values()) if (l.odds() < best.odds()) best = l;
            return best;
        }

        /** Runtime-only value, not saved. */
        public transient double tableOdds = 1d;

        public Account() {
            // Passing Luck.NONE as the legacy value skips the migration, since its odds are not
            // below 1.
            this(0, List.of(), 0, 0, 0, 0, 0, 0, 0, 0, List.of(), 0, "", Luck.NONE, Map.of(), Map.of());
        }

        private Account(long balance, List<Entry> items, long casesOpened, long spent, long won, long sold,
                long best, long upgrades, long upgradesWon, long tableCash, List<Entry> tableItems, int tableStreak,
                String name, Luck legacy, Map<String, Long> attempts, Map<String, Luck> luck) {
            this.balance = balance;
            this.items = new ArrayList<>(items);
            this.casesOpened = casesOpened;
            this.spent = spent;
            this.won = won;
            this.sold = sold;
            this.best = best;
            this.upgrades = upgrades;
            this.upgradesWon = upgradesWon;
            this.tableCash = tableCash;
            this.tableItems = new ArrayList<>(tableItems);
            this.tableStreak = tableStreak;
            this.name = name;
            // The merge below writes into this copy; on equal odds the entry already in the map
            // wins. Example: an existing "wheel" luck at 0.6 and a legacy entry for game "wheel"
            // at 0.4 leave 0.4 under "wheel".
            this.luck = new HashMap<>(luck);
            // Migrate the old global luck to the game that could have produced it.
            if (legacy.odds() < 1) this.luck.merge(gameKey(legacy.game()), legacy,
                (a, b) -> a.odds() <= b.odds() ? a : b);
            this.attempts = new HashMap<>(attempts);
        }
    }

    /**
     * Accounts are keyed by the UUID's string form; next_id defaults to 1 so a fresh save starts
     * ids at 1.
     */
    public static final Codec<EconomyData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Account.CODEC).optionalFieldOf("accounts", Map.of()).forGetter(d -> d.accounts),
            Codec.LONG.optionalFieldOf("next_id", 1L).forGetter(d -> d.nextId),
            // What each player auto-sells, by item id; empty sets are not saved.
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.STRING.listOf()).optionalFieldOf("autosell", Map.of()).forGetter(d -> {
                // Builds a filtered copy rather than exposing the live sets, so players with empty
                // sets leave no key in the save.
                Map<UUID, List<String>> out = new HashMap<>();
                d.autosell.forEach((id, items) -> { if (!items.isEmpty()) out.put(id, List.copyOf(items)); });
                return out;
            }))
        .apply(i, EconomyData::new));

    /**
     * Saved under the id lordarix:economy, with no data-fix type.
     */
    public static final SavedDataType<EconomyData> TYPE = new SavedDataType<>(
        Lordarix.id("economy"), EconomyData::new, CODEC, null);

    private final Map<UUID, Account> accounts;
    private long nextId;
    /** Item ids each player auto-sells. */
    private final Map<UUID, Set<String>> autosell = new HashMap<>();

    public EconomyData() {
        this(Map.of(), 1, Map.of());
    }

    private EconomyData(Map<UUID, Account> accounts, long nextId, Map<UUID, List<String>> autosell) {
        // Copied into a HashMap so account() can add new players to data that was decoded from an
        // immutable map.
        this.accounts = new HashMap<>(accounts);
        this.nextId = nextId;
        // LinkedHashSet keeps the saved order and drops any repeated item id in the list.
        autosell.forEach((id, items) -> this.autosell.put(id, new LinkedHashSet<>(items)));
    }

    public Set<String> autosell(UUID player) {
        // Creates an empty set on first use without calling setDirty; callers that change the set
        // must mark the data dirty themselves.
        return autosell.computeIfAbsent(player, id -> new LinkedHashSet<>());
    }

    public Account account(UUID player) {
        // Unknown players get a fresh zeroed account, which is stored and marked dirty so it is
        // saved.
        Account account = accounts.get(player);
        if (account == null) {
            account = new Account();
            accounts.put(player, account);
            setDirty();
        }
        return account;
    }

    public Map<UUID, Account> accounts() {
        // The map itself cannot be changed through this view, but the Account objects it holds are
        // the live ones.
        return Collections.unmodifiableMap(accounts);
    }

    public long nextId() {
        // Returns the current value then advances it; on new data the first call returns 1 and the
        // next returns 2. Marking dirty ensures the advanced counter is saved, so ids are not
        // reissued after a restart.
        setDirty();
        return nextId++;
    }
}
