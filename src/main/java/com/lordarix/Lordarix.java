/*
 * Mod entry point: initialization registers network payloads and sounds, binds one server-side
 * receiver per client packet, and hooks commands, server lifecycle, player connection and tick
 * events, each delegating to Economy. Every receiver hands its work to the server thread through
 * server().execute, so Economy reads and changes player and world state on the main thread rather
 * than the networking thread. Payload types are registered first, before any receiver is bound to
 * them.
 */
package com.lordarix;

import com.lordarix.net.Net;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Lordarix implements ModInitializer {
    public static final String ID = "lordarix";
    public static final Logger LOG = LoggerFactory.getLogger(ID);

    /**
     * All of the mod's ids share the "lordarix" namespace.
     */
    public static Identifier id(String path) {
        // For example id("economy") gives lordarix:economy, the id EconomyData saves under.
        return Identifier.fromNamespaceAndPath(ID, path);
    }

    @Override
    public void onInitialize() {
        // Runs before the receivers below, which refer to the payload types it sets up.
        Net.registerOnce();
        Sounds.init();

        // Packet handlers run off the main thread; execute queues the call so Economy runs on the
        // server thread.
        ServerPlayNetworking.registerGlobalReceiver(Net.RequestSync.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.sync(context.player())));

        ServerPlayNetworking.registerGlobalReceiver(Net.SellEntries.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.sellEntries(context.player(), payload.ids())));

        ServerPlayNetworking.registerGlobalReceiver(Net.WithdrawEntries.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.withdraw(context.player(), payload.ids())));

        ServerPlayNetworking.registerGlobalReceiver(Net.ClientPrefs.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.prefs(context.player(), payload.autosellWhenFull())));

        ServerPlayNetworking.registerGlobalReceiver(Net.AutoSellToggle.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.toggleAutoSell(context.player(), payload.item(), payload.on())));

        // Slot indexes, item ids and counts arrive as separate parallel fields and are passed
        // through unchanged.
        ServerPlayNetworking.registerGlobalReceiver(Net.SellSlots.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.sellSlots(
                context.player(), payload.slots(), payload.items(), payload.counts())));

        ServerPlayNetworking.registerGlobalReceiver(Net.OpenCase.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.openCase(
                context.player(), payload.caseId(), payload.count(), payload.fast())));

        // Upgrade takes both stored entry ids and inventory slots as stakes, plus the target and a
        // count.
        ServerPlayNetworking.registerGlobalReceiver(Net.Upgrade.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.upgrade(
                context.player(), payload.ids(), payload.slots(), payload.slotCounts(), payload.slotItems(),
                payload.target(), payload.count())));

        ServerPlayNetworking.registerGlobalReceiver(Net.SpinWheel.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.spinWheel(
                context.player(), payload.cash(), payload.slots(), payload.slotCounts(), payload.slotItems())));
        ServerPlayNetworking.registerGlobalReceiver(Net.HubConsent.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.answerHub(context.player(), payload.agreed())));
        ServerPlayNetworking.registerGlobalReceiver(Net.LeaderboardRequest.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.leaderboard(context.player(), payload.by())));
        ServerPlayNetworking.registerGlobalReceiver(Net.WheelAgain.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.spinWheelAgain(context.player())));
        ServerPlayNetworking.registerGlobalReceiver(Net.WheelCashOut.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.cashOutWheel(context.player())));
        ServerPlayNetworking.registerGlobalReceiver(Net.SpinSlots.TYPE, (payload, context) ->
            context.server().execute(() -> Economy.spinSlots(
                context.player(), payload.cash(), payload.slots(), payload.slotCounts(), payload.slotItems())));

        // The callback fires whenever a command dispatcher is built, so registration happens each
        // time rather than once.
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) ->
            LordarixCommands.register(dispatcher));

        ServerLifecycleEvents.SERVER_STARTED.register(Economy::onServerStarted);
        // Stop needs no server argument, so the lambda discards it.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> Economy.onServerStopped());
        // Recompute after a successful data pack reload.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> {
            // A failed reload leaves data unchanged, so nothing is recomputed.
            if (success) Economy.recompute(server);
        });

        // Economy is told about each join and disconnect with the player from the network handler.
        ServerPlayConnectionEvents.JOIN.register(
            (handler, sender, server) -> Economy.onJoin(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register(
            (handler, server) -> Economy.onLeave(handler.player));

        // Called at the end of every server tick with the server instance.
        ServerTickEvents.END_SERVER_TICK.register(Economy::tick);
    }
}
