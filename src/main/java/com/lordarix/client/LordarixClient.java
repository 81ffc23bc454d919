/*
 * Sets up the client side of the mod at startup. It loads the saved settings, then registers
 * receivers that move each server payload onto the client thread and write it into the static
 * fields of ClientState. It also adds a price line to item tooltips and binds a key that opens the
 * menu. The screen reads that shared state on its frames; case and upgrade results set holding, so
 * item updates wait until the screen calls release. Joining sends the autosell preference again,
 * and disconnecting wipes the state.
 */
package com.lordarix.client;

import com.lordarix.Lordarix;
import com.lordarix.Money;
import com.lordarix.Valuation;
import com.lordarix.client.gui.LordarixScreen;
import com.lordarix.client.gui.T;
import com.lordarix.net.Net;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class LordarixClient implements ClientModInitializer {

	public static KeyMapping openKey;

	@Override
	public void onInitializeClient() {
		Net.registerOnce();
		// Settings load before the JOIN handler is registered, so the first sendToServer carries
		// the saved preference rather than the default false.
		ClientSettings.load();

		// On join the server learns the autosell preference. Auto-sales are
		// announced by a toast inside the menu, otherwise as the notice setting says.
		ClientPlayConnectionEvents.JOIN
				.register((handler, sender, client) -> ClientSettings.sendToServer());
		ClientPlayNetworking.registerGlobalReceiver(Net.AutoSold.TYPE, (payload, context) -> context.client().execute(() -> {
			// The batch is recorded before any check, so it is kept even when no notice is shown.
			ClientState.lastAutoSold = payload;
			// With the menu open, a toast is used whatever the notice setting says; the setting
			// only picks between chat, action bar and nothing outside the menu.
			if (context.client().gui.screen() instanceof LordarixScreen) {
				ClientState.toast(T.tr("autosell.sold", payload.count(), Money.format(payload.cents())), false);
				return;
			}
			String how = ClientSettings.autosellNotice();
			// Both message calls below need a player, so with no player the sale goes unannounced.
			if (how.equals("off") || context.client().player == null) {
				return;
			}
			Component text = Component.translatable("lordarix.autosell.sold", payload.count(), Money.format(payload.cents())).withColor(0x3DDC84);
			if (how.equals("chat")) {
				context.client().player.sendSystemMessage(text);
			} else {
				context.client().player.sendOverlayMessage(text);
			}
		}));

		// Item tooltips end with what the economy values the stack at. Skipped
		// while the economy holds nothing, and while tooltipLines builds one.
		ItemTooltipCallback.EVENT.register((stack, tooltipContext, tooltipType, lines) -> {
			// ownPriceLine is true only while ClientState.tooltipLines runs, so tooltips the menu
			// builds through it get no price line. An empty values map means no catalog has
			// arrived yet.
			if (!ClientSettings.tooltipPrices() || ClientState.values.isEmpty() || ClientState.ownPriceLine) {
				return;
			}
			long total = Valuation.stackValue(stack, ClientState::unit);
			// Items the economy prices at zero get no line at all.
			if (total <= 0) {
				return;
			}
			MutableComponent line = Component.literal(Money.compact(total)).withColor(0x3DDC84);
			if (stack.getCount() > 1) {
				// The per-item figure uses integer division, so the remainder is dropped: a total
				// of 1000 over a stack of 3 shows 333 each.
				line.append(Component.literal("  " + T.tr("tooltip.each", Money.compact(total / stack.getCount()))).withStyle(ChatFormatting.DARK_GRAY));
			}
			// Last, under whatever the item itself lists.
			lines.add(line);
		});

		KeyMapping.Category category = KeyMapping.Category.register(Lordarix.id("main"));
		// 75 is the K key.
		openKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.lordarix.open", 75, category));

		ClientPlayNetworking.registerGlobalReceiver(Net.OpenScreen.TYPE,
				(payload, context) -> context.client().execute(() -> open(context.client())));
		ClientPlayNetworking.registerGlobalReceiver(Net.AutoSellList.TYPE,
				(payload, context) -> context.client().execute(() -> ClientState.autosell = payload.items()));

		ClientPlayNetworking.registerGlobalReceiver(Net.Catalog.TYPE, (payload, context) -> context.client().execute(() -> ClientState.onCatalog(payload)));
		ClientPlayNetworking.registerGlobalReceiver(Net.State.TYPE, (payload, context) -> context.client().execute(() -> ClientState.onState(payload)));
		ClientPlayNetworking.registerGlobalReceiver(Net.Balances.TYPE, (payload, context) -> context.client().execute(() -> ClientState.onBalances(payload)));
		ClientPlayNetworking.registerGlobalReceiver(Net.HubInfo.TYPE, (payload, context) -> context.client().execute(() -> {
			// A change of consent makes the cached board stale.
			if (payload.consent() != ClientState.hubConsent) {
				ClientState.leaderboard = null;
			}
			ClientState.hubConsent = payload.consent();
			ClientState.hubCanAnswer = payload.canAnswer();
		}));
		ClientPlayNetworking.registerGlobalReceiver(Net.Leaderboard.TYPE, (payload, context) -> context.client().execute(() -> ClientState.leaderboard = payload));
		ClientPlayNetworking.registerGlobalReceiver(Net.Drop.TYPE, (payload, context) -> context.client().execute(() -> ClientState.onDrop(payload)));
		ClientPlayNetworking.registerGlobalReceiver(Net.Notice.TYPE, (payload, context) -> context.client().execute(() ->
				ClientState.toast(T.notice(payload.key(), payload.arg()), payload.error())));

		// Results are only kept while the menu is open; case and upgrade results
		// also hold back item updates until the screen releases them.
		ClientPlayNetworking.registerGlobalReceiver(Net.CaseResult.TYPE, (payload, context) -> context.client().execute(() -> {
			// A result that arrives with the menu closed is dropped, and holding stays false, so
			// item updates keep applying at once.
			if (context.client().gui.screen() instanceof LordarixScreen) {
				ClientState.holding = true;
				ClientState.pendingCase = payload;
			}
		}));
		ClientPlayNetworking.registerGlobalReceiver(Net.UpgradeResult.TYPE, (payload, context) -> context.client().execute(() -> {
			if (context.client().gui.screen() instanceof LordarixScreen) {
				ClientState.holding = true;
				ClientState.pendingUpgrade = payload;
			}
		}));
		// Wheel and slots results never set holding, so item updates still apply straight away
		// while they play.
		ClientPlayNetworking.registerGlobalReceiver(Net.WheelResult.TYPE, (payload, context) -> context.client().execute(() -> {
			if (context.client().gui.screen() instanceof LordarixScreen) {
				ClientState.pendingWheel = payload;
			}
		}));
		ClientPlayNetworking.registerGlobalReceiver(Net.SlotsResult.TYPE, (payload, context) -> context.client().execute(() -> {
			if (context.client().gui.screen() instanceof LordarixScreen) {
				ClientState.pendingSlots = payload;
			}
		}));

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// The loop drains every queued press in one tick. Presses made while any screen is
			// open are used up without opening the menu.
			while (openKey.consumeClick()) {
				if (client.gui.screen() == null) {
					open(client);
				}
			}
		});

		// Leaving the server takes everything with it: the values, the balances,
		// the inventory.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientState.clear());
	}

	private static void open(Minecraft client) {
		// Both the key and the OpenScreen payload come through here, and neither opens the menu
		// without a player.
		if (client.player != null) {
			client.gui.setScreen(new LordarixScreen());
		}
	}
}
