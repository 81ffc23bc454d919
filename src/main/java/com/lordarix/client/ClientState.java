package com.lordarix.client;

import com.lordarix.Enchants;
import com.lordarix.Valuation;
import com.lordarix.net.Net;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ClientState {

	private ClientState() {}

	// ---- economy mirror ----

	public static final Map<Item, Double> values = new HashMap<>();
	public static List<Item> catalog = List.of();
	/** Per catalog item: "name id" lowercased, built once per catalog. */
	public static final Map<Item, String> searchText = new HashMap<>();
	public static List<Net.CaseView> cases = List.of();
	public static boolean catalogReady;

	public static long balance;
	public static List<Net.EntryView> items = List.of();
	public static long[] stats = new long[7];

	public static final Map<UUID, Long> balances = new HashMap<>();

	/** Newest first. */
	public static final ArrayDeque<FeedCard> feed = new ArrayDeque<>();

	public static final List<Toast> toasts = new ArrayList<>();

	/** While a result is showing, item updates are held back until release(). */
	public static boolean holding;
	private static List<Net.EntryView> heldItems;

	// ---- pending result, consumed by the screen on its next frame ----

	public static Net.CaseResult pendingCase;
	public static Net.UpgradeResult pendingUpgrade;
	public static Net.WheelResult pendingWheel;
	public static Net.SlotsResult pendingSlots;

	// ---- leaderboard ----

	public static Net.Leaderboard leaderboard;
	public static int hubConsent = 0;
	public static boolean hubCanAnswer;

	public record FeedCard(Net.Drop drop, long arrivedMs) {}

	public record Toast(String text, boolean error, long startMs) {}

	// ---- derived ----

	private static final Map<Item, ItemStack> stacks = new HashMap<>();
	/** "<item>|<ench>" — enchanted copies. */
	private static final Map<String, ItemStack> ENCHANTED = new HashMap<>();

	/** The server's autosell list, as item ids. */
	public static List<String> autosell = List.of();

	/** Set while tooltipLines builds a tooltip, so the price line is left out. */
	public static boolean ownPriceLine;

	public static List<Component> tooltipLines(ItemStack stack) {
		ownPriceLine = true;
		try {
			return new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), stack));
		} finally {
			ownPriceLine = false;
		}
	}

	public static double unit(Item item) {
		Double value = values.get(item);
		return value == null ? 0.0 : value;
	}

	public static Item item(String id) {
		return ITEMS.computeIfAbsent(id, key -> {
			Identifier identifier = Identifier.tryParse(key);
			return identifier == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(identifier);
		});
	}

	private static final Map<String, Item> ITEMS = new HashMap<>();

	/** The cached copy — fine where it is only read. The returned stack is SHARED
	 *  and mutations are FORBIDDEN: a mutating caller must copy, or it corrupts
	 *  every later use. */
	public static ItemStack stack(Item item) {
		return stacks.computeIfAbsent(item, ItemStack::new);
	}

	public static ItemStack stack(String id) {
		return stack(item(id));
	}

	/** A cached copy carrying the given enchantments, built on the current
	 *  level's registries; plain when there is no level. */
	public static ItemStack stack(String id, String ench) {
		if (ench == null || ench.isEmpty()) {
			return stack(id);
		}
		Minecraft client = Minecraft.getInstance();
		if (client.level == null) {
			return stack(id);
		}
		return ENCHANTED.computeIfAbsent(id + "|" + ench,
				key -> Enchants.apply(new ItemStack(item(id)), ench, client.level.registryAccess()));
	}

	/** The name a drop shows: its stored enchants, as on a book, where it has
	 *  them; the item's own otherwise. */
	public static Component name(ItemStack stack) {
		ItemEnchantments stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
		if (stored != null && !stored.isEmpty()) {
			MutableComponent out = null;
			for (Object2IntMap.Entry<Holder<Enchantment>> e : stored.entrySet()) {
				var part = Enchantment.getFullname(e.getKey(), e.getIntValue());
				out = out == null ? part.copy() : out.append(", ").append(part);
			}
			return out == null ? stack.getHoverName() : out;
		}
		return stack.getHoverName();
	}

	/** Each enchant as its own line, like an enchanted item's own tooltip. */
	public static List<Component> enchantLines(ItemStack stack) {
		ItemEnchantments live = stack.get(DataComponents.ENCHANTMENTS);
		if (live == null || live.isEmpty()) {
			return List.of();
		}
		List<Component> lines = new ArrayList<>();
		for (Object2IntMap.Entry<Holder<Enchantment>> e : live.entrySet()) {
			lines.add(Enchantment.getFullname(e.getKey(), e.getIntValue()));
		}
		return lines;
	}

	public static ItemStack stack(Net.DropView drop) {
		return stack(drop.item(), drop.ench());
	}

	/** Value of an entry's whole count. */
	public static long value(Net.EntryView entry) {
		return Valuation.entryValue(stack(entry.item(), entry.ench()), entry.count(), ClientState::unit);
	}

	public static long stat(int stat) {
		return stat < stats.length ? stats[stat] : 0;
	}

	// ---- events ----

	static void onCatalog(Net.Catalog catalogPayload) {
		values.clear();
		searchText.clear();
		for (int i = 0; i < catalogPayload.items().size(); i++) {
			Item it = item(catalogPayload.items().get(i));
			if (it != Items.AIR) {
				values.put(it, catalogPayload.values()[i]);
			}
		}
		List<Item> sorted = new ArrayList<>(values.keySet());
		sorted.sort(Comparator.comparingDouble(ClientState::unit).thenComparing(i -> BuiltInRegistries.ITEM.getKey(i).toString()));
		catalog = sorted;
		for (Item it : sorted) {
			searchText.put(it, (stack(it).getHoverName().getString() + " " + BuiltInRegistries.ITEM.getKey(it)).toLowerCase(Locale.ROOT));
		}
		cases = catalogPayload.cases();
		catalogReady = true;
	}

	static void onState(Net.State state) {
		balance = state.balance();
		stats = state.stats();
		if (holding) {
			heldItems = state.items();
		} else {
			items = state.items();
		}
	}

	public static void release() {
		holding = false;
		if (heldItems != null) {
			items = heldItems;
			heldItems = null;
		}
	}

	static void onBalances(Net.Balances update) {
		if (update.full()) {
			balances.clear();
		}
		for (int i = 0; i < update.players().size() && i < update.cents().length; i++) {
			balances.put(update.players().get(i), update.cents()[i]);
		}
	}

	static void onDrop(Net.Drop drop) {
		feed.addFirst(new FeedCard(drop, System.currentTimeMillis()));
		while (feed.size() > 24) {
			feed.removeLast();
		}
	}

	public static void toast(String text, boolean error) {
		toasts.add(new Toast(text, error, System.currentTimeMillis()));
		while (toasts.size() > 4) {
			toasts.remove(0);
		}
	}

	static void clear() {
		values.clear();
		searchText.clear();
		catalog = List.of();
		cases = List.of();
		catalogReady = false;
		balance = 0;
		items = List.of();
		stats = new long[7];
		balances.clear();
		feed.clear();
		toasts.clear();
		holding = false;
		heldItems = null;
		pendingCase = null;
		pendingUpgrade = null;
		pendingWheel = null;
		pendingSlots = null;
		leaderboard = null;
		hubConsent = 0;
		hubCanAnswer = false;
		autosell = List.of();
		lastAutoSold = null;
		ENCHANTED.clear();
	}

	// ---- auto-sold ----

	/** The last batch the server reported as auto-sold. */
	public static Net.AutoSold lastAutoSold;
}
