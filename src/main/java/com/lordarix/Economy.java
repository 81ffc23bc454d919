package com.lordarix;

import com.lordarix.net.Net.AutoSellList;
import com.lordarix.net.Net.AutoSold;
import com.lordarix.net.Net.Balances;
import com.lordarix.net.Net.BoardRow;
import com.lordarix.net.Net.CaseResult;
import com.lordarix.net.Net.CaseView;
import com.lordarix.net.Net.Catalog;
import com.lordarix.net.Net.Drop;
import com.lordarix.net.Net.DropView;
import com.lordarix.net.Net.EntryView;
import com.lordarix.net.Net.HubInfo;
import com.lordarix.net.Net.Leaderboard;
import com.lordarix.net.Net.Notice;
import com.lordarix.net.Net.SlotsResult;
import com.lordarix.net.Net.State;
import com.lordarix.net.Net.UpgradeResult;
import com.lordarix.net.Net.WheelResult;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The server-side economy: every gambling game runs here, with the server's own
 * random number generator, and the results (and the actual items) are sent to the
 * player's client to animate. The balance and unsold items live in {@link EconomyData}.
 */
public final class Economy {
	private Economy() {}

	private static final int FEED_SIZE = 24;
	private static final int PLAYER_SLOTS = 36; // hotbar plus main inventory
	/** Largest stake the wheel and the slots accept, in cents. */
	private static final long MAX_STAKE = 10_000_000L;

	private static MinecraftServer server;
	private static List<CaseView> cases = List.of();
	/** Most-recent-first feed of notable drops, sent to every client. */
	private static final ArrayDeque<Drop> recent = new ArrayDeque<>();

	/** Drops waiting to be announced, each with the server tick it is due at. */
	private record PendingDrop(long due, Drop drop, boolean global) {}

	private static final List<PendingDrop> pending = new ArrayList<>();

	public static void onServerStarted(MinecraftServer started) {
		// The hub is loaded before recompute, which ends by pushing the catalogue to players.
		server = started;
		GlobalHub.load();
		recompute(started);
	}

	public static void onServerStopped() {
		// Static state is reset so the next server started in this process begins with an empty
		// catalogue and feed, and publishes its own best luck afresh.
		server = null;
		cases = List.of();
		recent.clear();
		pending.clear();
		hubBest.clear();
	}

	/** Reprice every item and rebuild the case catalogue. */
	public static void recompute(MinecraftServer s) {
		server = s;
		ItemValues.compute(s);
		cases = Cases.views(s.registryAccess());
		// Set before rebuildDaily, which reads it to pick the day's case.
		dailyDay = LocalDate.now(ZoneOffset.UTC).toEpochDay();
		rebuildDaily();

		// Log the profit chance and top multiplier of every case.
		for (CaseView view : cases) {
			long total = Cases.totalWeight(view);
			long profitable = 0;
			long best = 0;
			for (DropView drop : view.drops()) {
				// A drop counts toward the profit chance when it is worth at least the price. With
				// a price of 1000 cents, drops of weight 30 out of 100 worth 1000 or more give
				// 30.0%, and a best drop of 5000 gives x5.0.
				if (drop.value() >= view.price()) {
					profitable += drop.weight();
				}
				best = Math.max(best, drop.value());
			}
			Lordarix.LOG.info(
					"Case {}: {} ({} drops) profit-chance {}% top x{}",
					view.id(),
					Money.format(view.price()),
					view.drops().size(),
					String.format(Locale.ROOT, "%.1f", 100.0 * profitable / total),
					String.format(Locale.ROOT, "%.1f", (double) best / view.price()));
		}

		// Push the fresh catalogue to everyone already connected.
		Catalog catalog = catalog();
		for (ServerPlayer player : s.getPlayerList().getPlayers()) {
			send(player, catalog);
		}
	}

	// ---- daily case ----

	private static long dailyDay = -1;

	/** Rebuild today's case and list it first. */
	private static void rebuildDaily() {
		CaseView daily = Cases.daily(dailyDay);
		List<CaseView> next = new ArrayList<>();
		// Any earlier daily case is removed first, so a rebuild never lists two.
		for (CaseView view : cases) {
			if (!view.id().equals("daily")) {
				next.add(view);
			}
		}
		// With no daily case for the day, the catalogue simply has none.
		if (daily != null) {
			next.add(0, daily);
			Lordarix.LOG.info(
					"Daily case for day {}: {} ({} drops)",
					dailyDay,
					Money.format(daily.price()),
					daily.drops().size());
		}
		cases = List.copyOf(next);
	}

	// ---- accounts ----

	private static EconomyData data() {
		// Creates the saved data on first access; needs a running server.
		return server.getDataStorage().computeIfAbsent(EconomyData.TYPE);
	}

	public static EconomyData.Account account(ServerPlayer player) {
		EconomyData.Account account = data().account(player.getUUID());
		String name = player.getName().getString();
		// The stored name follows the player's current name, which the leaderboard shows.
		if (!name.equals(account.name)) {
			account.name = name; // keep the board name fresh
		}
		return account;
	}

	/** Every player account on this world, for the leaderboards (offline included). */
	public static Map<UUID, EconomyData.Account> accounts() {
		// An empty map while no server is running.
		return server == null ? Map.of() : data().accounts();
	}

	private static void send(ServerPlayer player, CustomPacketPayload payload) {
		ServerPlayNetworking.send(player, payload);
	}

	private static Catalog catalog() {
		Map<Item, Double> table = ItemValues.table();
		List<String> ids = new ArrayList<>(table.size());
		double[] values = new double[table.size()];
		int i = 0;
		for (Map.Entry<Item, Double> entry : table.entrySet()) {
			ids.add(ItemValues.id(entry.getKey()));
			values[i++] = entry.getValue();
		}
		return new Catalog(ids, values, cases);
	}

	public static void onJoin(ServerPlayer player) {
		send(player, catalog());
		send(player, new AutoSellList(List.copyOf(data().autosell(player.getUUID()))));
		sendHubInfo(player);
		EconomyData.Account account = account(player);
		// Anything still held in the account is moved into the real inventory.
		if (!account.items.isEmpty()) {
			// Every held entry is moved out, so the account item list is empty after login.
			withdraw(
					player,
					account.items.stream().mapToLong(EconomyData.Entry::id).toArray());
		}
		// A wheel table left open is cashed out on re-login.
		if (tableValue(account) > 0) {
			cashOutWheel(player);
		}
		// Synced after withdrawing and cashing out, so the client sees the final state.
		sync(player);
		// Seed the player's view of *everyone* on this server, then keep it fresh.
		List<ServerPlayer> online = server.getPlayerList().getPlayers();
		List<UUID> ids = new ArrayList<>(online.size());
		long[] balances = new long[online.size()];
		for (int i = 0; i < online.size(); i++) {
			ids.add(online.get(i).getUUID());
			balances[i] = account(online.get(i)).balance;
		}
		send(player, new Balances(true, ids, balances));
		// Tells everyone else on the server about the new player's balance.
		broadcastBalance(player);
		// Late join: replay the feed, oldest drop first.
		var it = recent.descendingIterator();
		while (it.hasNext()) {
			send(player, it.next());
		}
	}

	/** Called every server tick: runs autosell, rolls the daily case and announces due drops. */
	public static void tick(MinecraftServer s) {
		GlobalHub.tick(s);

		// Autosell once a second.
		if (s.getTickCount() % 20 == 0) {
			// Every 20 ticks, which is once a second at the normal 20 ticks per second.
			for (ServerPlayer player : s.getPlayerList().getPlayers()) {
				autoSell(player);
			}
		}

		// Roll the daily case over at UTC midnight; the price and drops change with the day.
		if (s.getTickCount() % 100 == 0) {
			// Checked every 100 ticks (5 seconds at 20 ticks per second), so the rollover can
			// trail UTC midnight by up to that long.
			long day = LocalDate.now(ZoneOffset.UTC).toEpochDay();
			if (day != dailyDay) {
				dailyDay = day;
				rebuildDaily();
				Catalog catalog = catalog();
				for (ServerPlayer player : s.getPlayerList().getPlayers()) {
					send(player, catalog);
				}
			}
		}

		if (pending.isEmpty()) {
			return;
		}

		long now = s.getTickCount();
		Iterator<PendingDrop> it = pending.iterator();
		while (it.hasNext()) {
			PendingDrop next = it.next();
			// Pending drops are not sorted by due tick, so the whole list is scanned and entries
			// that are not yet due stay queued.
			if (next.due() > now) {
				continue;
			}
			it.remove();

			// It shows up in this server's live feed for everyone playing here …
			recent.addFirst(next.drop());
			// The feed keeps at most FEED_SIZE drops, removing the oldest from the tail.
			while (recent.size() > FEED_SIZE) {
				recent.removeLast();
			}
			for (ServerPlayer player : s.getPlayerList().getPlayers()) {
				send(player, next.drop());
			}

			// … and, if it is global, is published to the hub at the same moment.
			if (next.global()) {
				GlobalHub.publish(next.drop());
			}
		}
	}

	// ---- the multiplayer hub: cross-server luck & feed ----

	/** Account key for one game. */
	private static String attemptKey(String game) {
		return EconomyData.gameKey(game);
	}

	/** Best individual normalized odds this server has broadcast, per player+game. */
	private static final Map<String, Double> hubBest = new HashMap<>();

	/** Record {@code times} attempts at a game. */
	private static void attempt(EconomyData.Account account, String game, int times) {
		account.attempts.merge(attemptKey(game), (long) times, Long::sum);
	}

	/**
	 * Luck comparable across different attempt counts, as the probability of getting this
	 * good at least once in that many tries.
	 */
	static double adjusted(double odds, long tries) {
		// At least one try, so a missing or zero count scores as a single attempt. With odds 0.01
		// over 100 tries the score is 1 − 0.99^100 ≈ 0.634, while the same hit on the first try
		// scores 0.01.
		long n = Math.max(1, tries);
		// -expm1 keeps this accurate for tiny odds, where the direct form rounds to zero.
		return -Math.expm1(n * Math.log1p(-odds));
	}

	/**
	 * Note a personal-best event for this player and, if it beats everything this server has
	 * published for them in this game, publish it to the cross-server hub.
	 *
	 * <p>The raw chance is adjusted by how many times the player has played this game, and the
	 * result is stored in the account as a leaderboard candidate.
	 */
	private static void luck(
			ServerPlayer player, EconomyData.Account account, double odds, String item, int count, String game) {
		// Only odds strictly between 0 and 1 are recorded, published or stored.
		if (odds <= 0 || odds >= 1) {
			return;
		}
		long tries =
				Math.max(1, account.attempts.getOrDefault(attemptKey(game), 1L));
		// A lower score is luckier. The merge below still compares raw odds, so a rarer hit
		// replaces an easier one whatever their try counts.
		double score = adjusted(odds, tries);
		// Keep one personal best per player and game: the rarer hit wins.
		account.luck.merge(
				attemptKey(game),
				new EconomyData.Luck(score, item, count, game, odds, tries),
				(old, hit) -> hit.raw() < old.raw() || old.raw() <= 0 ? hit : old);
		String key = player.getUUID() + "/" + game;
		// The remembered best starts at 1.0, so the first valid score for a player and game is
		// always published and later ones only if strictly lower. This map is held in memory only.
		if (score < hubBest.getOrDefault(key, 1.0)) {
			hubBest.put(key, score);
			GlobalHub.publishLuck(player, score, odds, tries, item, count, game);
		}
	}

	/** Only the singleplayer owner or a game master may answer the hub consent prompt. */
	private static boolean mayAnswerHub(ServerPlayer player) {
		// Either the singleplayer owner or a player with game master permission.
		return server.isSingleplayerOwner(player.nameAndId())
				|| player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
	}

	/** Sends the hub consent state. */
	public static void sendHubInfo(ServerPlayer player) {
		send(player, new HubInfo(GlobalHub.consent(), mayAnswerHub(player)));
	}

	/** Applies a global-consent answer from a player who is actually allowed to give it. */
	public static void answerHub(ServerPlayer player, boolean agreed) {
		// An answer from anyone else is ignored without a notice.
		if (!mayAnswerHub(player)) {
			return;
		}
		GlobalHub.setConsent(agreed);
		// The remembered best-luck begins fresh for whatever the new choice shares.
		hubBest.clear();
		for (ServerPlayer online : server.getPlayerList().getPlayers()) {
			sendHubInfo(online);
		}
	}

	/** Puts a drop from another server into this server's feed. */
	public static void broadcastRemote(Drop drop) {
		// Remote drops are dropped while no server runs, and are shown here without being
		// published again.
		if (server == null) {
			return;
		}
		recent.addFirst(drop);
		while (recent.size() > FEED_SIZE) {
			recent.removeLast();
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			send(player, drop);
		}
	}

	/**
	 * Answers a leaderboard query: each player's best single luck in one game (or overall).
	 * The local board is sent right away; the global board follows when the hub is enabled.
	 */
	public static void leaderboard(ServerPlayer player, String game) {
		String filter =
				switch (game) {
					// Any unknown game name falls back to the combined board.
					case "cases", "upgrader", "wheel", "slots" -> game;
					default -> "all";
				};
		List<BoardRow> local = new ArrayList<>();
		for (EconomyData.Account account : accounts().values()) {
			EconomyData.Luck luck = filter.equals("all")
					? account.bestLuck()
					: account.luck.getOrDefault(filter, EconomyData.Luck.NONE);
			// Accounts without a name, and hits with odds of 1 or more, are left off the board.
			if (account.name != null && !account.name.isEmpty() && !(luck.odds() >= 1)) {
				local.add(new BoardRow(
						account.name,
						luck.odds(),
						luck.item(),
						luck.count(),
						luck.game(),
						"",
						false,
						luck.raw(),
						luck.tries()));
			}
		}
		// Ascending odds put the rarest hit first; at most 25 rows are kept.
		local.sort(Comparator.comparingDouble(BoardRow::odds));

		// Copied so that the later global reply sends the same local rows.
		List<BoardRow> top = List.copyOf(local.subList(0, Math.min(25, local.size())));
		// Consent state first, then the local board.
		sendHubInfo(player);
		send(player, new Leaderboard(filter, top, List.of(), GlobalHub.enabled() ? "loading" : "off"));
		if (GlobalHub.enabled()) {
			// The reply carries the same local rows together with the global rows and the hub
			// status.
			GlobalHub.board(server, filter, global -> send(player, new Leaderboard(filter, top, global, GlobalHub.status())));
		}
	}

	/** Queue a notable drop to be announced in {@code ticks} ticks. */
	private static void schedule(ServerPlayer player, int ticks, Drop drop) {
		// The due tick is the current tick plus the delay; every scheduled drop is also published
		// to the hub when due.
		pending.add(new PendingDrop(server.getTickCount() + ticks, drop, true));
	}

	/** Push the player's own stats and inventory to the client. */
	public static void sync(ServerPlayer player) {
		EconomyData.Account account = account(player);
		List<EntryView> items = new ArrayList<>(account.items.size());
		for (EconomyData.Entry entry : account.items) {
			items.add(new EntryView(entry.id(), ItemValues.id(entry.item()), entry.count(), entry.ench()));
		}
		send(player, new State(
				account.balance,
				items,
				new long[] {
					account.casesOpened,
					account.spent,
					account.won,
					account.sold,
					account.best,
					account.upgrades,
					account.upgradesWon
				}));
	}

	private static void broadcastBalance(ServerPlayer player) {
		Balances update = new Balances(false, List.of(player.getUUID()), new long[] {account(player).balance});
		for (ServerPlayer other : server.getPlayerList().getPlayers()) {
			send(other, update);
		}
	}

	private static void notice(ServerPlayer player, String key, String arg, boolean error) {
		send(player, new Notice(key, arg, error));
	}

	/** Mark the account dirty, re-sync, and tell everyone the (new) balance. */
	private static void changed(ServerPlayer player) {
		data().setDirty();
		sync(player);
		broadcastBalance(player);
	}

	private static Set<Long> idSet(long[] ids) {
		Set<Long> set = new HashSet<>();
		for (long id : ids) {
			set.add(id);
		}
		return set;
	}

	// ---- selling ----

	/** Sell the selected account entries at the sell price. */
	public static void sellEntries(ServerPlayer player, long[] ids) {
		EconomyData.Account account = account(player);
		Set<Long> wanted = idSet(ids);

		long total = 0;
		int sold = 0;
		Iterator<EconomyData.Entry> it = account.items.iterator();
		while (it.hasNext()) {
			EconomyData.Entry entry = it.next();
			if (wanted.contains(entry.id())) {
				// Raw worth is summed first and the sell price is applied once to the total.
				total += value(entry);
				it.remove();
				sold++;
			}
		}
		if (sold == 0) {
			notice(player, "nothing_to_sell", "", true);
			// Also sent when nothing matched, so stale client entries disappear.
			sync(player); // heal any client/server mismatch
			return;
		}

		total = Rules.sellPrice(total);
		account.balance += total;
		account.sold += total;
		notice(player, "sold", Money.format(total), false);
		changed(player);
	}

	// ---- placing account items back to real inventory slots ----

	/** The entry's item with its stored enchantments applied. */
	public static ItemStack template(EconomyData.Entry entry) {
		ItemStack stack = new ItemStack(entry.item());
		return server == null ? stack : Enchants.apply(stack, entry.ench(), server.registryAccess());
	}

	/** Worth of an account entry. */
	public static long value(EconomyData.Entry entry) {
		return Valuation.entryValue(template(entry), entry.count(), ItemValues::unit);
	}

	/**
	 * Moves the selected account items into the player's inventory. Unlike selling,
	 * worth is irrelevant here: the item is simply moved, no cash changes hands.
	 */
	public static void withdraw(ServerPlayer player, long[] ids) {
		EconomyData.Account account = account(player);
		Set<Long> wanted = idSet(ids);

		int withdrawn = 0;
		Iterator<EconomyData.Entry> it = account.items.iterator();
		while (it.hasNext()) {
			EconomyData.Entry entry = it.next();
			if (!wanted.contains(entry.id())) {
				continue;
			}
			int left = entry.count();
			ItemStack template = template(entry); // carries the enchantments
			// At least 1, so the loop below always ends. 100 items with a stack size of 16 are
			// placed as six stacks of 16 and one of 4.
			int stackSize = Math.max(1, template.getMaxStackSize());
			while (left > 0) {
				int n = Math.min(stackSize, left);
				player.getInventory().placeItemBackInInventory(template.copyWithCount(n));
				left -= n;
			}
			it.remove();
			withdrawn++;
		}
		if (withdrawn > 0) {
			changed(player);
		}
	}

	/** Sell stacks straight from inventory slots; each slot must still hold the claimed item. */
	public static void sellSlots(ServerPlayer player, int[] slots, List<String> items, int[] counts) {
		// Arrays of different lengths refuse the whole sale without a notice.
		if (slots.length != items.size() || slots.length != counts.length) {
			return;
		}
		EconomyData.Account account = account(player);
		Inventory inventory = player.getInventory();
		long total = 0;
		for (int i = 0; i < slots.length; i++) {
			int slot = slots[i];
			// Only slots 0 to 35 can be sold; other slots are skipped.
			if (slot < 0 || slot >= PLAYER_SLOTS) {
				continue;
			}
			ItemStack stack = inventory.getItem(slot);
			if (stack.isEmpty() || !ItemValues.id(stack.getItem()).equals(items.get(i))) {
				continue;
			}
			// The count is clamped to between 1 and the stack size, so 100 on a stack of 64 sells
			// 64 and 0 sells 1.
			int amount = Math.max(1, Math.min(counts[i], stack.getCount()));
			long value = Valuation.stackValue(stack.copyWithCount(amount), ItemValues::unit);
			// A worthless stack stays in its slot.
			if (value > 0) {
				stack.shrink(amount);
				total += value;
			}
		}
		if (total == 0) {
			notice(player, "nothing_to_sell", "", true);
			return;
		}

		total = Rules.sellPrice(total);
		account.balance += total;
		account.sold += total;
		notice(player, "sold", Money.format(total), false);
		changed(player);
	}

	// ---- autosell ----

	/** Players whose autosell waits until their inventory is full. */
	private static final Set<UUID> autosellWhenFull = new HashSet<>();
	/** Most items one player may have on the autosell list. */
	private static final int AUTOSELL_MAX = 64;

	public static void onLeave(ServerPlayer player) {
		autosellWhenFull.remove(player.getUUID());
	}

	/** A stack with no damage, no custom name and no extra worth (such as enchantments). */
	private static boolean plain(ItemStack stack) {
		return !stack.isDamaged()
				&& !stack.has(DataComponents.CUSTOM_NAME)
				&& Valuation.extrasValue(stack.copyWithCount(1), ItemValues::unit) == 0;
	}

	/** Whether autosell waits until the inventory is full. */
	public static void prefs(ServerPlayer player, boolean whenFull) {
		if (whenFull) {
			autosellWhenFull.add(player.getUUID());
		} else {
			autosellWhenFull.remove(player.getUUID());
		}
	}

	public static void toggleAutoSell(ServerPlayer player, String id, boolean on) {
		Item item = ItemValues.item(id);
		Set<String> list = data().autosell(player.getUUID());
		if (on) {
			// Blocked items, items without a price or a full list are refused without a notice.
			if (ItemValues.blocked(item) || ItemValues.unit(item) <= 0 || list.size() >= AUTOSELL_MAX) {
				return;
			}
			// The id is stored in the form ItemValues gives it, while removal uses the id exactly
			// as sent.
			list.add(ItemValues.id(item));
		} else {
			list.remove(id);
		}
		data().setDirty();
		send(player, new AutoSellList(List.copyOf(list)));
		if (on) {
			// Turning an item on sells any matching stacks right away.
			autoSell(player);
		}
	}

	/** Sells every plain stack on the player's autosell list from the inventory. */
	private static void autoSell(ServerPlayer player) {
		Set<String> list = data().autosell(player.getUUID());
		// Spectators are never autosold.
		if (list.isEmpty() || player.isSpectator()) {
			return;
		}
		Inventory inventory = player.getInventory();
		// In when-full mode, do nothing while a slot is still free.
		if (autosellWhenFull.contains(player.getUUID()) && inventory.getFreeSlot() >= 0) {
			// getFreeSlot returns -1 only when no slot is free.
			return;
		}

		long total = 0;
		int count = 0;
		for (int slot = 0; slot < PLAYER_SLOTS; slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!stack.isEmpty()
					&& list.contains(ItemValues.id(stack.getItem()))
					&& plain(stack)
					&& Valuation.stackValue(stack, ItemValues::unit) > 0) {
				// The whole stack is sold at once.
				total += Valuation.stackValue(stack, ItemValues::unit);
				count += stack.getCount();
				// The whole stack is cleared from its slot.
				inventory.setItem(slot, ItemStack.EMPTY);
			}
		}
		if (total == 0) {
			return;
		}

		long payout = Rules.sellPrice(total);
		EconomyData.Account account = account(player);
		account.balance += payout;
		account.sold += payout;
		send(player, new AutoSold(count, payout));
		changed(player);
	}

	// ---- cases ----

	private static CaseView findCase(String id) {
		for (CaseView view : cases) {
			if (view.id().equals(id)) {
				return view;
			}
		}
		return null;
	}

	/** Open one to five cases at once; the server rolls every drop. */
	public static void openCase(ServerPlayer player, String caseId, int count, boolean fast) {
		CaseView view = findCase(caseId);
		// Between one and five cases per opening.
		if (view == null || count < 1 || count > 5) {
			notice(player, "case_unknown", "", true);
			return;
		}
		EconomyData.Account account = account(player);
		long cost = view.price() * count;
		if (account.balance < cost) {
			notice(player, "no_money", "", true);
			return;
		}
		// An account holds at most 500 entries, counting the ones about to be added.
		if (account.items.size() + count > 500) {
			notice(player, "inventory_full", "", true);
			return;
		}

		EconomyData data = data();
		RandomSource random = player.getRandom();
		Cases.totalWeight(view);
		int[] picks = new int[count];
		long[] entryIds = new long[count];
		// Paid once up front for all the cases opened.
		account.balance -= cost;
		account.spent += cost;
		account.casesOpened += count;
		attempt(account, caseId, count);

		for (int k = 0; k < count; k++) {
			int index = Cases.roll(view, random);
			DropView drop = view.drops().get(index);
			EconomyData.Entry entry = new EconomyData.Entry(
					data.nextId(), ItemValues.item(drop.item()), drop.count(), drop.ench());
			account.items.add(entry);
			account.won += drop.value();
			account.best = Math.max(account.best, drop.value());
			luck(player, account, Cases.luckOf(view, drop), drop.item(), drop.count(), caseId);
			picks[k] = index;
			entryIds[k] = entry.id();
			// The drop's worth as a multiple of the price decides the tier: 3000 on a 1000 case is
			// ×3.0.
			int tier = Valuation.tierOfMultiplier((double) drop.value() / view.price());
			if (tier >= 3) {
				// Tier 3 and above is announced after 45 ticks in fast mode or 130 otherwise.
				schedule(player, fast ? 45 : 130, new Drop(player.getName().getString(), drop.item(), drop.count(), drop.value(), tier, caseId));
			}
		}

		send(player, new CaseResult(caseId, picks, entryIds, fast));
		changed(player);
	}

	// ---- upgrader: stake items for a better one ----

	/**
	 * Stakes account entries and inventory slots for a chance at the target item. The
	 * chance comes from {@link Valuation#upgradeChance} and must lie between 0.5% and 80%;
	 * anything outside is refused before any stake is consumed.
	 */
	public static void upgrade(
			ServerPlayer player,
			long[] ids,
			int[] slots,
			int[] slotCounts,
			List<String> slotItems,
			String targetId,
			int count) {
		EconomyData.Account account = account(player);
		Set<Long> wanted = idSet(ids);
		Set<Integer> wantedSlots = new HashSet<>();
		for (int slot : slots) {
			wantedSlots.add(slot);
		}

		int inputs = wanted.size() + wantedSlots.size();
		// A repeated id or slot makes its set smaller than its array, which refuses the whole
		// upgrade; at most 10 distinct inputs are allowed.
		if (inputs == 0 || inputs > 10 || wanted.size() != ids.length || wantedSlots.size() != slots.length || slots.length != slotItems.size() || slots.length != slotCounts.length) {
			notice(player, "stake_changed", "", true);
			return;
		}

		List<EconomyData.Entry> stake =
				account.items.stream().filter(entry -> wanted.contains(entry.id())).toList();
		Item target = ItemValues.item(targetId);
		double unit = ItemValues.unit(target);
		// A size mismatch means at least one claimed id is no longer in the account. The count
		// limit of 2304 equals 36 slots × 64.
		if (stake.size() != wanted.size() || unit <= 0 || count < 1 || count > 2304) {
			notice(player, "bad_target", "", true);
			// Resync in case the client still shows entries that are gone.
			sync(player);
			return;
		}

		long in = 0;
		for (EconomyData.Entry entry : stake) {
			in += value(entry);
		}
		// The slot stakes must be exactly what the client claimed: same item, and no more
		// than the stack currently holds.
		Inventory inventory = player.getInventory();
		for (int i = 0; i < slots.length; i++) {
			int slot = slots[i];
			ItemStack stack = slot >= 0 && slot < PLAYER_SLOTS ? inventory.getItem(slot) : ItemStack.EMPTY;
			int amount = slotCounts[i];
			if (stack.isEmpty() || amount < 1 || amount > stack.getCount() || !ItemValues.id(stack.getItem()).equals(slotItems.get(i))) {
				notice(player, "stake_changed", "", true);
				return;
			}
			long value = Valuation.stackValue(stack.copyWithCount(amount), ItemValues::unit);
			if (value <= 0) {
				notice(player, "stake_worthless", "", true);
				return;
			}
			in += value;
		}
		long out = Valuation.entryValue(target, count, ItemValues::unit);
		double chance = Valuation.upgradeChance(in, out, ItemValues.illegal(target));
		if (chance < 0.005 || chance > 0.8) {
			// Refused before anything is consumed.
			notice(player, "upgrade_range", "", true);
			return;
		}
		RandomSource random = player.getRandom();
		// The outcome is drawn before the stake is removed, but nothing between here and the
		// removal can return, so once this line runs the stake is always consumed.
		boolean win = random.nextDouble() < chance;
		account.items.removeAll(stake);
		for (int i = 0; i < slots.length; i++) {
			// Each slot was checked above to hold at least this many of the claimed item.
			inventory.getItem(slots[i])
					.shrink(slotCounts[i]);
		}
		// The whole stake counts as spent.
		account.upgrades++;
		attempt(account, "upgrader", 1);
		// The whole stake value counts as spent, win or lose.
		account.spent += in;
		long entryId = -1;
		if (win) {
			EconomyData.Entry entry = new EconomyData.Entry(data().nextId(), target, count);
			account.items.add(entry);
			entryId = entry.id();
			account.upgradesWon++;
			luck(player, account, chance, targetId, count, "upgrader");
			account.won += out;
			account.best = Math.max(account.best, out);
			// A win is announced after 95 ticks.
			schedule(player, 95, new Drop(player.getName().getString(), targetId, count, out, Valuation.tierOfValue(out), "upgrader"));
		}
		send(player, new UpgradeResult(win, (float) chance, landingAngle(random, chance, win), entryId));
		changed(player);
	}

	/** Needle angle: inside the chance zone on a win, outside it on a loss, often just past the edge. */
	private static float landingAngle(RandomSource random, double chance, boolean win) {
		// The chance becomes a zone in degrees. At 0.25 the zone is 90°, so a win lands between
		// 5.4° and 84.6°.
		float zone = (float) (chance * 360.0);
		if (win) {
			// Land anywhere inside the chance window, away from the hard edges.
			return zone * (0.06f + random.nextFloat() * 0.88f);
		}
		float rest = 360f - zone;
		if (random.nextFloat() < 0.33f) {
			// About a third of losses stop 1° to 8° past the zone edge, but never beyond half of
			// the remaining arc.
			return zone + Math.min(rest * 0.5f, 1f + random.nextFloat() * 7f);
		}
		// Other losses spread over the remaining arc; at 0.25 that is 100.8° to 349.2°.
		return zone + rest * (0.04f + random.nextFloat() * 0.92f);
	}

	// ---- wheel of fortune: multi-round, the client only animates the spin ----

	/**
	 * Stake inventory items on the wheel and spin once. Only items can be staked; the
	 * table then holds the stake until it is lost or cashed out.
	 */
	public static void spinWheel(
			ServerPlayer player, long cash, int[] slots, int[] slotCounts, List<String> slotItems) {
		EconomyData.Account account = account(player);
		// One table at a time: a new stake is refused while cash or items remain on it.
		if (!account.tableItems.isEmpty() || account.tableCash > 0) {
			notice(player, "wheel_busy", "", true);
			return;
		}
		// Only items may be staked: any cash, mismatched arrays or more than 10 slots are refused.
		if (cash != 0 || slots.length != slotCounts.length || slots.length != slotItems.size() || slots.length > 10) {
			notice(player, "wheel_items_only", "", true);
			return;
		}
		Set<Integer> seen = new HashSet<>();
		Inventory inventory = player.getInventory();
		long stake = 0;
		for (int i = 0; i < slots.length; i++) {
			int slot = slots[i];
			int amount = slotCounts[i];
			ItemStack stack = slot >= 0 && slot < PLAYER_SLOTS ? inventory.getItem(slot) : ItemStack.EMPTY;
			// A slot listed twice is refused through the seen set.
			if (!seen.add(slot) || stack.isEmpty() || amount < 1 || amount > stack.getCount() || !ItemValues.id(stack.getItem()).equals(slotItems.get(i))) {
				notice(player, "stake_changed", "", true);
				return;
			}
			long value = Valuation.stackValue(stack.copyWithCount(amount), ItemValues::unit);
			if (value <= 0) {
				notice(player, "stake_worthless", "", true);
				return;
			}
			stake += value;
		}
		// The stake must be worth between 1 and MAX_STAKE cents; with no slots nothing reaches the table.
		if (stake <= 0) {
			notice(player, "table_empty", "", true);
			return;
		}
		if (stake > MAX_STAKE) {
			notice(player, "bet_too_big", Money.format(MAX_STAKE), true);
			return;
		}
		if (account.balance < cash) {
			notice(player, "no_money", "", true);
			return;
		}
		account.balance -= cash;
		account.tableCash = cash;
		for (int i = 0; i < slots.length; i++) {
			ItemStack stack = inventory.getItem(slots[i]);
			// The item and its enchantments are read before the shrink below, because a stack
			// shrunk to zero reports as empty and no longer carries its item.
			account.tableItems.add(new EconomyData.Entry(
					data().nextId(), stack.getItem(), slotCounts[i], Enchants.encode(stack)));
			stack.shrink(slotCounts[i]); // held on the table for the round
		}
		account.spent += stake;
		// A new table starts its streak and compounded odds afresh.
		account.tableStreak = 0;
		account.tableOdds = 1.0;
		roll(player, account, stake);
	}

	/** Spin again with everything currently on the table. */
	public static void spinWheelAgain(ServerPlayer player) {
		EconomyData.Account account = account(player);
		long stake = tableValue(account);
		if (stake <= 0) {
			notice(player, "table_empty", "", true);
			return;
		}
		// A table that has grown past MAX_STAKE can no longer spin and can only be cashed out.
		if (stake > MAX_STAKE) {
			notice(player, "wheel_capped", "", true);
			return;
		}
		roll(player, account, stake);
	}

	/**
	 * One spin on the table: a zero slice clears it, any other multiplies the table's cash
	 * and item counts, with fractions of an item paid out as cash.
	 */
	private static void roll(ServerPlayer player, EconomyData.Account account, long stake) {
		attempt(account, "wheel", 1);
		RandomSource random = player.getRandom();
		int slice = Wheel.roll(random);
		double multiplier = Wheel.SLICES.get(slice).multiplier();
		// A zero slice empties the table; its stake was already counted as spent.
		if (multiplier <= 0) {
			clearTable(account);
		} else {
			// Cash and item counts are both scaled and floored. With 3 items worth 200 cents each
			// on a ×1.5 slice, the 4.5 items become 4 items plus floor(0.5 × 200) = 100 cents of
			// cash.
			long cash = (long) Math.floor(account.tableCash * multiplier);
			List<EconomyData.Entry> next = new ArrayList<>();
			for (EconomyData.Entry entry : account.tableItems) {
				double exact = entry.count() * multiplier;
				int whole = (int) Math.floor(exact);
				// The worth of a single item, with its enchantments, prices the fractional part.
				long each = value(new EconomyData.Entry(entry.id(), entry.item(), 1, entry.ench()));
				cash += (long) Math.floor((exact - whole) * each);
				// An entry scaled below one whole item is dropped; only its fraction survives, as
				// cash.
				if (whole > 0) {
					next.add(new EconomyData.Entry(entry.id(), entry.item(), whole, entry.ench()));
				}
			}
			account.tableCash = cash;
			account.tableItems.clear();
			account.tableItems.addAll(next);
			account.tableStreak++;
			// The odds compound over the streak, so two spins at 0.5 each record a 0.25 hit, and
			// the streak length is stored as the count.
			account.tableOdds *= Wheel.luckOf(multiplier);
			String icon = account.tableItems.isEmpty()
					? "minecraft:gold_ingot"
					: ItemValues.id(account.tableItems.get(0).item());
			if (account.tableOdds < 1.0) {
				luck(player, account, account.tableOdds, icon, account.tableStreak, "wheel");
			}
		}
		long payout = tableValue(account);
		// Slices of ×5 or more are announced after 110 ticks with the whole table value after the
		// spin.
		if (multiplier >= 5) {
			String icon = account.tableItems.isEmpty()
					? "minecraft:gold_ingot"
					: ItemValues.id(account.tableItems.get(0).item());
			schedule(player, 110, new Drop(player.getName().getString(), icon, 1, payout, Valuation.tierOfMultiplier(multiplier), "wheel"));
		}
		send(player, new WheelResult(
				slice,
				Wheel.landingAngle(slice, random),
				stake,
				payout,
				tableIds(account),
				tableCounts(account),
				account.tableCash,
				account.tableStreak));
		changed(player);
	}

	/** Pay out the table: its cash to the balance, its items into the inventory. */
	public static void cashOutWheel(ServerPlayer player) {
		EconomyData.Account account = account(player);
		long value = tableValue(account);
		// An empty or worthless table is still cleared, which also resets the streak.
		if (value <= 0) {
			clearTable(account);
			return;
		}
		// Table cash goes to the balance and the items to the inventory; won counts the whole
		// table value.
		account.balance += account.tableCash;
		for (EconomyData.Entry entry : account.tableItems) {
			ItemStack template = template(entry);
			int left = entry.count();
			int stackSize = Math.max(1, template.getMaxStackSize());
			while (left > 0) {
				int n = Math.min(stackSize, left);
				player.getInventory().placeItemBackInInventory(template.copyWithCount(n));
				left -= n;
			}
		}
		account.won += value;
		account.best = Math.max(account.best, value);
		clearTable(account);
		changed(player);
	}

	private static void clearTable(EconomyData.Account account) {
		account.tableCash = 0;
		account.tableItems.clear();
		account.tableStreak = 0;
	}

	public static long tableValue(EconomyData.Account account) {
		// Recomputed from current item prices on every call, so repricing changes a held table's
		// worth.
		long total = account.tableCash;
		for (EconomyData.Entry entry : account.tableItems) {
			total += value(entry);
		}
		return total;
	}

	private static List<String> tableIds(EconomyData.Account account) {
		List<String> ids = new ArrayList<>();
		for (EconomyData.Entry entry : account.tableItems) {
			ids.add(ItemValues.id(entry.item()));
		}
		return ids;
	}

	private static int[] tableCounts(EconomyData.Account account) {
		int[] counts = new int[account.tableItems.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = account.tableItems.get(i).count();
		}
		return counts;
	}

	// ---- slots: server-generated reels ----

	public static void spinSlots(
			ServerPlayer player, long cash, int[] slots, int[] slotCounts, List<String> slotItems) {
		EconomyData.Account account = account(player);
		// Slots take cash only; any item stake is refused.
		if (cash <= 0 || slots.length != 0 || slotCounts.length != 0 || !slotItems.isEmpty()) {
			notice(player, "slots_cash_only", "", true);
			return;
		}
		long stake = cash;
		if (stake > MAX_STAKE) {
			notice(player, "bet_too_big", Money.format(MAX_STAKE), true);
			return;
		}
		if (account.balance < cash) {
			notice(player, "no_money", "", true);
			return;
		}
		account.balance -= cash;
		attempt(account, "slots", 1);
		RandomSource random = player.getRandom();
		int[] symbols = new int[Slots.REELS];
		for (int i = 0; i < symbols.length; i++) {
			symbols[i] = Slots.roll(random);
		}
		double multiplier = Slots.payoutMultiplier(symbols);
		if (multiplier > 0) {
			// The best run's symbol and length describe the hit on the leaderboard.
			int[] run = Slots.bestRun(symbols);
			luck(player, account, Slots.luckOf(multiplier), ItemValues.id(Slots.SYMBOLS.get(run[0]).item()), run[1], "slots");
		}
		// The payout is floored to whole cents: a stake of 333 at ×1.5 pays 499.
		long payout = (long) Math.floor(stake * multiplier);
		account.balance += payout;
		account.spent += stake;
		account.won += payout;
		account.best = Math.max(account.best, payout);
		// A ×5 or better spin is announced after 120 ticks.
		if (multiplier >= 5) {
			schedule(
					player,
					120,
					new Drop(
							player.getName().getString(),
							ItemValues.id(Slots.SYMBOLS.get(Slots.bestRun(symbols)[0]).item()),
							Slots.matches(symbols),
							payout,
							Valuation.tierOfMultiplier(multiplier),
							"slots"));
		}
		send(player, new SlotsResult(symbols, stake, payout));
		changed(player);
	}

	// ---- admin: add / set / take a player's cash ----

	/**
	 * Change a player's funds: {@code +1} adds, {@code -1} takes (never below 0), and
	 * anything else sets the balance. Returns the player's new balance.
	 */
	public static long adjustBalance(ServerPlayer player, long cents, int mode) {
		EconomyData.Account account = account(player);
		account.balance = switch (mode) {
			case 1 -> account.balance + cents;
			// Taking is clamped at zero; adding and setting are not clamped.
			case -1 -> Math.max(0, account.balance - cents);
			default -> cents;
		};
		changed(player);
		return account.balance;
	}

	/** Pay {@code cents} from one player to another. */
	public static boolean transfer(ServerPlayer from, ServerPlayer to, long cents) {
		EconomyData.Account source = account(from);
		// Zero, negative or unaffordable amounts return false without a notice.
		if (cents <= 0 || source.balance < cents) {
			return false;
		}
		source.balance -= cents;
		account(to).balance += cents;
		changed(from);
		changed(to);
		notice(to, "received", Money.format(cents), false);
		return true;
	}
}
