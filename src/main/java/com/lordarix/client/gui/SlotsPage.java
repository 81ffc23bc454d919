package com.lordarix.client.gui;

import com.lordarix.Money;
import com.lordarix.Slots;
import com.lordarix.Valuation;
import com.lordarix.client.ClientState;
import com.lordarix.client.Sfx;
import com.lordarix.net.Net;

import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Slots. The server's {@link Net.SlotsResult} decides the outcome; the five reels animate toward it and
 * then settle on the result.
 */
final class SlotsPage {

    private static final int NEON = 0xFF00E0FF;

    private static final int GOLD = 0xFFFFC61A;

    // Reel animation. Each reel strip holds STRIP symbols with the server's symbol placed at WIN_CELL. The
    // first reel stops after FIRST_REEL_MS and each later reel REEL_GAP_MS after the one before it.
    private static final int STRIP = 32;
    private static final int WIN_CELL = 24;
    private static final long FIRST_REEL_MS = 1400;
    private static final long REEL_GAP_MS = 420;

    private final LordarixScreen screen;

    /** Colour for a symbol, from the tier its index falls into. */
    private static int symbolColor(int index) {
        // Spreads symbol indices over tiers 0 to 4. With 9 symbols, index 8 gives 8*4/8 = 4 and
        // index 4 gives 2. The min keeps the top index at tier 4.
        return Theme.tier(Math.min(4, index * 4 / (Slots.SYMBOLS.size() - 1)));
    }

    // Decorative reel faces. The server's symbol is forced into WIN_CELL, so these values never influence
    // the outcome.
    private final Random random = new Random();

    private static final java.util.List<Net.SlotsResult> history = new java.util.ArrayList<>();

    private final CashBet cash = new CashBet();

    private Net.SlotsResult result;
    private int[][] strips;
    private long startMs;
    private boolean landed;

    /** When we sent the spin, 0 if none is awaited. Guards against a lost reply wedging the page. */
    private long awaitingSince;

    /** Last reel-tick we clicked per reel, so each cell crossing clicks once. */
    private final int[] lastTick = new int[Slots.REELS];

    /** Re-spin the same stake after each settled spin. {@link #autoBet} is the stake we re-send. */
    private boolean auto;
    private long autoBet;
    private long landedMs;

    SlotsPage(LordarixScreen screen) {
        this.screen = screen;
    }

    /** True while the reels are still spinning toward a result; locks the stake. */
    boolean busy() {
        return result != null && !landed;
    }

    void onResult(Net.SlotsResult payload) {
        result = payload;
        strips = new int[Slots.REELS][STRIP];
        for (int lane = 0; lane < Slots.REELS; lane++) {
            for (int i = 0; i < STRIP; i++) {
                strips[lane][i] = random.nextInt(Slots.SYMBOLS.size());
            }
            // The reel stops at offset (WIN_CELL - 1) * cell, which puts cell WIN_CELL in the
            // middle row, on the payline. The other cells are only passed on the way.
            strips[lane][WIN_CELL] = payload.symbols()[lane];
        }
        startMs = System.currentTimeMillis();
        landed = false;
        // The reply made it; from here the reel animation owns the wait.
        awaitingSince = 0;
        // MIN_VALUE means the first cell crossing always differs and clicks. MAX_VALUE (set on
        // stop) means the stop sound has already played.
        java.util.Arrays.fill(lastTick, Integer.MIN_VALUE);
        // The stake is cleared with every result; auto-spin puts it back through restore before
        // re-sending.
        cash.clear();
        Sfx.slotsPull();
    }

    // ---------- Cash ----------

    void unfocus() {
        cash.commitIfFocused();
    }

    boolean keyPressed(KeyEvent event) {
        return cash.keyPressed(event);
    }

    boolean charTyped(CharacterEvent event) {
        return cash.charTyped(event);
    }

    /** Jump every reel to its stop now. */
    void skip() {
        if (result == null || landed) {
            return;
        }
        long worst = 0;
        for (int lane = 0; lane < Slots.REELS; lane++) {
            worst = Math.max(worst, reelDuration(lane));
        }
        // Backdates the start so even the longest reel reads as finished. The min never moves the
        // start later, so a reel that is already past its stop stays put.
        startMs = Math.min(startMs, System.currentTimeMillis() - worst);
    }

    /** Reels from the fourth on spin 900ms longer per reel while every earlier reel matches the first. */
    private long reelDuration(int lane) {
        long base = FIRST_REEL_MS + REEL_GAP_MS * lane;
        // Lane 3 anticipating runs 1400 + 420*3 + 900 = 3560 ms, and lane 4 runs 3080 + 1800 =
        // 4880 ms. The outcome is already known from the server result, so the slowdown is shown
        // before the earlier reels visibly stop.
        return anticipating(lane) ? base + 900L * (lane - 2) : base;
    }

    private boolean anticipating(int lane) {
        if (result == null || lane < 3) {
            return false;
        }
        // Lane 3 anticipates when reels 0 to 2 all show the same symbol, and lane 4 when reels 0
        // to 3 do.
        for (int i = 1; i < lane; i++) {
            if (result.symbols()[i] != result.symbols()[0]) {
                return false;
            }
        }
        return true;
    }

    // ---------- Layout ----------

    void render(float x, float y, float w, float h, long now) {
        long bet = cash.amount();
        // Side panels take 24% of the width, kept within 160 to 230. For example, w = 800 gives
        // 192.
        float side = Math.max(160, Math.min(230, w * 0.24f));
        float gap = 10;
        float machineW = w - side * 2 - gap * 2;

        hits(x, y, side, h);
        machine(x + side + gap, y, machineW, h, bet, now);
        paytable(x + side + gap + machineW + gap, y, side, h);
    }

    // ---------- Hits ----------

    private void hits(float x, float y, float w, float h) {
        Ui.card(x, y, x + w, y + h, 10, Theme.LINE, Theme.PANEL);
        Ui.text(T.tr("wheel.history"), x + 12, y + 10, Theme.TEXT, 1);
        float ry = y + 32;
        if (history.isEmpty()) {
            Ui.text(T.tr("wheel.history_empty"), x + 12, ry, Theme.MUTED, Theme.SMALL);
        }
        for (Net.SlotsResult past : history) {
            if (ry > y + h - 16) {
                break;
            }
            double multiplier = Slots.payoutMultiplier(past.symbols());
            Ui.item(ClientState.stack(Slots.SYMBOLS.get(Slots.bestRun(past.symbols())[0]).item()), x + 12, ry - 2, 14);
            Ui.text(multiplier(multiplier), x + 32, ry, Theme.tier(Valuation.tierOfMultiplier(multiplier)), 1);
            Ui.textRight("+" + Money.compact(past.payout()), x + w - 12, ry, Theme.GREEN, 1);
            ry += 16;
        }
    }

    // ---------- Machine ----------

    private void machine(float x, float y, float w, float h, long bet, long now) {
        // The cell is the smaller of the width and height fits. Three rows are visible, and the
        // height not given to them (186) holds the readout, keypad and spin row.
        float cell = Math.min((w - 32 - 4 * 10) / Slots.REELS, (h - 186) / 3f);
        float reelW = cell;
        float slotsW = reelW * Slots.REELS + 16;
        float slotsX = x + (w - slotsW) / 2f;
        float slotsY = y + 22;
        float slotsH = cell * 3;

        boolean won = landed && result != null && Slots.payoutMultiplier(result.symbols()) > 0.0;

        // Casing, halo (gold on a win), bezel, neon rim and the dark glass behind the reels.
        Ui.round(slotsX - 20, slotsY - 20, slotsX + slotsW + 20, slotsY + slotsH + 20, 14, 0xFF0A0710);
        Ui.round(slotsX - 18, slotsY - 18, slotsX + slotsW + 18, slotsY + slotsH + 18, 12, Theme.alpha(won ? GOLD : NEON, 0x28));
        Ui.round(slotsX - 9, slotsY - 9, slotsX + slotsW + 9, slotsY + slotsH + 9, 10, 0xFF07060B);
        Ui.round(slotsX - 8, slotsY - 8, slotsX + slotsW + 8, slotsY + slotsH + 8, 10, Theme.alpha(NEON, 0x50));
        Ui.round(slotsX - 6.5f, slotsY - 6.5f, slotsX + slotsW + 6.5f, slotsY + slotsH + 6.5f, 9, 0xFF06050A);

        // Marquee lamps.
        bulbs(slotsX - 12, slotsY - 12, slotsX + slotsW + 12, slotsY + slotsH + 12, now, won);

        // The payline.
        float paylineY = slotsY + cell * 1.5f;
        Ui.softGlow(slotsX + slotsW / 2f, paylineY, slotsW * 0.62f, Theme.alpha(NEON, 0x40));
        Ui.rect(slotsX - 18, paylineY - 0.5f, slotsX - 2, paylineY + 0.5f, NEON);
        Ui.rect(slotsX + slotsW + 2, paylineY - 0.5f, slotsX + slotsW + 18, paylineY + 0.5f, NEON);
        Ui.disc(slotsX - 18, paylineY, 2.5f, NEON);
        Ui.disc(slotsX + slotsW + 18, paylineY, 2.5f, NEON);

        // Reels.
        int stopped = 0;
        for (int reel = 0; reel < Slots.REELS; reel++) {
            float lx = slotsX + reel * (reelW + 4);
            float offset;
            boolean spinning = false;
            if (result == null) {
                // Idle until the server answers: rest with the WIN_CELL row on the payline.
                offset = (WIN_CELL - 1) * cell;
            } else {
                long reelDuration = reelDuration(reel);
                // Each reel's progress runs from 0 to 1 over its own duration, so later reels stop
                // later.
                float p = Ui.clamp01((float) (now - startMs) / reelDuration);
                offset = Ui.easeOut(p, 3.6f) * (WIN_CELL - 1) * cell;
                spinning = p < 1f;
                if (!spinning) {
                    stopped++;
                    // Reaching the stop plays the stop sound once per spin. Later frames see
                    // MAX_VALUE and stay quiet.
                    if (lastTick[reel] != Integer.MAX_VALUE) {
                        lastTick[reel] = Integer.MAX_VALUE;
                        Sfx.reelStop(reel);
                    }
                } else {
                    // Tick as the offset crosses each whole cell, rising in pitch as the reel slows.
                    int tick = (int) (offset / cell);
                    if (tick != lastTick[reel]) {
                        lastTick[reel] = tick;
                        Sfx.reelTick(1.1f + 0.5f * p);
                    }
                }
            }
            reel(reel, lx, slotsY, reelW, slotsH, cell, offset, spinning, now);

            // A reel that could still complete the line glows once the reel before it has stopped.
            boolean contending = reel > 0 && now - startMs >= reelDuration(reel - 1);
            if (spinning && anticipating(reel) && contending) {
                float pulse = 0.5f + 0.5f * (float) Math.sin(now / 130.0);
                Ui.softGlow(lx + reelW / 2f, slotsY + slotsH / 2f, reelW * 0.9f,
                        Theme.alpha(NEON, (int) (0x40 + pulse * 0x50)));
            }
        }

        // Landing settles the spin exactly once: history, then the payout or loss sound.
        if (result != null && !landed && stopped == Slots.REELS) {
            landed = true;
            landedMs = now;
            if (Slots.payoutMultiplier(result.symbols()) > 0.0) {
                // Only wins enter the history, newest first, capped at 10. The list is static, so
                // it survives re-opening the page.
                history.add(0, result);
                while (history.size() > 10) {
                    history.remove(history.size() - 1);
                }
            }
            double multiplier = Slots.payoutMultiplier(result.symbols());
            if (multiplier <= 0.0) {
                Sfx.lose();
            } else {
                Sfx.payout(Valuation.tierOfMultiplier(multiplier));
            }
        }

        // Auto-spin: re-send the same stake a beat after each settled spin, until the balance can't cover
        // it. Only one send per settle while its reply is still awaited.
        if (landed && auto && autoBet > 0 && awaitingSince == 0 && now - landedMs > 900) {
            if (ClientState.balance >= autoBet) {
                // spin() reads cash.amount(), which onResult cleared, so the remembered stake is
                // restored first.
                cash.restore(autoBet);
                spin();
            } else {
                auto = false;
            }
        }

        // Four seconds after landing the page returns to idle. The idle offset equals the final
        // offset and the strips are kept, so the landed symbols stay on screen without a jump.
        if (landed && now - landedMs > 4000) {
            result = null;
            landed = false;
        }

        // Win banner across the payline, in the win's tier colour.
        if (landed && result != null && Slots.payoutMultiplier(result.symbols()) > 0.0) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 150.0);
            double multiplier = Slots.payoutMultiplier(result.symbols());
            int color = Theme.tier(Valuation.tierOfMultiplier(multiplier));
            float bannerY = slotsY + cell + cell / 2f;
            Ui.softGlow(slotsX + slotsW / 2f, bannerY, slotsW * 0.6f, Theme.alpha(color, 0x50 + (int) (pulse * 0x40)));
            Ui.roundGradientH(slotsX + slotsW / 2f - 60, bannerY - 13, slotsX + slotsW / 2f + 60, bannerY + 13, 8,
                    Theme.alpha(color, 0xE0), Theme.alpha(NEON, 0xE0));
            Ui.textCenter(multiplier(multiplier), slotsX + slotsW / 2f, bannerY - Ui.lineHeight(1.67f) / 2f, Theme.ON_ACCENT, 1.67f);
        }

        // Readout.
        float textY = slotsY + slotsH + 30;
        if (result != null && landed) {
            double multiplier = Slots.payoutMultiplier(result.symbols());
            int matches = Slots.matches(result.symbols());
            int color = multiplier <= 0.0 ? Theme.RED : Theme.tier(Valuation.tierOfMultiplier(multiplier));
            Ui.textCenter(multiplier <= 0.0 ? T.tr("slots.no_line") : T.tr("slots.line", matches, multiplier(multiplier)), x + w / 2f, textY, color, 1);
            // Count up to the payout so the win has weight rather than popping in.
            float progress = Ui.clamp01((now - landedMs) / 700f);
            long shown = (long) (result.payout() * progress);
            // On a loss the stake is shown as a negative amount.
            Ui.textCenter(result.payout() > 0 ? "+" + Money.format(shown) : Money.format(-result.bet()), x + w / 2f, textY + 14,
                    multiplier <= 0.0 ? Theme.RED : Theme.GREEN, 2);
        } else {
            Ui.textCenter(Money.format(bet), x + w / 2f, textY, bet > 0 ? Theme.TEXT : Theme.MUTED, 2);
            Ui.textCenter(T.tr("wheel.bet"), x + w / 2f, textY + 18, Theme.DIM, Theme.SMALL);
        }

        float betY = textY + 34;
        float keypadH = cash.render(x, betY, w, busy(), now);

        float spinY = betY + keypadH + 4;
        // A lost reply would otherwise lock the spin button; allow a new spin after 3 seconds.
        boolean canSpin = !(awaitingSince > 0 && now - awaitingSince < 3000);
        float spinW = 160;
        float spinX = x + (w - spinW) / 2f;
        // Auto-spin toggle: remembers the current stake and re-spins it after each settle.
        String autoLabel = T.tr("slots.auto");
        float autoW = Ui.width(autoLabel, 1) + 20;
        Ui.chip(spinX + spinW / 2f + 92, spinY + 3, spinX + spinW / 2f + 92 + autoW, spinY + 23, autoLabel, auto,
                cash.amount() > 0 || auto, () -> {
                    auto = !auto;
                    // The stake is captured when auto is switched on; later edits to the stake do
                    // not change it.
                    autoBet = auto ? cash.amount() : 0;
                });
        if (busy()) {
            // While the reels spin, the button skips straight to the result.
            Ui.pill(x + w / 2f - 60, spinY, x + w / 2f + 60, spinY + 26, T.tr("case.skip"), Theme.CARD_HOVER, Theme.TEXT, true, this::skip);
        } else {
            Ui.primary(spinX, spinY, spinX + spinW, spinY + 26, T.tr("slots.spin"), bet > 0 && canSpin, this::spin);
        }
        if (bet <= 0 && result == null) {
            Ui.textCenter(T.tr("wheel.need_bet"), x + w / 2f, spinY + 31, Theme.MUTED, Theme.SMALL);
        }

    }

    /** A ring of marquee lamps around the frame. */
    private void bulbs(float x1, float y1, float x2, float y2, long now, boolean won) {
        float spacing = 14;
        // At least 2 lamps per side. For example, a 280-wide frame with 14 spacing gives 20 lamps
        // across.
        int across = Math.max(2, Math.round((x2 - x1) / spacing));
        int down = Math.max(2, Math.round((y2 - y1) / spacing));
        float stepY = (y2 - y1) / down;
        float stepX = (x2 - x1) / across;
        // Walk the perimeter as a ring of 2*(across+down) lamps, so corners are not lit twice.
        int total = 2 * (across + down);
        // The chase advances one lamp every 90 ms.
        int phase = (int) (now / 90);
        for (int i = 0; i < total; i++) {
            float bx, by;
            if (i < across) {
                bx = x1 + i * stepX;
                by = y1;
            } else if (i < across + down) {
                bx = x2;
                by = y1 + (i - across) * stepY;
            } else if (i < across * 2 + down) {
                bx = x2 - (i - across - down) * stepX;
                by = y2;
            } else {
                bx = x1;
                by = y2 - (i - across * 2 - down) * stepY;
            }
            // Idle chases one lamp in three; a win flashes the whole ring together.
            boolean on = won ? (phase % 2 == 0) : (Math.floorMod(i - phase, 3) == 0);
            int lit = won ? GOLD : NEON;
            if (on) {
                Ui.softGlow(bx, by, 7, Theme.alpha(lit, 0xC0));
                Ui.disc(bx, by, 2.2f, 0xFFFFF4FF);
            } else {
                Ui.disc(bx, by, 1.8f, Theme.alpha(lit, 0x60));
            }
        }
    }

    private void reel(int lane, float x, float y, float w, float h, float cell, float offset, boolean spinning, long now) {
        // A recessed tray, the clipped symbols inside it, and shadows along the top and bottom of the
        // window so the symbols look like they pass through.
        Ui.round(x, y, x + w, y + h, 3, 0xFF0E0C16);

        Ui.pushClip(x, y, x + w, y + h);
        // This is the first cell at or above the window top.
        int startCell = (int) Math.floor(offset / cell);
        // Four cells can be in view, since a moving reel straddles cell boundaries.
        for (int cellIndex = startCell; cellIndex <= startCell + 3; cellIndex++) {
            // Cell indices past STRIP wrap back onto the strip.
            int slot = Math.floorMod(cellIndex, STRIP);
            float cy = y + (cellIndex * cell - offset);
            // Once stopped, the cell resting in the middle row is the payline cell.
            boolean payline = !spinning && Math.abs(cy - (y + cell)) < 1.0f;
            // Before any result, faces come from fixed arithmetic on lane and slot, so idle reels
            // look the same from frame to frame.
            int symbol = strips == null ? Math.floorMod(lane * 31 + slot * 17, Slots.SYMBOLS.size()) : strips[lane][slot];
            symbol(symbol, x + 2, cy + 2, cell - 4, payline, lane, now);
        }
        Ui.roundGradient(x, y, x + w, y + h * 0.34f, 3, 0xE0000000, 0x00000000);
        Ui.roundGradient(x, y + h * 0.66f, x + w, y + h, 3, 0x00000000, 0xE0000000);
        Ui.popClip();
    }

    private void symbol(int symbolIndex, float x, float y, float size, boolean payline, int lane, long now) {
        Slots.Symbol symbol = Slots.SYMBOLS.get(symbolIndex);
        boolean winning = false;
        if (payline && landed && result != null && Slots.payoutMultiplier(result.symbols()) > 0.0) {
            // Winning lanes are the run of matching reels starting at runStart.
            int run = Slots.runStart(result.symbols());
            winning = lane >= run && lane < run + Slots.matches(result.symbols());
        }
        int color = symbolColor(symbolIndex);
        int border = winning ? NEON : color;
        if (winning) {
            // Winning cells pulse with a neon halo and a white glow at the core.
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 160.0);
            Ui.softGlow(x + size / 2f, y + size / 2f, size * 1.1f + pulse * 6, Theme.alpha(NEON, 0xFF));
            Ui.softGlow(x + size / 2f, y + size / 2f, size * 0.7f, Theme.alpha(0xFFFFFFFF, 0x60));
        } else {
            // Other cells glow faintly in their own tier colour, a little brighter on the payline.
            Ui.softGlow(x + size / 2f, y + size / 2f, size * (payline ? 0.95f : 0.8f),
                    Theme.alpha(color, payline ? 0x90 : 0x45));
        }
        Ui.round(x, y, x + size, y + size, 3, Theme.alpha(border, winning ? 0xFF : payline ? 0xF0 : 0xB0));
        Ui.round(x + 1.5f, y + 1.5f, x + size - 1.5f, y + size - 1.5f, 2.5f, Theme.alpha(border, 0x60));
        // The dark recess around the icon, tinted with the border colour.
        Ui.round(x + 2.5f, y + 2.5f, x + size - 2.5f, y + size - 2.5f, 2, 0xFF07060C);
        Ui.round(x + 2.5f, y + 2.5f, x + size - 2.5f, y + size - 2.5f, 2, Theme.alpha(border, winning ? 0x40 : payline ? 0x22 : 0x12));
        float item = size * 0.6f;
        Ui.item(ClientState.stack(symbol.item()), x + size / 2f - item / 2f, y + size / 2f - item / 2f, item);
    }

    void stopAuto() {
        auto = false;
        autoBet = 0;
    }

    private void spin() {
        // This marks the send time for the 3 s spin-button timeout and blocks auto-spin re-sends.
        awaitingSince = System.currentTimeMillis();
        ClientPlayNetworking.send(new Net.SpinSlots(cash.amount(), new int[0], new int[0], java.util.List.of()));
    }

    private static String multiplier(double value) {
        // Values of 10 and up drop decimals, for example 25.0 gives "x25". Smaller values keep two
        // decimals, for example 1.5 gives "x1.50". Locale.ROOT keeps '.' as the separator.
        return value >= 10 ? "x" + String.format(java.util.Locale.ROOT, "%.0f", value)
                : "x" + String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    // ---------- Paytable ----------

    private void paytable(float x, float y, float w, float h) {
        Ui.card(x, y, x + w, y + h, 10, Theme.LINE, Theme.PANEL);
        Ui.text(T.tr("slots.paytable"), x + 12, y + 10, Theme.TEXT, 1);
        Ui.textRight(T.tr("wheel.rtp", T.percent(Slots.rtp())), x + w - 12, y + 11, Theme.DIM, Theme.SMALL);
        Ui.text(T.tr("slots.columns"), x + 12, y + 24, Theme.MUTED, Theme.SMALL);

        float ry = y + 38;
        for (int i = 0; i < Slots.SYMBOLS.size(); i++) {
            Slots.Symbol symbol = Slots.SYMBOLS.get(i);
            Ui.item(ClientState.stack(symbol.item()), x + 12, ry - 2, 14);
            // The three columns give the multiplier for 3, 4 and 5 matching reels of symbol i.
            Ui.textRight(multiplier(Slots.multiplier(i, 3)), x + w - 96, ry, Theme.DIM, Theme.SMALL);
            Ui.textRight(multiplier(Slots.multiplier(i, 4)), x + w - 54, ry, Theme.TEXT, Theme.SMALL);
            Ui.textRight(multiplier(Slots.multiplier(i, 5)), x + w - 12, ry, Theme.ACCENT, Theme.SMALL);
            ry += 15;
        }
    }
}
