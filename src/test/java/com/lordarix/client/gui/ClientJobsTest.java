package com.lordarix.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordarix.Economy;
import com.lordarix.EconomyData;
import com.lordarix.Money;
import com.lordarix.Valuation;
import com.lordarix.client.ClientSettings;
import com.lordarix.client.ClientState;
import com.lordarix.net.Net;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor.ItemBox;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The client jobs driven through the host by the keys, clicks and typing a player would use. */
class ClientJobsTest {
    @TempDir
    Path dir;
    Host host;

    @AfterEach
    void quit() {
        if (host != null) {
            host.input("quit");
        }
    }

    /** Starts a host for its own player (each name rolls its own outcomes) with $5,000 and default settings. */
    private void start(String name, boolean op) {
        host = Host.start(dir, name);
        ClientSettings.setTooltipPrices(true);
        ClientSettings.setAutosellNotice("off");
        ClientSettings.setVolume(1f);
        if (op) {
            host.input("op " + name);
        }
        Economy.adjustBalance(host.player, 500_000, 0);
        host.step();
    }

    private LordarixScreen screen() {
        return assertInstanceOf(LordarixScreen.class, host.client.gui.screen());
    }

    private EconomyData.Account account() {
        return Economy.account(host.player);
    }

    /** The texts of a fresh frame; none may be a raw translation key. */
    private List<Text> texts() {
        List<Text> texts = host.client.frame().texts();
        for (Text t : texts) {
            String text = t.text();
            assertFalse(text.startsWith("lordarix.") || text.startsWith("notice.") || text.startsWith("Format error"), text);
        }
        return texts;
    }

    private boolean shows(String prefix) {
        return texts().stream().anyMatch(t -> !t.tooltip() && t.text().startsWith(prefix));
    }

    private boolean showsExactly(String text) {
        return texts().stream().anyMatch(t -> t.text().equals(text));
    }

    /** Clicks the tab of the top bar with this label. */
    private void tab(String label) {
        Text t = texts().stream().filter(x -> x.y() < 65 && x.text().equals(label)).findFirst().orElseThrow();
        host.input("click " + (t.x() + 2) + " " + (t.y() + 2));
    }

    /** Clicks the first label drawn that starts with prefix. */
    private void click(String prefix) {
        Text t = texts().stream().filter(x -> !x.tooltip() && x.text().startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + prefix + " in " + texts()));
        host.input("click " + (t.x() + 2) + " " + (t.y() + 2));
    }

    /** Clicks the first icon of item drawn between GUI x from and to. */
    private void clickItem(Item item, float from, float to) {
        ItemBox box = host.client.frame().items().stream()
                .filter(b -> b.stack().is(item) && b.x() >= from && b.x() < to).findFirst()
                .orElseThrow(() -> new AssertionError("no " + item));
        host.input("click " + (box.x() + 3) + " " + (box.y() + 3));
    }

    /** Steps until the condition holds, failing after ms of real time. */
    private void await(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            host.waitMs(50);
        }
    }

    private int itemsHeld() {
        int n = 0;
        for (int slot = 0; slot < 36; slot++) {
            n += host.player.getInventory().getItem(slot).getCount();
        }
        return n;
    }

    private long diamondsHeld() {
        return Valuation.stackValue(new ItemStack(Items.DIAMOND, itemsHeld()), ClientState::unit);
    }

    private List<Identifier> soundsSince(int from) {
        List<SoundInstance> played = host.client.getSoundManager().played();
        return played.subList(from, played.size()).stream().map(SoundInstance::getIdentifier).toList();
    }

    /** K or the server's OpenScreen opens the menu, K or Esc closes it, no tab switch mid-round, closing withdraws. */
    @Test
    void menuOpensClosesAndWithdrawsHeldEntries() {
        start("Menu", true);
        host.input("key 75");
        assertEquals(500_000, ClientState.balance);
        host.input("key 75");
        assertNull(host.client.gui.screen());
        host.input("/lordarix");
        screen().showCase("starter");
        click("Open for");
        await(2000, () -> ClientState.holding);
        tab("Wheel");
        assertEquals(LordarixScreen.Tab.CASES, screen().tab);
        assertEquals(1, account().items.size());
        host.input("key 256");
        assertNull(host.client.gui.screen());
        assertTrue(account().items.isEmpty());
        assertTrue(itemsHeld() > 0);
        assertTrue(ClientState.items.isEmpty());
    }

    /** Every page, Sell and Settings too, draws its texts translated. */
    @Test
    void everyPageShowsTranslatedTexts() {
        start("Reader", true);
        host.input("give minecraft:diamond 1");
        host.input("key 75");
        for (LordarixScreen.Tab tab : LordarixScreen.Tab.values()) {
            screen().selectTab(tab);
            assertTrue(texts().size() > 20, tab.name());
        }
    }

    /** The preview strip moves; a case opened ×2 in fast mode sold from the overlay, then ×5 kept; closeCaseResult dismisses it. */
    @Test
    void casesPageOpensSellsAndKeeps() {
        start("Cases", true);
        host.input("key 75");
        screen().showCase("starter");
        List<Float> preview = host.client.frame().items().stream().map(ItemBox::x).toList();
        host.waitMs(1000);
        assertNotEquals(preview, host.client.frame().items().stream().map(ItemBox::x).toList());
        long price = ClientState.cases.stream().filter(c -> c.id().equals("starter")).findFirst().orElseThrow().price();
        int sounds = host.client.getSoundManager().played().size();
        click("x2");
        click("Fast");
        click("Open for " + Money.format(2 * price));
        await(1000, () -> ClientState.balance == 500_000 - 2 * price);
        await(5000, () -> shows("Sell all"));
        assertTrue(soundsSince(sounds).contains(Identifier.parse("minecraft:ui.button.click")));
        assertEquals(2, account().items.size());
        long before = ClientState.balance;
        click("Sell all");
        assertTrue(account().items.isEmpty());
        assertTrue(ClientState.balance > before);
        assertEquals(0, itemsHeld());

        click("x5");
        click("Open for");
        await(1000, () -> shows("Skip"));
        click("Skip");
        await(1500, () -> shows("Keep"));
        click("Keep");
        assertTrue(account().items.isEmpty());
        assertTrue(itemsHeld() >= 5);
        assertEquals(7, ClientState.stat(Net.State.STAT_OPENED));

        click("Open for");
        await(1000, () -> shows("Skip"));
        click("Skip");
        await(1500, () -> shows("Keep"));
        screen().closeCaseResult();
        assertFalse(shows("Keep"));
        assertFalse(ClientState.holding);
        assertEquals(5, ClientState.items.size());
    }

    /** Stakes a fresh diamond and spins until a win is on the table, returning while the wheel still turns. */
    private void spinUntilWon() {
        for (int i = 0; i < 12 && account().tableStreak == 0; i++) {
            if (shows("Skip")) {
                click("Skip");
            }
            host.input("give minecraft:diamond 1");
            clickItem(Items.DIAMOND, 95, 210);
            click("Spin");
            await(1000, () -> shows("Skip"));
        }
        assertTrue(account().tableStreak > 0);
    }

    /** The wheel stakes, spins with its tick and stop sounds, spins again, takes; closing mid-spin cashes out. */
    @Test
    void wheelPageSpinsAgainTakesAndCashesOutOnClose() {
        start("Wheeler", true);
        host.input("key 75");
        tab("Wheel");
        int sounds = host.client.getSoundManager().played().size();
        spinUntilWon();
        click("Skip");
        assertTrue(shows("Take $"));
        assertTrue(soundsSince(sounds).containsAll(
                List.of(Identifier.parse("lordarix:wheel_tick"), Identifier.parse("lordarix:wheel_stop"))));
        long tries = account().attempts.get("wheel");
        click("Spin again");
        await(1000, () -> shows("Skip"));
        assertEquals(tries + 1, account().attempts.get("wheel"));
        spinUntilWon();
        host.input("key 256");
        assertEquals(0, Economy.tableValue(account()));

        host.input("key 75");
        spinUntilWon();
        click("Skip");
        long table = Economy.tableValue(account());
        long worth = ClientState.balance + diamondsHeld();
        click("Take $");
        assertTrue(soundsSince(sounds).contains(Identifier.parse("minecraft:entity.experience_orb.pickup")));
        assertEquals(0, Economy.tableValue(account()));
        assertEquals(worth + table, ClientState.balance + diamondsHeld());
    }

    /** Types a bet in dollars into the slots' empty bet field. */
    private void typeBet(String dollars) {
        Text field = texts().stream().filter(t -> t.text().equals(Money.format(0))).reduce((a, b) -> b).orElseThrow();
        host.input("click " + (field.x() + 2) + " " + (field.y() + 2));
        host.input("type " + dollars);
        host.input("key 257");
    }

    /** The slots bet from a chip and typed, a spin with its reel sounds, auto spin re-sending the stake. */
    @Test
    void slotsPageBetsSpinsAndAutoSpins() {
        start("Slotter", true);
        host.input("key 75");
        tab("Slots");
        click("1/4");
        assertTrue(shows(Money.format(125_000)));
        click("Clear");
        typeBet("7");
        assertTrue(shows(Money.format(700)));
        int sounds = host.client.getSoundManager().played().size();
        click("Spin");
        await(1000, () -> shows("Skip"));
        click("Skip");
        assertTrue(shows("No line") || texts().stream().anyMatch(t -> t.text().contains(" in a row")));
        assertTrue(soundsSince(sounds).containsAll(List.of(Identifier.parse("minecraft:block.piston.extend"),
                Identifier.parse("minecraft:block.note_block.bell"))));

        typeBet("1");
        click("Auto");
        click("Spin");
        await(6000, () -> {
            if (shows("Skip")) {
                click("Skip");
            }
            return account().attempts.get("slots") >= 4;
        });
        click("Auto");
        long spins = account().attempts.get("slots");
        host.waitMs(1500);
        assertEquals(spins, account().attempts.get("slots"));
        assertEquals(500_000 - 700 - 100 * (spins - 1) + account().won, ClientState.balance);
    }

    /** Stake, search and pick a target, a preset and the spin by clicks, then the public calls until a win is withdrawn. */
    @Test
    void upgraderPageStakesPicksSpinsAndWithdrawsTheWin() {
        start("Upgrader", true);
        host.input("give minecraft:diamond 10");
        host.input("key 75");
        tab("Upgrader");
        clickItem(Items.DIAMOND, 95, 210);
        ItemBox first = host.client.frame().items().stream().filter(b -> b.x() > 430).findFirst().orElseThrow();
        host.input("scroll " + first.x() + " " + first.y() + " -1");
        assertTrue(host.client.frame().items().stream().filter(b -> b.x() > 430).findFirst().orElseThrow().y() < first.y());
        click("Search");
        host.input("type emerald");
        clickItem(Items.EMERALD, 430, 640);
        assertTrue(shows("Emerald"));
        click("x2");
        assertFalse(shows("Emerald"));
        assertTrue(shows("+" + Money.format(5_000) + " (+100%)"));
        click("Upgrade");
        for (int i = 0; ; i++) {
            await(1000, () -> shows("Skip"));
            assertEquals(0, itemsHeld());
            click("Skip");
            await(2000, () -> !screen().upgraderPage.busy());
            if (account().upgradesWon > 0) {
                break;
            }
            assertTrue(i < 10);
            host.input("give minecraft:diamond 10");
            screen().stakeFirstItems(1);
            screen().pickUpgradeMultiplier(1.5);
            screen().startUpgrade();
        }
        assertTrue(shows("Upgraded!"));
        assertTrue(account().items.isEmpty());
        assertTrue(itemsHeld() > 0);
    }

    /** The stats page shows the lifetime counters and the net worth, balance plus the inventory's value. */
    @Test
    void statsPageShowsCountersAndNetWorth() {
        start("Counter", true);
        host.input("give minecraft:diamond 3");
        host.input("key 75");
        ClientPlayNetworking.send(new Net.OpenCase("starter", 3, true));
        host.step();
        screen().selectTab(LordarixScreen.Tab.STATS);
        long price = ClientState.cases.stream().filter(c -> c.id().equals("starter")).findFirst().orElseThrow().price();
        long diamonds = Valuation.stackValue(new ItemStack(Items.DIAMOND, 3), ClientState::unit);
        assertTrue(shows("Cases opened"));
        assertTrue(showsExactly("3"));
        assertTrue(shows(Money.format(3 * price)));
        assertTrue(shows(Money.format(500_000 - 3 * price + diamonds)));
    }

    /** The game filter asks for that game's board; the join card has a button for an operator, a line for others. */
    @Test
    void leaderboardFiltersAndShowsTheJoinCardByRole() {
        start("Boarder", false);
        host.input("key 75");
        tab("Leaderboard");
        await(1000, () -> ClientState.leaderboard != null);
        assertTrue(shows("An operator can join"));
        assertFalse(showsExactly("Join"));
        host.input("op Boarder");
        click("Wheel");
        await(1000, () -> ClientState.leaderboard.by().equals("wheel"));
        assertTrue(showsExactly("Join"));
        assertFalse(shows("An operator can join"));
    }

    /** An item's tooltip ends with the stack's value, and the price of one for a stack of several; off hides it. */
    @Test
    void tooltipEndsWithThePrice() {
        start("Tipper", true);
        host.input("give minecraft:diamond 5");
        host.input("give minecraft:emerald 1");
        long each = Valuation.stackValue(new ItemStack(Items.DIAMOND), ClientState::unit);
        assertEquals("Diamond\n" + Money.compact(5 * each) + "  " + Money.compact(each) + " each\n", host.input("tooltip 0"));
        long emerald = Valuation.stackValue(new ItemStack(Items.EMERALD), ClientState::unit);
        assertEquals("Emerald\n" + Money.compact(emerald) + "\n", host.input("tooltip 1"));
        ClientSettings.setTooltipPrices(false);
        assertEquals("Emerald\n", host.input("tooltip 1"));
    }

    /** The tab list ends each player's name with their balance, through the mixin. */
    @Test
    void tabListShowsBalances() {
        start("Tabby", true);
        host.input("join Alex");
        Economy.adjustBalance(host.server.getPlayerList().getPlayerByName("Alex"), 12_345, 0);
        host.step();
        assertEquals("Tabby  " + Money.compact(500_000) + "\nAlex  " + Money.compact(12_345) + "\n", host.input("tab"));
    }

    /** An auto-sale shows a toast in the menu, outside it a chat line, an action-bar line or nothing as set. */
    @Test
    void autoSaleNoticesFollowTheSetting() {
        start("Seller", true);
        long two = Valuation.stackValue(new ItemStack(Items.DIAMOND, 2), ClientState::unit);
        String sold = "Auto-sold 2 items for " + Money.format(two);
        host.input("key 75");
        host.input("give minecraft:diamond 2");
        ClientPlayNetworking.send(new Net.AutoSellToggle("minecraft:diamond", true));
        host.step();
        assertTrue(shows(sold));
        host.input("key 256");
        for (String how : List.of("chat", "actionbar", "off")) {
            ClientSettings.setAutosellNotice(how);
            String out = host.input("give minecraft:diamond 2") + host.input("wait 1100");
            assertEquals(0, itemsHeld());
            assertEquals(how.equals("off") ? "" : "[" + how + "] " + sold + "\n", out);
        }
    }

    /** The feed strip shows a drop as it comes, a remote one with its origin; a server notice shows as a toast. */
    @Test
    void feedStripAndNoticeToasts() {
        start("Feeder", true);
        host.input("key 75");
        assertTrue(shows("No drops yet"));
        ServerPlayNetworking.send(host.player, new Net.Drop("Alex", "minecraft:diamond", 2, 123_456, 3, "starter", "Beta"));
        host.waitMs(500);
        Text card = texts().stream().filter(t -> t.text().equals(Money.compact(123_456))).findFirst().orElseThrow();
        assertFalse(shows("No drops yet"));
        host.input("move " + card.x() + " " + (card.y() - 5));
        assertEquals(List.of("Alex", "Diamond x2", Money.format(123_456) + "  ·  Starter", "from Beta"),
                texts().stream().filter(Text::tooltip).map(Text::text).toList());
        ClientPlayNetworking.send(new Net.OpenCase("nope", 1, false));
        host.step();
        assertTrue(shows("Unknown case"));
    }

    /** Leaving the server clears the client's copy of the economy. */
    @Test
    void leavingClearsTheClientState() {
        start("Leaver", true);
        host.input("give minecraft:diamond 1");
        ServerPlayNetworking.send(host.player, new Net.Drop("Alex", "minecraft:diamond", 1, 500, 1, "starter"));
        ClientPlayNetworking.send(new Net.AutoSellToggle("minecraft:diamond", true));
        ClientPlayNetworking.send(new Net.LeaderboardRequest("all"));
        host.input("key 75");
        assertTrue(ClientState.catalogReady && ClientState.balance > 0 && !ClientState.feed.isEmpty()
                && ClientState.lastAutoSold != null && ClientState.leaderboard != null && !ClientState.autosell.isEmpty());
        host.input("quit");
        host = null;
        assertFalse(ClientState.catalogReady);
        assertEquals(0, ClientState.balance);
        assertTrue(ClientState.values.isEmpty() && ClientState.feed.isEmpty() && ClientState.balances.isEmpty()
                && ClientState.items.isEmpty() && ClientState.cases.isEmpty() && ClientState.autosell.isEmpty());
        assertNull(ClientState.lastAutoSold);
        assertNull(ClientState.leaderboard);
    }
}
