/*
 * These tests drive the menu's Sell and Settings tabs through one Host, started once in a static
 * temporary directory, so both tests share one player, inventory, client state and config file.
 * Each test opens the menu with open() and finds labels in the last drawn frame with texts(). It
 * clicks just inside them and then checks the balance, the inventory slots or the written JSON.
 * Key 256 closes the menu at the end of each test.
 */
package com.lordarix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordarix.Rules;
import com.lordarix.client.gui.LordarixScreen;
import com.lordarix.net.Net;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The Sell and Settings pages of the menu, driven by their calls and clicks. */
class PagesTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(dir, "Player");
    }

    @AfterAll
    static void stop() {
        // Shuts the shared host down once, after every test of the class has run.
        host.input("quit");
    }

    /** Two picked stacks sell for the sell price and leave their slots; select all and clear; right-click autosells. */
    @Test
    void sellPage() {
        host.input("give minecraft:diamond 2");
        host.input("give minecraft:dirt 30");
        host.input("give minecraft:coal 16");
        LordarixScreen screen = open(LordarixScreen.Tab.SELL);
        // Slots are read before selling so the same slots can be checked as empty afterwards.
        int diamonds = slotOf(Items.DIAMOND), dirt = slotOf(Items.DIRT);
        long before = ClientState.balance;
        screen.pickSellSlot(diamonds);
        screen.pickSellSlot(dirt);
        click(texts("Sell").get(0));
        // The expression counts each diamond as 500 and each dirt as 1, so 2*500+30 = 1030 is the
        // raw value passed to Rules.sellPrice.
        assertEquals(before + Rules.sellPrice(2 * 500 + 30), ClientState.balance);
        assertTrue(host.client.player.getInventory().getItem(diamonds).isEmpty());
        assertTrue(host.client.player.getInventory().getItem(dirt).isEmpty());

        host.input("give minecraft:emerald 3");
        screen.selectAllSellable();
        // After the sale only the coal and the new emerald stacks remain, which gives two selected
        // stacks.
        assertEquals(1, texts("2 selected").size());
        screen.clearSellSelection();
        assertEquals(1, texts("0 selected").size());

        var coal = host.client.frame().items().stream().filter(b -> b.stack().is(Items.COAL)).findFirst().orElseThrow();
        // The trailing 1 makes this a right-click, and the +4 offset lands inside the coal icon
        // rather than on its edge.
        host.input("click " + (coal.x() + 4) + " " + (coal.y() + 4) + " 1");
        assertTrue(ClientState.autosell.contains("minecraft:coal"));
        host.input("give minecraft:coal 5");
        // Waits over a second of real time so an auto-sale can run before the coal slot is
        // checked.
        host.waitMs(1100);
        assertEquals(-1, slotOf(Items.COAL));
        assertEquals(2, texts("Auto-sold 5 items for $0.50").size(), "the last auto-sale and its toast");
        host.input("key 256");
    }

    /** Each control writes lordarix-client.json, the tooltip price line follows it, "only when full" reaches the server. */
    @Test
    void settingsPage() throws Exception {
        open(LordarixScreen.Tab.SETTINGS);
        Path file = dir.resolve("config/lordarix-client.json");
        // Index 0 is the first "Off" in drawing order; later indexes 1 and 2 reach the
        // autosell-when-full row further down the page.
        click(texts("Off").get(0));
        assertTrue(Files.readString(file).contains("\"tooltipPrices\": false"));
        assertFalse(tooltip().contains("$1.50"));
        click(texts("On").get(0));
        assertTrue(Files.readString(file).contains("\"tooltipPrices\": true"));
        assertTrue(tooltip().contains("$1.50"));

        click(texts("Chat").get(0));
        assertTrue(Files.readString(file).contains("\"autosellNotice\": \"chat\""));

        click(texts("On").get(1));
        assertTrue(Files.readString(file).contains("\"autosellWhenFull\": true"));
        host.input("give minecraft:bone 3");
        ClientPlayNetworking.send(new Net.AutoSellToggle("minecraft:bone", true));
        host.waitMs(1100);
        // With "only when full" on, the bone stays put because the inventory still has free slots;
        // switching it off lets the next pass sell it.
        assertTrue(slotOf(Items.BONE) >= 0, "kept while the inventory has room");
        click(texts("Off").get(2));
        assertTrue(Files.readString(file).contains("\"autosellWhenFull\": false"));
        host.waitMs(1100);
        assertEquals(-1, slotOf(Items.BONE));

        Text volume = texts("100%").get(0);
        // Clicks 40 units left of the "100%" label, which must lower the volume below 1.
        host.input("click " + (volume.x() - 40) + " " + (volume.y() + 2));
        assertTrue(ClientSettings.volume() < 1);
        assertTrue(Files.readString(file).contains("\"volume\": " + ClientSettings.volume()));
        host.input("key 256");
    }

    private static LordarixScreen open(LordarixScreen.Tab tab) {
        // Key 75 opens the menu, and the cast expects that screen. step() draws a frame after the
        // tab switch so that texts() reads the new tab.
        host.input("key 75");
        LordarixScreen screen = (LordarixScreen) host.client.gui.screen();
        screen.selectTab(tab);
        host.step();
        return screen;
    }

    /** The drawn texts equal to text, in drawing order. */
    private static List<Text> texts(String text) {
        return host.client.frame().texts().stream().filter(t -> t.text().equals(text)).toList();
    }

    private static void click(Text text) {
        host.input("click " + (text.x() + 2) + " " + (text.y() + 2));
    }

    private static int slotOf(net.minecraft.world.item.Item item) {
        // Searches slots 0 to 35 and returns the first slot holding the item, or -1 if none does.
        for (int slot = 0; slot < 36; slot++) {
            if (host.client.player.getInventory().getItem(slot).is(item)) return slot;
        }
        return -1;
    }

    private static String tooltip() {
        // Joins the tooltip lines of a one-emerald stack into one string, so callers can check for
        // a price with contains.
        return Screen.getTooltipFromItem(host.client, new ItemStack(Items.EMERALD)).stream().map(Component::getString).toList().toString();
    }
}
