/*
 * Draws a full-screen, tabbed canvas that is laid out in logical units and scaled to a whole
 * number of real pixels per unit. Each frame, extractRenderState recomputes the canvas size and
 * origin and stores guiScale, originX and originY, which the mouse handlers later use to convert
 * input into canvas units. That frame pass also hands pending results from ClientState to the
 * matching page, draws the active page, then draws the top bar, the live feed and the toasts over
 * it. Opening the screen requests a sync; closing it withdraws held items, cashes out of the wheel
 * and stores the tab for the next open.
 */
package com.lordarix.client.gui;

import com.lordarix.Money;
import com.lordarix.client.ClientState;
import com.lordarix.client.LordarixClient;
import com.lordarix.client.Sfx;
import com.lordarix.net.Net;
import com.mojang.blaze3d.platform.Window;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class LordarixScreen extends Screen {

    /**
     * Each key is joined to "tab." to form the translation key for the tab's label in the top bar.
     */
    public enum Tab {
        CASES("cases"), WHEEL("wheel"), SLOTS("slots"),
        UPGRADER("upgrader"), SELL("sell"), STATS("stats"), BOARD("board"),
        SETTINGS("settings");

        final String key;
        Tab(String key) { this.key = key; }
    }

    // Base logical-unit canvas. The GUI is laid out in these units and each
    // unit maps onto a whole number of real pixels, so it stays crisp at
    // every GuiScale.
    static final float WINDOW_W = 620f;
    /**
     * WINDOW_W and WINDOW_H are both the smallest canvas size allowed while the screen has room
     * and the base that pixelsPerUnit measures against.
     */
    static final float WINDOW_H = 352f;
    /** Fewest real pixels per logical unit. */
    private static final float PIXEL_MIN = 1f;

    /**
     * BAR_H is the top bar height and FEED_H the feed strip height below it; together with an
     * 8-unit gap they set where page content starts, at 78 units.
     */
    private static final float BAR_H = 34f;
    private static final float FEED_H = 36f;
    private static final float RADIUS = 12f;

    // the screen remembers its tab across reopens
    private static Tab lastTab = Tab.CASES;

    /**
     * Starts from the static lastTab, so a new screen opens on whichever tab was showing when the
     * previous one was removed.
     */
    Tab tab = lastTab;
    /** Current logical canvas size, recomputed every frame. */
    float canvasWidth = WINDOW_W;
    float canvasHeight = WINDOW_H;
    /**
     * Refreshed every frame from the window; toUnitsX and toUnitsY read it when mouse events
     * arrive between frames.
     */
    private float guiScale = 1f;
    /**
     * originX and originY are the canvas offset in logical units, floored so the canvas starts on
     * a whole unit.
     */
    private float originX;
    private float originY;

    final CasesPage casesPage = new CasesPage(this);
    final WheelPage wheelPage = new WheelPage(this);
    final SlotsPage slotsPage = new SlotsPage(this);
    final UpgraderPage upgraderPage = new UpgraderPage(this);
    final StatsPage statsPage = new StatsPage();
    final SellPage sellPage = new SellPage();
    final LeaderboardPage boardPage = new LeaderboardPage();
    final SettingsPage settingsPage = new SettingsPage();

    public LordarixScreen() {
        super(Component.translatable("lordarix.title"));
    }

    @Override
    public void added() {
        super.added();
        // Asks the server for current state on every open; the pages show a loading line until
        // ClientState.catalogReady is set.
        ClientPlayNetworking.send(Net.RequestSync.INSTANCE);
    }

    @Override
    public void removed() {
        // hand back the held items and cash out of the wheel
        ClientState.release();
        // Sends the ids of every held entry in one request, and skips the packet entirely when
        // nothing is held.
        if (!ClientState.items.isEmpty()) {
            ClientPlayNetworking.send(new Net.WithdrawEntries(
                ClientState.items.stream().mapToLong(Net.EntryView::id).toArray()));
        }
        wheelPage.cashOut();
        // Stored after the cash-out so the next screen reopens on the same tab.
        lastTab = tab;
        super.removed();
    }

    // never pause a single player game instance
    @Override public boolean isPauseScreen() { return false; }

    // dim the game behind the canvas
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
    }

    /** Largest whole number of real pixels per logical unit that fits the window. */
    private static float pixelsPerUnit(int windowPixelsW, int windowPixelsH) {
        // With a 1920x1080 window, 1920/680 is about 2.82 and 1080/390 is about 2.77, so the floor
        // gives 2 pixels per unit. The 60 and 38 units of slack keep a margin around the base
        // canvas, and PIXEL_MIN keeps the result at 1 or more on tiny windows.
        return Math.max(PIXEL_MIN,
            (float) Math.floor(Math.min(windowPixelsW / (WINDOW_W + 60f),
                windowPixelsH / (WINDOW_H + 38f))));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Window window = minecraft.getWindow();
        guiScale = (float) window.getGuiScale();
        // unitPixels is the whole number of real pixels per logical unit for this frame; it feeds
        // both the pose translation and the mouse conversion below.
        float unitPixels = pixelsPerUnit(window.getWidth(), window.getHeight());

        // The whole screen in logical units. Drawing happens in GUI pixels, so
        // the pose is scaled by 1/guiScale back to real pixels and moved to a
        // whole-pixel origin.
        float screenWidth = window.getWidth() / unitPixels;
        float screenHeight = window.getHeight() / unitPixels;

        // Canvas size is floored to whole units too, so clip rectangles stay
        // on whole pixels.
        canvasWidth = (float) Math.floor(Math.max(
            Math.min(WINDOW_W, screenWidth - 8f), Math.min(screenWidth * 0.86f, 900f)));
        // Traced at 2 pixels per unit on 1920x1080, the screen is 960x540 units. Width is
        // floor(max(min(620, 952), min(825.6, 900))) = 825 and height is floor(max(min(352, 532),
        // min(453.6, 520))) = 453. The canvas grows to about 86% and 84% of the screen, capped at
        // 900 by 520, but never drops below the base size unless the screen is smaller.
        canvasHeight = (float) Math.floor(Math.max(
            Math.min(WINDOW_H, screenHeight - 8f), Math.min(screenHeight * 0.84f, 520f)));
        // Continuing the trace, originX is floor((960 - 825) / 2) = 67 and originY is floor((540 -
        // 453) / 2) = 43.
        originX = (float) Math.floor((screenWidth - canvasWidth) / 2f);
        originY = (float) Math.floor((screenHeight - canvasHeight) / 2f);

        graphics.pose().pushMatrix();
        // After this scale one drawing unit is one real pixel, so the translation is given in real
        // pixels as origin times unitPixels.
        graphics.pose().scale(1f / guiScale, 1f / guiScale);
        graphics.pose().translate(Math.round(originX * unitPixels), Math.round(originY * unitPixels));
        // the mouse arrives in GUI pixels, convert it to canvas units
        Ui.begin(graphics, font, unitPixels,
            mouseX * guiScale / unitPixels - originX, mouseY * guiScale / unitPixels - originY);
        long now = System.currentTimeMillis();
        Sfx.update();

        // hand over results that arrived since the last frame
        if (ClientState.pendingCase != null) {
            tab = Tab.CASES;
            casesPage.onResult(ClientState.pendingCase);
            ClientState.pendingCase = null;
        }
        if (ClientState.pendingUpgrade != null) {
            tab = Tab.UPGRADER;
            upgraderPage.onResult(ClientState.pendingUpgrade);
            ClientState.pendingUpgrade = null;
        }
        if (ClientState.pendingWheel != null) {
            tab = Tab.WHEEL;
            wheelPage.onResult(ClientState.pendingWheel);
            ClientState.pendingWheel = null;
        }
        if (ClientState.pendingSlots != null) {
            tab = Tab.SLOTS;
            slotsPage.onResult(ClientState.pendingSlots);
            ClientState.pendingSlots = null;
        }

        // the card itself: a click catcher, a soft shadow and the body
        Ui.button(0, 0, canvasWidth, canvasHeight, null);
        Ui.glow(0, 0, canvasWidth, canvasHeight, RADIUS, 0xFF000000, 18f);
        Ui.card(0, 0, canvasWidth, canvasHeight, RADIUS, Theme.LINE, Theme.BG);

        float contentX = 14f;
        float contentY = BAR_H + FEED_H + 8f;
        float contentW = canvasWidth - contentX * 2;
        // With the base 352 height the content area is 352 - 78 - 10 = 264 units tall; the width
        // leaves a 14-unit margin on each side.
        float contentH = canvasHeight - contentY - 10f;

        if (!ClientState.catalogReady) {
            Ui.textCenter(T.tr("loading"), canvasWidth / 2f, canvasHeight / 2f, Theme.DIM, 1f);
        } else {
            switch (tab) {
                case CASES -> casesPage.render(contentX, contentY, contentW, contentH, now);
                case WHEEL -> wheelPage.render(contentX, contentY, contentW, contentH, now);
                case SLOTS -> slotsPage.render(contentX, contentY, contentW, contentH, now);
                case UPGRADER -> upgraderPage.render(contentX, contentY, contentW, contentH, now);
                case SELL -> sellPage.render(minecraft.player, contentX, contentY, contentW, contentH);
                case STATS -> statsPage.render(contentX, contentY, contentW, contentH);
                case BOARD -> boardPage.render(contentX, contentY, contentW, contentH, now);
                case SETTINGS -> settingsPage.render(contentX, contentY, contentW, contentH);
            }
        }

        // These are drawn after the page, so the bar, feed, case overlay and toasts all paint over
        // page content in that order.
        topBar();
        feed(now);
        if (tab == Tab.CASES) casesPage.renderOverlayOnTop(now);
        toasts(now);
        // The matrix is popped before the tooltip flush, which receives the raw GUI-pixel mouse
        // position rather than canvas units.
        graphics.pose().popMatrix();
        Ui.flushTooltip(graphics, font, mouseX, mouseY);
    }

    /**
     * True while any of the four animated pages reports busy; tab switching is blocked during that
     * time.
     */
    private boolean busy() {
        return casesPage.busy() || upgraderPage.busy()
            || wheelPage.busy() || slotsPage.busy();
    }

    /**
     * Ignores the request while busy or when the tab is already active, and cashes out of the
     * wheel whenever the wheel tab is left through here.
     */
    void select(Tab next) {
        if (busy() || tab == next) return;
        if (tab == Tab.WHEEL) wheelPage.cashOut();
        tab = next;
    }

    private void topBar() {
        float hairline = 1f / Ui.px();
        Ui.round(hairline, hairline, canvasWidth - hairline, BAR_H, RADIUS - hairline, Theme.BAR);
        Ui.rect(hairline, RADIUS, canvasWidth - hairline, BAR_H, Theme.BAR);
        Ui.rect(hairline, BAR_H, canvasWidth - hairline, BAR_H + hairline, Theme.LINE);

        // logo
        float logoScale = 1.5f;
        // The logo is drawn in two runs, with the second placed right after the measured width of
        // the first, so both halves share one baseline at 1.5x scale.
        Ui.text("GAMBLE", 14, 11, Theme.TEXT, logoScale);
        float logoWidth = Ui.width("GAMBLE", logoScale);
        Ui.text("RRR", 14 + logoWidth, 11, Theme.ACCENT, logoScale);

        // tabs
        float x = 14 + logoWidth + Ui.width("RRR", logoScale) + 20;
        // Tabs are placed left to right, each 18 units wider than its label, with a 2-unit gap
        // between them.
        for (Tab option : Tab.values()) {
            if (option == Tab.SETTINGS) continue; // reached via the gear on the right
            String label = T.tr("tab." + option.key);
            float width = Ui.width(label, 1f) + 18;
            boolean active = tab == option;
            // While busy, the button is given a null action, so clicking it does nothing, but its
            // returned value still drives the hover highlight.
            boolean hover = Ui.button(x, 4, x + width, BAR_H - 3, busy() ? null : () -> {
                Sfx.click();
                select(option);
            });
            if (active || hover) {
                Ui.round(x, 8, x + width, BAR_H - 7, 6, active ? Theme.CARD_HOVER : Theme.CARD);
            }
            Ui.textCenter(label, x + width / 2f, 14, active || hover ? Theme.TEXT : Theme.DIM, 1f);
            if (active) {
                Ui.roundGradientH(x + 6, BAR_H - 3.5f, x + width - 6, BAR_H - 1.5f, 1f,
                    Theme.ACCENT, Theme.ACCENT_DEEP);
            }
            x += width + 2;
        }

        // balance chip at the right edge, the gear sits in front of it
        String balance = Money.format(ClientState.balance);
        float right = canvasWidth - 12;
        // The chip is 28 units wider than the text, which leaves room for the coin disc at chipX +
        // 11 and the text starting at chipX + 21.
        float chipWidth = Ui.width(balance, 1f) + 28;
        float chipX = right - chipWidth;
        Ui.card(chipX, 7, right, BAR_H - 7, 7, Theme.alpha(Theme.GREEN, 96), 0xFF0F2119);
        // coin with a small dollar sign
        Ui.disc(chipX + 11, 17, 6, Theme.GREEN);
        Ui.textCenter("$", chipX + 11.5f, 17 - Ui.lineHeight(Theme.SMALL) / 2f, 0xFF07130C, Theme.SMALL);
        Ui.text(balance, chipX + 21, 13, Theme.GREEN, 1f);

        // settings gear, its own little button in front of the balance
        float gearX = chipX - 26;
        boolean open = tab == Tab.SETTINGS;
        boolean gearHover = Ui.button(gearX, 7, gearX + 20, BAR_H - 7, busy() ? null : () -> {
            Sfx.click();
            // The gear toggles: it leaves settings for CASES, otherwise it opens settings, and it
            // goes through the same busy check as the tabs.
            select(open ? Tab.CASES : Tab.SETTINGS);
        });
        if (open || gearHover) {
            Ui.round(gearX, 7, gearX + 20, BAR_H - 7, 6, open ? Theme.CARD_HOVER : Theme.CARD);
        }
        // cog drawn from discs, its hole matches the background behind it
        gear(gearX + 10, 17, open || gearHover ? Theme.TEXT : Theme.DIM,
            open ? Theme.CARD_HOVER : gearHover ? Theme.CARD : Theme.BAR);
        if (gearHover) Ui.tooltip(List.of(
            Component.literal(T.tr("tab.settings"))));
    }

    /** A little cog drawn from discs and one hole. */
    private static void gear(float cx, float cy, int teeth, int hole) {
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * 2 * i / 8;
            Ui.disc(cx + (float) Math.cos(angle) * 5.2f,
                cy + (float) Math.sin(angle) * 5.2f, 1.6f, teeth);
        }
        Ui.disc(cx, cy, 5f, teeth);
        Ui.disc(cx, cy, 2f, hole);
    }

    // the live feed strip under the top bar
    private void feed(long now) {
        float hairline = 1f / Ui.px();
        float y = BAR_H + hairline;
        Ui.rect(hairline, y, canvasWidth - hairline, y + FEED_H, 0xFF0D0D10);
        Ui.rect(hairline, y + FEED_H, canvasWidth - hairline, y + FEED_H + hairline, Theme.LINE);

        // pulse swings between 0 and 1 with a period of about 1885 ms (2π × 300), which moves the
        // dot's alpha between 120 and 255.
        float pulse = 0.5f + 0.5f * (float) Math.sin(now / 300.0);
        float labelMid = y + FEED_H / 2f;
        Ui.disc(20, labelMid, 3.5f, Theme.alpha(Theme.RED, (int) (120 + 135 * pulse)));
        Ui.text(T.tr("feed.live"), 28, labelMid - Ui.lineHeight(Theme.SMALL) / 2f, Theme.DIM, Theme.SMALL);
        float cardsX = 28 + Ui.width(T.tr("feed.live"), Theme.SMALL) + 10;

        float cardW = 48;
        float step = cardW + 5;
        Ui.pushClip(cardsX, y, canvasWidth - 8, y + FEED_H);
        float slide = 0;
        if (!ClientState.feed.isEmpty()) {
            // Only the age of the first feed card drives the slide, and every card shifts by the
            // same amount. Since the slide is (1 - eased value) × step, an eased value of 0 puts
            // the cards one full step of 53 units to the right, and a value of 1 puts them at
            // rest.
            long age = now - ClientState.feed.peekFirst().arrivedMs();
            slide = (1 - Ui.easeOut(age / 450f, 3f)) * step;
        }
        int i = 0;
        for (var card : ClientState.feed) {
            float cx = cardsX + i * step - slide;
            // The loop stops at the first card that starts past the right edge of the canvas, so
            // cards beyond the visible strip are not laid out.
            if (cx > canvasWidth) break;
            feedCard(card.drop(), cx, y + 4, cardW, 28);
            i++;
        }
        Ui.popClip();
        if (ClientState.feed.isEmpty()) {
            Ui.text(T.tr("feed.empty"), cardsX, labelMid - Ui.lineHeight(1f) / 2f, Theme.MUTED, 1f);
        }
    }

    private void feedCard(Net.Drop drop, float x, float y, float w, float h) {
        int color = Theme.tier(drop.tier());
        boolean hover = Ui.hover(x, y, x + w, y + h);
        Ui.round(x, y, x + w, y + h, 5, hover ? Theme.CARD_HOVER : Theme.CARD);
        Ui.roundGradient(x, y + h * 0.3f, x + w, y + h, 5,
            Theme.alpha(color, 0), Theme.alpha(color, 85));
        Ui.rect(x + 6, y + h - 1.5f, x + w - 6, y + h, color);
        // drops with an origin get a blue dot
        if (!drop.origin().isEmpty()) {
            Ui.disc(x + w - 5, y + 5, 2, Theme.ACCENT_DEEP);
        }
        Ui.item(ClientState.stack(drop.item()), x + w / 2f - 7, y + 1.5f, 14);
        Ui.textCenter(Money.compact(drop.value()), x + w / 2f, y + h - 1.5f - Ui.lineHeight(Theme.SMALL),
            Theme.TEXT, Theme.SMALL);

        if (hover) {
            // Upgrader drops show the upgrader tab label; every other source is looked up as a
            // case name.
            String source = drop.source().equals("upgrader")
                ? T.tr("tab.upgrader") : T.caseName(drop.source());
            var lines = new java.util.ArrayList<Component>();
            lines.add(Component.literal(drop.player()));
            lines.add(ClientState.stack(drop.item()).getHoverName().copy()
                .append(drop.count() > 1 ? " x" + drop.count() : ""));
            lines.add(Component.literal(
                Money.format(drop.value()) + "  ·  " + source));
            if (!drop.origin().isEmpty()) {
                lines.add(Component.literal(
                    T.tr("feed.from", drop.origin())));
            }
            Ui.tooltip(lines);
        }
    }

    // little toasts, stacked up from the bottom right
    private void toasts(long now) {
        // Toasts are removed from the shared list once they are older than 3500 ms.
        ClientState.toasts.removeIf(toast -> now - toast.startMs() > 3500);
        float y = canvasHeight - 10;
        for (int i = ClientState.toasts.size() - 1; i >= 0; i--) {
            var toast = ClientState.toasts.get(i);
            float age = now - toast.startMs();
            // The fade term (age - 3200) / 300 reaches 1 at exactly 3500 ms, when the removeIf
            // above drops the toast. For example, at 3350 ms the fade halves presence.
            float presence = Ui.easeOut(age / 250f, 3f) * (1 - Ui.clamp01((age - 3200) / 300f));
            float width = Ui.width(toast.text(), 1f) + 28;
            // As presence falls from 1 to 0, the toast shifts up to 30 units to the right, so it
            // slides in and out from the right edge.
            float x = canvasWidth - 12 - width + (1 - presence) * 30;
            // The last entry in the list sits lowest, and each earlier entry is stacked 26 units
            // higher.
            y -= 26;
            int color = toast.error() ? Theme.RED : Theme.GREEN;
            Ui.card(x, y, x + width, y + 22, 7, Theme.alpha(color, (int) (128 * presence)),
                Theme.alpha(Theme.CARD, (int) (255 * presence)));
            Ui.round(x + 7, y + 7, x + 10, y + 15, 1, Theme.alpha(color, (int) (255 * presence)));
            Ui.text(toast.text(), x + 16, y + 7, Theme.alpha(Theme.TEXT, Math.max(4, (int) (255 * presence))), 1f);
        }
    }

    /**
     * toUnitsX and toUnitsY use the same conversion as the mouse position given to Ui.begin, with
     * Ui.px() in place of unitPixels, and they subtract the origin stored in the last frame.
     */
    private float toUnitsX(double guiX) { return (float) (guiX * guiScale / Ui.px()) - originX; }
    private float toUnitsY(double guiY) { return (float) (guiY * guiScale / Ui.px()) - originY; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            // a click anywhere off an input takes focus away from it
            upgraderPage.unfocus();
            slotsPage.unfocus();
            sellPage.unfocus();
            if (Ui.click(toUnitsX(event.x()), toUnitsY(event.y()))) return true;
        }
        if (event.button() == 1 && Ui.rightClicked(toUnitsX(event.x()), toUnitsY(event.y()))) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Only the horizontal position is passed for a drag, and the vertical movement is not
        // used.
        if (Ui.drag(toUnitsX(event.x()))) return true;
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The drag is released for every button before the event reaches the base class.
        Ui.releaseDrag();
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (Ui.scroll(toUnitsX(mouseX), toUnitsY(mouseY), scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only the active page's input gets the key first. When it consumes the key, the open key
        // check below is skipped, so typing that key into a field does not close the screen.
        if (tab == Tab.SLOTS && slotsPage.keyPressed(event)) return true;
        if (tab == Tab.SELL && sellPage.keyPressed(event)) return true;
        if (tab == Tab.UPGRADER && upgraderPage.keyPressed(event)) return true;
        // the opening key closes, like esc does
        if (LordarixClient.openKey.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (tab == Tab.SLOTS && slotsPage.charTyped(event)) return true;
        if (tab == Tab.SELL && sellPage.charTyped(event)) return true;
        if (tab == Tab.UPGRADER && upgraderPage.charTyped(event)) return true;
        return super.charTyped(event);
    }

    /**
     * Sets the tab directly, without the busy check or the wheel cash-out that select performs.
     */
    public void selectTab(Tab next) { tab = next; }

    /**
     * Switches to CASES before asking the cases page to show the given case id.
     */
    public void showCase(String id) {
        tab = Tab.CASES;
        casesPage.show(id);
    }

    public void closeCaseResult() { casesPage.closeOverlay(); }

    public void stakeFirstItems(int count) { upgraderPage.stakeFirst(count); }
    public void pickUpgradeMultiplier(double multiplier) { upgraderPage.pickMultiplier(multiplier); }
    public void startUpgrade() { upgraderPage.start(); }
    public void pickSellSlot(int slot) { sellPage.pick(minecraft.player, slot); }
    public void clearSellSelection() { sellPage.clear(); }
    public void selectAllSellable() { sellPage.selectAll(minecraft.player); }
}
