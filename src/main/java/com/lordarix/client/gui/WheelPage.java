/*
 * Drives the wheel mini-game page, with the stake panel on the left, the animated wheel in the
 * centre and the odds and history panel on the right. Pressing spin sends the stake to the server,
 * and the server's result arrives through onResult, which starts a timed animation toward the
 * angle the server chose. Each render frame advances that animation from timestamps, detects the
 * landing, plays sounds and records winning spins in a history list shared by every page. A landed
 * win with a positive streak stays on the table until the player takes it or spins again, while
 * any other result clears itself four seconds after landing.
 */
package com.lordarix.client.gui;

import com.lordarix.Money;
import com.lordarix.Valuation;
import com.lordarix.Wheel;
import com.lordarix.client.ClientState;
import com.lordarix.client.Sfx;
import com.lordarix.net.Net;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.chat.Component;

/**
 * The wheel mini-game. The slices are drawn from {@link Wheel#SLICES}.
 */
final class WheelPage {

    /**
     * Length of the spin animation in milliseconds; skip() moves the start time back by exactly
     * this much so the next frame computes t = 1 and lands.
     */
    private static final long SPIN_MS = 5_600;

    private final LordarixScreen screen;
    private final StakePanel stake = new StakePanel();
    /**
     * Static, so every page instance sees the same list; newest entry first, capped at 12, and
     * only slices with a positive multiplier are added.
     */
    private static final List<Net.WheelResult> history = new ArrayList<>();

    /**
     * Null means idle; non-null and not landed means the wheel is animating; non-null and landed
     * means the outcome is on screen.
     */
    private Net.WheelResult result;
    private long startMs;
    private long landedMs;
    private boolean landed;
    private float spinTotal;
    /**
     * Starts at MIN_VALUE so the first frame of a spin always differs and plays a tick.
     */
    private int lastTick = Integer.MIN_VALUE;
    /**
     * Zero means no request is pending; onResult resets it, otherwise the buttons unlock after
     * three seconds.
     */
    private long awaitingSince;

    WheelPage(LordarixScreen screen) { this.screen = screen; }

    boolean busy() { return result != null && !landed; }

    boolean riding() {
        return result != null && landed && result.streak() > 0 && result.payout() > 0;
    }

    /** Banks a win on the table, landed or still spinning, and clears the current spin. */
    void cashOut() {
        // The cash-out is sent for a win on the table, landed or not (the menu may close mid-spin),
        // but the local spin is cleared either way.
        if (result != null && result.streak() > 0 && result.payout() > 0) {
            ClientPlayNetworking.send(Net.WheelCashOut.INSTANCE);
        }
        result = null;
        landed = false;
    }

    /**
     * Resets all animation state for the new payload and empties the stake panel; the spin starts
     * from the current time.
     */
    void onResult(Net.WheelResult payload) {
        result = payload;
        startMs = System.currentTimeMillis();
        landed = false;
        // Whole extra turns plus wherever the server decided to stop.
        spinTotal = 360f * 6 + payload.angle();
        lastTick = Integer.MIN_VALUE;
        awaitingSince = 0;
        stake.clear();
    }

    void skip() {
        if (result != null && !landed) startMs = System.currentTimeMillis() - SPIN_MS;
    }

    void render(float x, float y, float w, float h, long now) {
        stake.sanitize();
        long bet = stake.value();

        // Side panels take 24% of the width, clamped to 160..230; for w = 800 that gives 192,
        // leaving a centre width of 800 - 384 - 20 = 396.
        float side = Math.max(160, Math.min(230, w * 0.24f));
        float gap = 10;
        float centreW = w - side * 2 - gap * 2;

        stake.render(x, y, side, h, T.tr("wheel.items"), busy());
        wheel(x + side + gap, y, centreW, h, bet, now);
        sidePanel(x + side + gap + centreW + gap, y, side, h);
    }

    /* ---- the wheel itself ---- */

    private void wheel(float x, float y, float w, float h, long bet, long now) {
        float cx = x + w / 2;
        // The radius fits both the centre width and the height minus 132 pixels kept below the
        // wheel for text and buttons, with a minimum of 46; for w = 396 and h = 400 it is min(190,
        // 134) = 134.
        float outer = Math.max(46, Math.min(w / 2 - 8, (h - 132) / 2));
        float hub = outer * 0.26f;
        float rim = outer + 7;
        float cy = y + 12 + rim;

        float rotation = 0;
        if (result != null) {
            // Progress runs 0..1 over SPIN_MS, and the eased fraction of spinTotal gives the
            // angle, so the wheel decelerates and stops exactly on the server's angle.
            float t = Ui.clamp01((now - startMs) / (float) SPIN_MS);
            rotation = Ui.easeOut(t, 3.4f) * spinTotal;

            // Counts how many average slice widths have passed, and each new count plays a tick;
            // with 20 slices that is one tick per 18 degrees, fewer as the easing slows the wheel.
            int tick = (int) (rotation / (360f / Wheel.SLICES.size()));
            if (!landed && tick != lastTick) { lastTick = tick; Sfx.wheelTick(t); }

            // Runs once per spin because landed is set inside, so history, the stop sound and the
            // outcome sound fire a single time.
            if (!landed && t >= 1f) {
                landed = true;
                landedMs = now;
                if (Wheel.SLICES.get(result.slice()).multiplier() > 0) {
                    history.add(0, result);
                    while (history.size() > 12) history.remove(history.size() - 1);
                }
                Sfx.wheelStop();
                double multiplier = Wheel.SLICES.get(result.slice()).multiplier();
                if (multiplier <= 0) Sfx.lose();
                else Sfx.payout(Valuation.tierOfMultiplier(multiplier));
            }
            // Losses and wins without a live streak are cleared four seconds after landing; riding
            // results stay until take() or again().
            if (landed && now - landedMs > 4000 && !riding()) { result = null; landed = false; }
        }
        // Minus one while idle or spinning, so no slice is highlighted until the wheel has
        // stopped.
        int winner = result != null && landed ? result.slice() : -1;

        if (winner >= 0) {
            Ui.softGlow(cx, cy, rim + 26, Theme.alpha(Wheel.SLICES.get(winner).color(), 0xC0));
        }
        Ui.disc(cx, cy, rim + 2, 0xFF241B2E);
        Ui.disc(cx, cy, rim, 0xFF120E1A);

        // The rings and ticks are drawn rotated as a group, and labels are placed separately below
        // so each can be turned to its own mid-slice angle.
        Ui.pushRotation(cx, cy, -rotation);
        for (int i = 0; i < Wheel.SLICES.size(); i++) {
            Wheel.Slice slice = Wheel.SLICES.get(i);
            int color = i == winner ? Theme.lighten(Theme.lighten(slice.color())) : slice.color();
            Ui.ring(cx, cy, hub, outer, Wheel.startAngle(i), Wheel.sweep(i), color, color);
        }
        Ui.ticks(cx, cy, outer - 1, rim, rim, Wheel.SLICES.size(), Wheel.SLICES.size() + 1,
                0x60FFFFFF, 0x60FFFFFF);
        Ui.popRotation();

        // Angles count clockwise from the top (sin for x, minus cos for y); labels sit 62% of the
        // way from hub to rim, and zero slices or slices under 6 degrees get none.
        for (int i = 0; i < Wheel.SLICES.size(); i++) {
            Wheel.Slice slice = Wheel.SLICES.get(i);
            if (slice.multiplier() <= 0 || Wheel.sweep(i) < 6) continue;
            float degrees = Wheel.startAngle(i) + Wheel.sweep(i) / 2 - rotation;
            double radians = Math.toRadians(degrees);
            float radius = hub + (outer - hub) * 0.62f;
            float lx = cx + (float) Math.sin(radians) * radius;
            float ly = cy - (float) Math.cos(radians) * radius;
            float scale = i == winner ? 1.33f : 1f;
            Ui.pushRotation(lx, ly, degrees);
            Ui.textCenter(label(slice.multiplier()), lx, ly - Ui.lineHeight(scale) / 2, Theme.ON_ACCENT, scale);
            Ui.popRotation();
        }

        Ui.disc(cx, cy, hub, 0xFF241B2E);
        Ui.disc(cx, cy, hub - 2, 0xFF16111F);
        // Fixed pointer at the top of the rim marking the winning slice.
        Ui.polygon(new float[]{cx, cx + 4, cx - 4}, new float[]{cy - outer + 1, cy - rim - 6, cy - rim - 6}, Theme.TEXT);

        float infoY = cy + rim + 8;
        if (winner >= 0) {
            double multiplier = Wheel.SLICES.get(winner).multiplier();
            int color = multiplier <= 0 ? Theme.RED : Theme.tier(Valuation.tierOfMultiplier(multiplier));
            Ui.textCenter(label(multiplier), cx, cy - Ui.lineHeight(1.5f) / 2, color, 1.5f);
            if (riding()) {
                Ui.textCenter(T.tr("wheel.on_table", Money.format(result.payout())), cx, infoY, Theme.GREEN, 1.67f);
                Ui.textCenter(T.tr("wheel.streak", result.streak()), cx, infoY + 20, Theme.ACCENT, Theme.SMALL);
                wonItems(cx, infoY + 30);
            } else {
                Ui.textCenter(multiplier <= 0 ? T.tr("wheel.lost", Money.format(result.bet()))
                        : "+" + Money.format(result.payout()), cx, infoY,
                        multiplier <= 0 ? Theme.RED : Theme.GREEN, 1.67f);
                wonItems(cx, infoY + 18);
            }
        } else if (result != null) {
            Ui.textCenter(T.tr("wheel.spinning"), cx, infoY, Theme.DIM, 1f);
        } else {
            Ui.textCenter(Money.format(bet), cx, infoY, bet > 0 ? Theme.TEXT : Theme.MUTED, 1.67f);
            Ui.textCenter(T.tr("wheel.bet"), cx, infoY + 18, Theme.DIM, Theme.SMALL);
        }

        float by = cy + rim + 26;
        // Buttons that send a request are disabled for three seconds after one is sent, unless
        // onResult has already cleared the wait.
        boolean waiting = awaitingSince > 0 && now - awaitingSince < 3000;
        if (riding()) {
            float sy = by + 46;
            // A riding win offers two choices: take the amount on the table, or spin again keeping
            // the streak.
            Ui.pill(cx - 150, sy, cx - 6, sy + 28, T.tr("wheel.take", Money.format(result.payout())),
                    Theme.CARD_HOVER, Theme.GREEN, !waiting, this::take);
            Ui.primary(cx + 6, sy, cx + 150, sy + 28, T.tr("wheel.again"), !waiting, this::again);
            if (Ui.hover(cx + 6, sy, cx + 150, sy + 28))
                Ui.tooltip(List.of(Component.literal(T.tr("wheel.again_hint"))));
        } else {
            float sy = by + 20;
            if (busy()) Ui.pill(cx - 60, sy, cx + 60, sy + 26, T.tr("case.skip"),
                    Theme.CARD_HOVER, Theme.TEXT, true, this::skip);
            else Ui.primary(cx - 80, sy, cx + 80, sy + 26, T.tr("wheel.spin"), bet > 0 && !waiting, this::spin);
            if (bet <= 0 && result == null)
                Ui.textCenter(T.tr("wheel.need_bet"), cx, sy + 31, Theme.MUTED, Theme.SMALL);
        }
    }

    private void wonItems(float cx, float y) {
        if (result == null || result.items().isEmpty()) return;
        // Uses the shorter of the two lists so an item without a count, or a count without an
        // item, is never indexed.
        int count = Math.min(result.items().size(), result.counts().length);
        float size = 16, step = size + 4;
        // Centres the row: three items span 3 * 20 - 4 = 56 pixels, so drawing starts 28 left of
        // the centre.
        float x = cx - (count * step - 4) / 2;
        for (int i = 0; i < count; i++) {
            Ui.item(ClientState.stack(result.items().get(i)), x, y, size);
            Ui.textCenter("x" + result.counts()[i], x + size / 2, y + size, Theme.GREEN, Theme.SMALL);
            x += step;
        }
    }

    /**
     * Clears the result locally at once instead of waiting for the server to confirm the cash-out.
     */
    private void take() {
        awaitingSince = System.currentTimeMillis();
        ClientPlayNetworking.send(Net.WheelCashOut.INSTANCE);
        Sfx.cash();
        result = null;
        landed = false;
    }

    /**
     * Leaves the current result on screen; the next onResult replaces it and starts the new spin.
     */
    private void again() {
        awaitingSince = System.currentTimeMillis();
        ClientPlayNetworking.send(Net.WheelAgain.INSTANCE);
    }

    private void spin() {
        awaitingSince = System.currentTimeMillis();
        ClientPlayNetworking.send(new Net.SpinWheel(0, stake.slots(), stake.counts(), stake.items()));
    }

    /**
     * Whole multipliers drop the decimals (2.0 gives "x2"), others show one decimal (1.5 gives
     * "x1.5"), and zero or negative gives "x0".
     */
    static String label(double multiplier) {
        if (multiplier <= 0) return "x0";
        return multiplier == Math.floor(multiplier) ? "x" + (int) multiplier
                : String.format(Locale.ROOT, "x%.1f", multiplier);
    }

    /* ---- side panels ---- */

    private void sidePanel(float x, float y, float w, float h) {
        Ui.card(x, y, x + w, y + h, 10, Theme.LINE, Theme.PANEL);

        Ui.text(T.tr("wheel.odds"), x + 12, y + 10, Theme.TEXT, 1f);
        Ui.textRight(T.tr("wheel.rtp", T.percent(Wheel.rtp())), x + w - 12, y + 11, Theme.DIM, Theme.SMALL);
        if (Ui.hover(x + 10, y + 6, x + w - 10, y + 22))
            Ui.tooltip(List.of(Component.literal(T.tr("wheel.multiplies"))));

        // Slices sharing a multiplier are merged into one row with their chances summed, showing
        // up to two distinct colours as swatches; rows are then sorted from highest multiplier
        // down.
        Map<Double, Double> chances = new LinkedHashMap<>();
        Map<Double, List<Integer>> colors = new LinkedHashMap<>();
        for (int i = 0; i < Wheel.SLICES.size(); i++) {
            Wheel.Slice slice = Wheel.SLICES.get(i);
            chances.merge(slice.multiplier(), Wheel.chance(i), Double::sum);
            List<Integer> seen = colors.computeIfAbsent(slice.multiplier(), key -> new ArrayList<>());
            if (!seen.contains(slice.color()) && seen.size() < 2) seen.add(slice.color());
        }
        List<Double> multipliers = new ArrayList<>(chances.keySet());
        multipliers.sort(Comparator.reverseOrder());

        float row = y + 28;
        for (double multiplier : multipliers) {
            List<Integer> swatches = colors.get(multiplier);
            for (int c = 0; c < swatches.size(); c++) {
                Ui.round(x + 10 + c * 5, row + 3, x + 15 + c * 5, row + 9, 2, swatches.get(c));
            }
            Ui.text(label(multiplier), x + 24, row + 2, multiplier <= 0 ? Theme.DIM : Theme.TEXT, 1f);
            Ui.textRight(T.percent(chances.get(multiplier)), x + w - 12, row + 2, Theme.DIM, 1f);
            row += 14;
        }

        // How it pays.
        float howH = 62;
        // The explanation box is anchored to the bottom of the panel, and the history list is cut
        // off before it reaches this box.
        float howY = y + h - howH - 8;
        Ui.round(x + 8, howY, x + w - 8, howY + howH, 7, Theme.CARD);
        Ui.text(T.tr("wheel.how"), x + 16, howY + 7, Theme.ACCENT, Theme.SMALL);
        float line = howY + 19;
        // The body text is split on a literal pipe into lines, each shortened to fit the box
        // width.
        for (String part : T.tr("wheel.how_body").split(Pattern.quote("|"))) {
            Ui.text(Ui.trim(part.trim(), w - 32, Theme.SMALL), x + 16, line, Theme.DIM, Theme.SMALL);
            line += 10;
        }

        // Recent winning spins.
        row += 8;
        Ui.rect(x + 10, row, x + w - 10, row + 0.5f, Theme.LINE);
        Ui.text(T.tr("wheel.history"), x + 12, row + 8, Theme.TEXT, 1f);
        row += 22;
        if (history.isEmpty()) Ui.text(T.tr("wheel.history_empty"), x + 12, row, Theme.MUTED, Theme.SMALL);
        for (Net.WheelResult past : history) {
            // Stops listing history once the next row would overlap the explanation box.
            if (row > howY - 14) break;
            double multiplier = Wheel.SLICES.get(past.slice()).multiplier();
            Ui.text(label(multiplier), x + 12, row, Theme.tier(Valuation.tierOfMultiplier(multiplier)), 1f);
            Ui.textRight("+" + Money.format(past.payout()), x + w - 12, row, Theme.GREEN, 1f);
            row += 13;
        }
    }
}
