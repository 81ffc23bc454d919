/*
 * Runs the client-side Upgrader page: every frame, render drops stakes the inventory no longer
 * backs, sums the stake value, and lays out three columns: staked inventory slots, a wheel with
 * the win chance and start button, and a searchable target catalogue. start sends a Net.Upgrade
 * packet built from the selected slots, counts and item ids plus the target. onResult then arms
 * the spin, which the wheel advances from frame timestamps through landing, release and back to
 * idle. The selected and selectedItem maps are shared by every panel. keyPressed and charTyped
 * feed the count box or the search box, whichever has focus.
 */
package com.lordarix.client.gui;

import com.lordarix.ItemValues;
import com.lordarix.Money;
import com.lordarix.Valuation;
import com.lordarix.client.ClientState;
import com.lordarix.client.Sfx;
import com.lordarix.net.Net;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * The Upgrader page: stake items from the inventory against a chosen target
 * item; a wheel spins to the server's result, with the win chance shown on its
 * ring.
 */
final class UpgraderPage {

    /** Spin animation length. */
    private static final long SPIN_MS = 4600;
    /** Target multipliers offered as presets on the wheel. */
    private static final float[] MULTIPLIERS = {1.5f, 2f, 3f, 5f, 10f};
    /**
     * Slots 0 to 35 of the player inventory are the only ones scanned for stakes.
     */
    private static final int INVENTORY_SLOTS = 36;
    /**
     * Upper bound for the target count from typing, the slider and the +/- buttons, and the last
     * count reachableCount will try; also the log base of the count slider.
     */
    private static final int MAX_COUNT = 2304;

    private final LordarixScreen screen;

    /** Staked item counts by inventory slot; ordered so the newest pick is last. */
    private final Map<Integer, Integer> selected = new LinkedHashMap<>();
    /** The slot the staking panel shows and amount-adjusts. */
    private int activeStake = -1;
    /**
     * Item each staked slot held when it was picked; sanitize drops the stake if the slot now
     * holds a different item, and its keys are trimmed to match selected.
     */
    private final Map<Integer, Item> selectedItem = new HashMap<>();
    /** The item being chased and how many of it. */
    private Item target;
    /**
     * Kept at least 1 by every setter shown; typed and slider values are also capped at MAX_COUNT.
     */
    private int targetCount = 1;
    /** Search filter for the item grid (typed via the screen's keyboard). */
    private final StringBuilder search = new StringBuilder();
    /**
     * While true, keyPressed and charTyped swallow input for the search box.
     */
    private boolean searchFocused;
    /** Typed target count, digits only. */
    private final StringBuilder countInput = new StringBuilder();
    /**
     * While true, typed digits collect in countInput and only reach targetCount through
     * commitCount.
     */
    private boolean countFocused;
    /** Right panel: only items you could actually win at the current stake. */
    private boolean reachableOnly = true;
    /** Item grid order: 0 expensive first, 1 cheapest first, 2 by name. */
    private int sortMode;
    /**
     * Pixel scroll offsets for the two grids, re-clamped each frame to the content height minus
     * the viewport.
     */
    private float leftScroll;
    private float rightScroll;
    /** Filtered item catalogue, cached until the query, sort, stake or catalogue changes. */
    private List<Item> filtered = List.of();
    /**
     * Cache key of query, sort mode and stake (or -1 when the reachable filter is off); any
     * difference rebuilds the list.
     */
    private String filteredQuery;
    /**
     * Compared by identity, so swapping in a new catalogue list object forces a rebuild even with
     * an unchanged key.
     */
    private List<Item> filteredFrom;

    /** The server's answer for the current attempt; null until it arrives. */
    private Net.UpgradeResult result;
    /**
     * Spin start time; the wheel derives progress from now minus this, and skip pulls it back to
     * finish early.
     */
    private long startMs;
    /**
     * Landing time; release comes 900 ms after it, the glow fades from 1800 to 2500 ms, and the
     * page returns to idle at 2600 ms.
     */
    private long landedMs;
    private boolean landed;
    /** Whether the staked items have been released for the landed round. */
    private boolean released;
    /**
     * Total rotation in degrees the needle eases through over SPIN_MS.
     */
    private float spinTotal;
    /**
     * Index of the last 18-degree step that played a tick; MIN_VALUE guarantees the first frame of
     * a spin ticks.
     */
    private int lastTick = Integer.MIN_VALUE;
    /** While set, a request is in flight; the button stays locked until the
     *  result lands or this times out (so a failed request can't freeze it). */
    private long awaitingSince;

    UpgraderPage(LordarixScreen screen) {
        this.screen = screen;
    }

    /** Whether an attempt is currently staked and awaiting/playing its result. */
    boolean busy() {
        // Stays true from the result's arrival until the release 900 ms after landing; while a
        // request is only awaited, result is still null, so the awaitingSince lock covers that gap
        // instead.
        return result != null && !released;
    }

    /** The server landed a result: start the spin. */
    void onResult(Net.UpgradeResult r) {
        result = r;
        startMs = System.currentTimeMillis();
        landed = false;
        released = false;
        // Five full turns before settling on the landing angle.
        spinTotal = 360f * 5 + r.angle();
        // The picks are cleared as soon as the answer arrives, so the next attempt starts from an
        // empty stake.
        selected.clear();
        selectedItem.clear();
        // Clears the in-flight lock now that an answer is here.
        awaitingSince = 0;
        lastTick = Integer.MIN_VALUE;
    }

    /** Skip the wheel animation; the staked items stay staked until it lands. */
    void skip() {
        // Setting startMs at least SPIN_MS in the past makes progress reach 1 on the next frame,
        // so the normal landing path in wheel still runs its sounds, withdrawal and release; the
        // min never moves the start forward.
        if (result != null && !landed) startMs = Math.min(startMs, System.currentTimeMillis() - SPIN_MS);
    }

    /** Drop any keyboard focus, committing a typed count. */
    void unfocus() { searchFocused = false; commitCount(); }

    /** What a staked slot actually holds fresh from the player. */
    private static ItemStack slotStack(int slot) {
        // Without a player every slot reads as empty, so it has no value and is never stakeable.
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? ItemStack.EMPTY : player.getInventory().getItem(slot);
    }

    /** Every inventory slot holding something with a value, most valuable first. */
    private static List<Integer> stakeableSlots() {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < INVENTORY_SLOTS; slot++) {
            if (Valuation.stackValue(slotStack(slot), ClientState::unit) > 0) slots.add(slot);
        }
        // The value is recomputed per comparison; reversed gives the highest value first, and the
        // stable list sort keeps equal-value slots in slot order.
        slots.sort(Comparator.comparingLong((Integer s) -> Valuation.stackValue(slotStack(s), ClientState::unit)).reversed());
        return slots;
    }

    /** Value of an amount-limited part of a slot stack, capped at what's there. */
    private static long amountValue(int slot, int amount) {
        ItemStack stack = slotStack(slot);
        if (stack.isEmpty()) return 0;
        // The amount is capped at what the slot holds, e.g. 16 staked from a slot now holding 10
        // is valued as 10.
        return Valuation.stackValue(stack.copyWithCount(Math.min(amount, stack.getCount())), ClientState::unit);
    }

    /** Drop stakes the inventory no longer backs. */
    private void sanitize() {
        // A stake is dropped when its slot emptied, now holds another item, or has no value.
        selected.entrySet().removeIf(e -> {
            ItemStack stack = slotStack(e.getKey());
            return stack.isEmpty() || stack.getItem() != selectedItem.get(e.getKey())
                    || Valuation.stackValue(stack, ClientState::unit) <= 0;
        });
        // Surviving counts are clamped to [1, current count], e.g. 32 staked from a stack that
        // shrank to 20 becomes 20.
        selected.replaceAll((slot, count) -> Math.max(1, Math.min(count, slotStack(slot).getCount())));
        // Keeps selectedItem keyed exactly like selected after the removals.
        selectedItem.keySet().retainAll(selected.keySet());
    }

    /**
     * Sums the capped value of every staked amount; 0 with nothing staked.
     */
    private long stakeValue() {
        long total = 0;
        for (Map.Entry<Integer, Integer> e : selected.entrySet()) total += amountValue(e.getKey(), e.getValue());
        return total;
    }

    private long targetValue() {
        return target == null ? 0 : Valuation.entryValue(target, targetCount, ClientState::unit);
    }

    // -- layout ----------------------------------------------------------------

    void render(float x, float y, float w, float h, long now) {
        // Sanitizing first means the stake total and all three panels see the same inventory this
        // frame.
        sanitize();
        long stake = stakeValue();

        // Side panels take 24% of the width clamped to 160–230; e.g. w=800 gives 192 each and a
        // 396-wide centre.
        float side = Math.max(160f, Math.min(230f, w * 0.24f));
        float gap = 10;
        float centreW = w - side * 2 - gap * 2;

        stakePanel(x, y, side, h, stake);
        wheel(x + side + gap, y, centreW, h, stake, now);
        targetPanel(x + side + gap + centreW + gap, y, side, h, stake, now);
    }

    // -- left: staked items ------------------------------------------------------

    private void stakePanel(float x, float y, float w, float h, long stake) {
        Ui.card(x, y, x + w, y + h, 10, Theme.LINE, Theme.PANEL);
        Ui.text(T.tr("upgrader.your_items"), x + 12, y + 10, Theme.TEXT, 1);
        // The 10 matches the stake cap enforced in toggle.
        Ui.textRight(selected.size() + "/10", x + w - 12, y + 10, Theme.DIM, 1);

        // Staking acts on one item at a time: the selected stack with its own amount.
        amountTile(x, y + 24, w);

        float gridTop = y + 106;
        float gridBottom = y + h - 30;
        List<Integer> slots = stakeableSlots();

        float cell = 38, pad = 4;
        // Columns of 38px cells with 4px gaps that fit in w-20; e.g. w=192 gives (172+4)/42 = 4,
        // and never fewer than 1.
        int cols = Math.max(1, (int) ((w - 20 + pad) / (cell + pad)));
        float gx = x + (w - (cols * cell + (cols - 1) * pad)) / 2;
        int rows = (slots.size() + cols - 1) / cols;
        // Clamps scroll to [0, content height − viewport], so a short list cannot scroll at all.
        leftScroll = Math.max(0, Math.min(leftScroll, Math.max(0, rows * (cell + pad) - (gridBottom - gridTop))));

        // Each wheel notch moves 24px; the clamp above corrects any overshoot on the next frame.
        Ui.scrollArea(x, gridTop, x + w, gridBottom, d -> leftScroll -= (float) d * 24);
        Ui.pushClip(x + 1, gridTop, x + w - 1, gridBottom);
        for (int i = 0; i < slots.size(); i++) {
            float cx = gx + (i % cols) * (cell + pad);
            float cy = gridTop + 2 + (i / cols) * (cell + pad) - leftScroll;
            // Cells wholly outside the viewport are skipped; the clip trims partial ones.
            if (cy > gridBottom || cy + cell < gridTop) continue;
            stakeCell(slots.get(i), cx, cy, cell);
        }
        Ui.popClip();

        if (slots.isEmpty()) {
            Ui.textCenter(T.tr("upgrader.empty_1"), x + w / 2, y + h / 2 - 10, Theme.DIM, 1);
            Ui.textCenter(T.tr("upgrader.empty_2"), x + w / 2, y + h / 2 + 2, Theme.MUTED, Theme.SMALL);
        }

        // Stake total, pinned to the bottom.
        Ui.rect(x + 10, gridBottom + 2, x + w - 10, gridBottom + 2.5f, Theme.LINE);
        Ui.text(T.tr("upgrader.stake"), x + 12, gridBottom + 11, Theme.DIM, 1);
        Ui.textRight(Money.format(stake), x + w - 12, gridBottom + 11, Theme.GREEN, 1);
    }

    /** Amount editor for the active stake slot: item header, +/- and a slider. */
    private void amountTile(float x, float y, float w) {
        // If the active slot was unstaked, the oldest remaining pick (first in insertion order)
        // becomes active, or -1 when nothing is staked.
        if (!selected.containsKey(activeStake)) activeStake = selected.isEmpty() ? -1 : selected.keySet().iterator().next();
        Ui.round(x + 10, y, x + w - 10, y + 76, 8, Theme.CARD);
        if (activeStake < 0) {
            Ui.textCenter(T.tr("stake.pick"), x + w / 2, y + 22, Theme.DIM, 1);
            Ui.textCenter(Ui.trim(T.tr("stake.pick_hint"), w - 36, Theme.SMALL), x + w / 2, y + 40, Theme.MUTED, Theme.SMALL);
            return;
        }
        ItemStack stack = slotStack(activeStake);
        int max = stack.getCount();
        // The shown amount is clamped to the current stack, so a stale stored count never displays
        // out of range.
        int amount = Math.max(1, Math.min(selected.getOrDefault(activeStake, 1), max));
        Ui.item(stack, x + 16, y + 5, 20);
        Ui.text(Ui.trim(stack.getHoverName().getString(), w - 56, Theme.SMALL), x + 40, y + 5, Theme.TEXT, Theme.SMALL);
        Ui.textRight(Money.format(Valuation.stackValue(stack.copyWithCount(amount), ClientState::unit)), x + w - 16, y + 16, Theme.GREEN, 1);

        float by = y + 30;
        // Enabled only above 1, so the stored amount cannot drop to 0 through this button.
        Ui.pill(x + 16, by, x + 34, by + 18, "-", Theme.CARD_HOVER, Theme.TEXT, !busy() && amount > 1, () -> selected.put(activeStake, selected.get(activeStake) - 1));
        Ui.text(amount + " / " + max, x + 40, by + 5, Theme.TEXT, Theme.SMALL);
        String all = T.tr("stake.all");
        float allW = Ui.width(all, Theme.SMALL) + 14;
        Ui.chip(x + w - 38 - allW, by, x + w - 38, by + 18, all, false, !busy() && amount < max, () -> selected.put(activeStake, max));
        Ui.pill(x + w - 34, by, x + w - 16, by + 18, "+", Theme.CARD_HOVER, Theme.TEXT, !busy() && amount < max, () -> selected.put(activeStake, selected.get(activeStake) + 1));

        // The slider maps amount 1..max onto 0..1 and back; e.g. max 64, amount 33 gives 32/63 ≈
        // 0.508, and 1 + round(0.508·63) = 33 again.
        Ui.slider(x + 22, y + 58, x + w - 22, y + 62,
                max <= 1 ? 1 : (float) (amount - 1) / (max - 1), !busy() && max > 1,
                fraction -> selected.put(activeStake, 1 + (int) Math.round(fraction * (max - 1.0))));
    }

    private void stakeCell(int slot, float x, float y, float size) {
        ItemStack stack = slotStack(slot);
        Integer amount = selected.get(slot);
        boolean isSelected = amount != null;
        // Staked cells show the value of the staked part; others show the whole stack.
        long value = isSelected ? amountValue(slot, amount) : Valuation.stackValue(stack, ClientState::unit);
        // Passing null while busy disables clicking, so stakes cannot change mid-round.
        boolean hover = Ui.button(x, y, x + size, y + size, busy() ? null : () -> toggle(slot));

        // Scrolling over a staked slot rebalances its amount, shift jumps in 8s.
        if (isSelected && stack.getCount() > 1 && !busy()) {
            Ui.scrollArea(x, y, x + size, y + size, d -> {
                // Captures stack from this frame; the new amount is clamped to its count and to at
                // least 1.
                int step = InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT) ? 8 : 1;
                int next = selected.getOrDefault(slot, 1) + (d > 0 ? step : -step);
                selected.put(slot, Math.max(1, Math.min(stack.getCount(), next)));
            });
        }

        int tier = Theme.tier(Valuation.tierOfValue(value));
        Ui.card(x, y, x + size, y + size, 6, isSelected ? Theme.ACCENT : hover ? Theme.alpha(Theme.TEXT, 80) : Theme.LINE, Theme.CARD);
        Ui.roundGradient(x + 1, y + size * 0.4f, x + size - 1, y + size - 1, 5, Theme.alpha(tier, 0), Theme.alpha(tier, 64));
        if (isSelected) Ui.round(x + 1, y + 1, x + size - 1, y + size - 1, 5, Theme.alpha(Theme.ACCENT, 34));
        Ui.item(stack, x + size / 2 - 11, y + size / 2 - 12, 22);

        // The accent "amount/count" label appears only for a partial stake; a full stake shows
        // just the stack count.
        if (isSelected && amount < stack.getCount()) {
            Ui.textRight(amount + "/" + stack.getCount(), x + size - 3, y + size - 8, Theme.ACCENT, Theme.SMALL);
        } else if (stack.getCount() > 1) {
            Ui.textRight(Integer.toString(stack.getCount()), x + size - 3, y + size - 8, Theme.TEXT, Theme.SMALL);
        }

        if (hover) {
            List<Component> lines = ClientState.tooltipLines(stack);
            if (isSelected) lines.add(Component.literal(T.tr("upgrader.staking", amount, stack.getCount())));
            lines.add(Component.literal(Money.format(value)));
            Ui.tooltip(lines);
        }
    }

    private void toggle(int slot) {
        // Clicking a staked slot unstakes it; otherwise it stakes the whole stack and becomes the
        // active slot.
        if (selected.remove(slot) != null) {
            selectedItem.remove(slot);
        } else {
            // The eleventh pick is ignored without a click sound.
            if (selected.size() >= 10) return;
            ItemStack stack = slotStack(slot);
            selected.put(slot, stack.getCount());
            selectedItem.put(slot, stack.getItem());
            activeStake = slot;
        }
        Sfx.click();
    }

    /** Stakes the {@code count} most valuable inventory stacks in full. */
    void stakeFirst(int count) {
        // Replaces the selection with the highest-value slots in stakeableSlots order, each staked
        // in full; activeStake is left for amountTile to settle.
        selected.clear();
        selectedItem.clear();
        for (int slot : stakeableSlots()) {
            if (selected.size() >= count) break;
            ItemStack stack = slotStack(slot);
            selected.put(slot, stack.getCount());
            selectedItem.put(slot, stack.getItem());
        }
    }

    // -- center: the wheel --------------------------------------------------------

    private void wheel(float x, float y, float w, float h, long stake, long now) {
        long out = targetValue();
        // The local chance uses the current stake and target value; with no target it is 0.
        double chance = target == null ? 0 : Valuation.upgradeChance(stake, out, ItemValues.illegal(target));
        // During a round the ring shows the server's chance; otherwise the local one, capped at 1.
        float shown = result != null ? result.chance() : (float) Math.min(1, chance);

        float cx = x + w / 2;
        // Radius fits both width and height, at least 40; e.g. w=396, h=400 gives min(186, 140) =
        // 140.
        float outer = Math.max(40, Math.min(w / 2 - 12, (h - 120) / 2));
        float inner = outer - 11;
        float cy = y + 14 + outer;

        if (result != null && landed) {
            int glow = result.win() ? Theme.GREEN : Theme.RED;
            // Full glow until 1800 ms after landing, then a linear fade to nothing by 2500 ms.
            float fade = 1 - Ui.clamp01((now - landedMs - 1800) / 700f);
            Ui.softGlow(cx, cy, outer + 30, Theme.alpha(glow, (int) (0x90 * fade)));
        }
        Ui.disc(cx, cy, outer + 9, 0xFF0E121A);
        Ui.ring(cx, cy, inner, outer, 0, 360, Theme.TRACK, Theme.TRACK);
        if (shown > 0) {
            // A 1.5-degree minimum arc keeps a tiny chance visible.
            Ui.ring(cx, cy, inner, outer, 0, Math.max(1.5f, shown * 360f), Theme.ACCENT_DEEP, Theme.ACCENT);
        }
        Ui.ticks(cx, cy, outer + 3, outer + 5, outer + 7, 40, 5, Theme.LINE, Theme.DIM);

        float angle = 0f;
        if (result != null) {
            float t = Ui.clamp01((now - startMs) / (float) SPIN_MS);
            // Eased progress times spinTotal, so the needle decelerates into the server's angle
            // after five turns.
            angle = Ui.easeOut(t, 3.2f) * spinTotal;
            // One tick sound per 18 degrees turned, its pitch rising from 1.3 to 2.0 as progress
            // goes 0 to 1.
            int tick = (int) (angle / 18f);
            if (!landed && tick != lastTick) {
                lastTick = tick;
                Sfx.tick(1.3f + 0.7f * t);
            }
            // Runs once per round, because landed stays true until onResult resets it.
            if (!landed && t >= 1) {
                landed = true;
                landedMs = now;
                if (result.win()) {
                    // Withdraw the won entry as soon as the wheel lands.
                    if (result.entryId() >= 0) ClientPlayNetworking.send(new Net.WithdrawEntries(new long[] { result.entryId() }));
                    Sfx.reveal(Valuation.tierOfValue(out));
                } else {
                    Sfx.lose();
                }
            }
            // Release happens once, 900 ms after landing, which also ends busy().
            if (landed && !released && now - landedMs > 900) {
                released = true;
                ClientState.release();
            }
            if (landed && now - landedMs > 2600) result = null; // back to idle
        }

        needle(cx, cy, inner - 2, outer + 9, angle);

        int pctColor = result != null && landed ? (result.win() ? Theme.GREEN : Theme.RED) : Theme.TEXT;
        // Locale.ROOT keeps a dot as the decimal separator, e.g. 0.4217 shows "42.17%".
        String pct = String.format(Locale.ROOT, "%.2f%%", shown * 100f);
        Ui.textCenter(pct, cx, cy - 10, pctColor, 2);
        String caption = result != null && landed ? T.tr(result.win() ? "upgrader.win" : "upgrader.lose") : T.tr("upgrader.chance");
        Ui.textCenter(caption, cx, cy + 9, result != null && landed ? pctColor : Theme.DIM, Theme.SMALL);

        float ny = cy + outer + 16;
        Ui.textCenter(Money.format(stake) + "  >  " + Money.format(out), cx, ny, Theme.DIM, 1);
        // The profit line needs both a stake and a valued target.
        if (stake > 0 && out > 0) {
            Ui.textCenter(T.tr("upgrader.profit_if_win", T.profit(out - stake, stake)), cx, ny + 12, Theme.GREEN, Theme.SMALL);
        }

        // Multiplier presets; each picks a reachable target worth roughly that
        // multiple of the stake.
        float my = ny + 26;
        // Five 32px chips with 4px gaps make a 176px row, centred on the wheel.
        float chipW = 32, chipsW = MULTIPLIERS.length * chipW + (MULTIPLIERS.length - 1) * 4;
        for (int i = 0; i < MULTIPLIERS.length; i++) {
            float m = MULTIPLIERS[i];
            float chipX = cx - chipsW / 2 + i * (chipW + 4);
            // Whole multipliers drop the decimal: 2f shows "x2", 1.5f shows "x1.5".
            String label = m == (int) m ? "x" + (int) m : "x" + m;
            Ui.chip(chipX, my, chipX + chipW, my + 18, label, false, stake > 0 && !busy(), () -> pickMultiplier(m));
        }

        float by = my + 26;
        String reason = null;
        // The first failing check wins; the 0.5% and 80% bounds match the band reachableCount and
        // pickMultiplier use.
        if (selected.isEmpty()) reason = T.tr("upgrader.need_items");
        else if (target == null) reason = T.tr("upgrader.need_target");
        else if (chance < 0.005) reason = T.tr("upgrader.too_low", T.percent(0.005));
        else if (chance > 0.8) reason = T.tr("upgrader.too_high", T.percent(0.8));

        // A request blocks the button for at most 3 s, so an unanswered request eventually unlocks
        // it.
        boolean waiting = awaitingSince > 0 && now - awaitingSince < 3000;
        if (result != null && !landed) {
            // While the wheel spins, a skip button replaces the upgrade button.
            Ui.pill(cx - 60, by, cx + 60, by + 26, T.tr("case.skip"), Theme.CARD_HOVER, Theme.TEXT, true, this::skip);
        } else {
            // Needs no blocking reason, no round in progress and no request in flight.
            Ui.primary(cx - 80, by, cx + 80, by + 26, T.tr("upgrader.upgrade"),
                    reason == null && !busy() && result == null && !waiting, this::start);
        }
        if (reason != null && result == null) Ui.textCenter(reason, cx, by + 31, Theme.MUTED, Theme.SMALL);
    }

    private void needle(float cx, float cy, float tipRadius, float baseRadius, float angleDeg) {
        // Angle 0 points straight up (sin, −cos); (px, py) is the perpendicular giving the base a
        // 10px width, with the tip at the inner radius.
        double a = Math.toRadians(angleDeg);
        float dx = (float) Math.sin(a), dy = (float) -Math.cos(a);
        float px = -dy, py = dx;
        float bx = cx + dx * baseRadius, by = cy + dy * baseRadius;
        Ui.polygon(new float[] { cx + dx * tipRadius, bx + px * 5, bx - px * 5 },
                new float[] { cy + dy * tipRadius, by + py * 5, by - py * 5 }, Theme.TEXT);
    }

    void start() {
        // Committing first sends the count the player typed even if the box still has focus.
        commitCount();
        // Repeats the button's basic checks for callers that invoke start directly.
        if (selected.isEmpty() || target == null || busy()) return;
        int[] slots = new int[selected.size()];
        int[] counts = new int[slots.length];
        List<String> ids = new ArrayList<>();
        int i = 0;
        for (Map.Entry<Integer, Integer> e : selected.entrySet()) {
            slots[i] = e.getKey();
            counts[i] = e.getValue();
            // Item ids are read from each slot now, in the same order as the slots and counts
            // arrays.
            ids.add(BuiltInRegistries.ITEM.getKey(slotStack(e.getKey()).getItem()).toString());
            i++;
        }
        // Locks the button until a result arrives or 3 s pass.
        awaitingSince = System.currentTimeMillis();
        // The first argument is always an empty long array here.
        ClientPlayNetworking.send(new Net.Upgrade(
                new long[0], slots, counts, ids, BuiltInRegistries.ITEM.getKey(target).toString(), targetCount));
    }

    // -- right: target item grid ---------------------------------------------------

    /**
     * Fewest copies of {@code item} a {@code stake} can actually win — whole
     * items only (no fractional counts); {@code stake} 0 counts as any amount
     * wins. 0 means no checked count gives a chance inside the 0.5–80% band.
     */
    private static int reachableCount(Item item, long stake) {
        // With no stake every item counts as reachable at a single copy.
        if (stake <= 0) return 1;
        double unit = ClientState.unit(item);
        if (unit <= 0) return 0;
        // Start from the count whose value puts the chance just under the cap.
        int count = (int) Math.max(1, Math.ceil(0.9 * stake / (0.8 * unit) - 1e-9));
        // Price rounding can nudge the chance out of the 0.5–80% band — step up
        // to the next whole count a few times.
        for (int tries = 0; count <= MAX_COUNT && tries < 4; count++, tries++) {
            long value = Valuation.entryValue(item, count, ClientState::unit);
            // A count valued at 0 is skipped but still uses one of the four tries.
            if (value <= 0) continue;
            double chance = Valuation.upgradeChance(stake, value, ItemValues.illegal(item));
            // The first count under the 0.5% floor ends the search with 0.
            if (chance < 0.005) return 0;
            if (chance <= 0.8) return count;
        }
        return 0;
    }

    private void setTarget(Item item, long stake) {
        target = item;
        // An unreachable item (0) is still set as target with a count of 1.
        targetCount = Math.max(1, reachableCount(item, stake));
    }

    /**
     * Picks, for a stake multiplier, the reachable item whose value is closest
     * (in log space) to {@code stake * mult}; unreachable and illegal items are
     * never candidates, and the target set is how many copies fill the budget.
     */
    void pickMultiplier(double mult) {
        long stake = stakeValue();
        if (stake <= 0) return;
        // The ideal target value, e.g. stake 1000 at x3 gives 3000.
        double want = stake * mult;
        Item best = null;
        int bestCount = 1;
        double bestGap = Double.MAX_VALUE;
        for (Item item : ClientState.catalog) {
            if (ItemValues.illegal(item)) continue; // never picked as a preset
            int minimum = reachableCount(item, stake);
            if (minimum == 0) continue;
            // The upper count is the item's max stack size, capped at MAX_COUNT.
            int max = Math.min(MAX_COUNT, ClientState.stack(item).getMaxStackSize());
            // Count that hits the budget, e.g. want 3000 at unit 100 gives 30.
            int count = (int) Math.round(want / ClientState.unit(item));
            // Clamped to [minimum, max(max, minimum)], so the minimum wins even above a stack
            // size; e.g. minimum 12 and max 64 leave 30 as is but raise 5 to 12.
            count = Math.max(minimum, Math.min(Math.max(max, minimum), count));
            long value = Valuation.entryValue(item, count, ClientState::unit);
            double chance = Valuation.upgradeChance(stake, value, ItemValues.illegal(item));
            // If the rounded count falls outside the 0.5–80% band, the item competes at its
            // minimum reachable count instead.
            if (chance < 0.005 || chance > 0.8) {
                count = minimum;
                value = Valuation.entryValue(item, count, ClientState::unit);
            }
            // Log-ratio distance treats over and under alike: a value at twice or half of want
            // both score ln 2 ≈ 0.693.
            double gap = Math.abs(Math.log(value / want));
            if (gap < bestGap) {
                bestGap = gap;
                best = item;
                bestCount = count;
            }
        }
        // With no candidate the current target stays unchanged.
        if (best != null) {
            target = best;
            targetCount = bestCount;
        }
    }

    private List<Item> filtered(long stake) {
        String query = search.toString().trim().toLowerCase(Locale.ROOT);
        // With the reachable filter off the stake is left out of the key, so stake changes alone
        // don't rebuild the list.
        String key = query + "|" + sortMode + "|" + (reachableOnly ? stake : -1);
        if (!key.equals(filteredQuery) || filteredFrom != ClientState.catalog) {
            filteredQuery = key;
            filteredFrom = ClientState.catalog;
            List<Item> out = new ArrayList<>();
            List<Item> catalog = ClientState.catalog;
            // The catalogue is walked back to front; this reversed order is what sort mode 0
            // keeps.
            for (int i = catalog.size() - 1; i >= 0; i--) {
                Item item = catalog.get(i);
                if (!query.isEmpty() && !ClientState.searchText.getOrDefault(item, "").contains(query)) continue;
                // The reachability filter only applies once something is staked.
                if (reachableOnly && stake > 0 && reachableCount(item, stake) == 0) continue;
                out.add(item);
            }
            switch (sortMode) {
                case 1 -> out.sort(Comparator.comparingDouble(ClientState::unit));
                case 2 -> out.sort(Comparator.comparing(item -> ClientState.stack(item).getHoverName().getString()));
                default -> { }
            }
            // Illegal items stay pickable but sink to the bottom.
            out.sort(Comparator.comparingInt((Item item) -> ItemValues.illegal(item) ? 1 : 0));
            filtered = out;
            // A rebuilt list starts scrolled to the top.
            rightScroll = 0;
        }
        return filtered;
    }

    // -- shared ------------------------------------------------------------

    /** The amount slider is logarithmic so tiny counts keep resolution. */
    private static float countToFraction(int count) {
        // Log scale, so e.g. count 48 sits at ln 48 / ln 2304 = 0.5, the slider's midpoint.
        return (float) (Math.log(Math.max(1, count)) / Math.log(MAX_COUNT));
    }

    private static int fractionToCount(double fraction) {
        // Inverse of countToFraction, rounded and clamped to [1, MAX_COUNT].
        return (int) Math.max(1, Math.min(MAX_COUNT, Math.round(Math.exp(fraction * Math.log(MAX_COUNT)))));
    }

    private void commitCount() {
        // Does nothing unless the count box has focus, so repeated unfocus calls are harmless.
        if (!countFocused) return;
        countFocused = false;
        if (!countInput.isEmpty()) {
            try {
                // E.g. "9999" becomes 2304 and "0" becomes 1; empty input keeps the previous
                // count.
                targetCount = Math.max(1, Math.min(MAX_COUNT, Integer.parseInt(countInput.toString())));
            } catch (NumberFormatException ignored) { // keep the current count
            }
        }
        countInput.setLength(0);
    }

    private void targetPanel(float x, float y, float w, float h, long stake, long now) {
        Ui.card(x, y, x + w, y + h, 10, Theme.LINE, Theme.PANEL);
        Ui.text(T.tr("upgrader.target"), x + 12, y + 10, Theme.TEXT, 1);

        String reachableLabel = T.tr("upgrader.reachable");
        float chipW = Ui.width(reachableLabel, 1) + 16;
        // Toggling changes the cache key, so the grid rebuilds on the next frame.
        Ui.chip(x + w - 10 - chipW, y + 4, x + w - 10, y + 20, reachableLabel, reachableOnly, true, () -> reachableOnly = !reachableOnly);

        // Selected target: item, exact count (digits) and quantity slider.
        float sy = y + 24;
        Ui.round(x + 10, sy, x + w - 10, sy + 58, 8, Theme.CARD);
        if (target != null) {
            ItemStack stack = ClientState.stack(target);
            Ui.item(stack, x + 16, sy + 5, 20);
            Ui.text(Ui.trim(stack.getHoverName().getString(), w - 60, Theme.SMALL), x + 40, sy + 5, Theme.TEXT, Theme.SMALL);
            Ui.text(Ui.trim(Money.format(targetValue()), w - 60, 1), x + 40, sy + 15, Theme.GREEN, 1);

            float cy = sy + 32;
            float bx = x + 16;
            Ui.pill(bx, cy, bx + 18, cy + 18, "-", Theme.CARD_HOVER, Theme.TEXT, !busy() && targetCount > 1, () -> targetCount--);
            // Clicking the box starts a fresh entry; the old count stays until a commit parses new
            // digits.
            boolean countHover = Ui.button(bx + 22, cy, bx + 62, cy + 18, busy() ? null : () -> {
                countFocused = true;
                countInput.setLength(0);
            });
            Ui.card(bx + 22, cy, bx + 62, cy + 18, 5, countFocused ? Theme.ACCENT : countHover ? Theme.alpha(Theme.TEXT, 80) : Theme.LINE, Theme.BG);
            // The caret blinks on and off every 500 ms.
            String countText = countFocused
                    ? (countInput.isEmpty() ? "" : countInput.toString()) + (now / 500 % 2 == 0 ? "_" : "")
                    : "x" + targetCount;
            Ui.textCenter(countText, bx + 42, cy + 5, countFocused ? Theme.ACCENT : Theme.TEXT, 1);
            Ui.pill(bx + 66, cy, bx + 84, cy + 18, "+", Theme.CARD_HOVER, Theme.TEXT, !busy() && targetCount < MAX_COUNT, () -> targetCount++);

            // Dragging drops count focus without committing the typed digits.
            Ui.slider(bx + 94, cy + 7, x + w - 22, cy + 11, countToFraction(targetCount), !busy(),
                    fraction -> {
                        countFocused = false;
                        targetCount = fractionToCount(fraction);
                    });
        } else {
            Ui.textCenter(T.tr("upgrader.pick_target"), x + w / 2, sy + 24, Theme.DIM, 1);
        }

        // Search box.
        float qy = sy + 66;
        // The search box can take focus even while busy.
        Ui.button(x + 10, qy, x + w - 10, qy + 20, () -> searchFocused = true);
        Ui.card(x + 10, qy, x + w - 10, qy + 20, 6, searchFocused ? Theme.ACCENT : Theme.LINE, Theme.BG);
        if (search.isEmpty() && !searchFocused) {
            Ui.text(T.tr("upgrader.search"), x + 18, qy + 6.5f, Theme.MUTED, 1);
        } else {
            String caret = searchFocused && now / 500 % 2 == 0 ? "_" : "";
            Ui.text(Ui.trim(search + caret, w - 36, 1), x + 18, qy + 6.5f, Theme.TEXT, 1);
        }

        // Sort modes.
        String[] sort = { T.tr("sort.expensive"), T.tr("sort.cheap"), T.tr("sort.name") };
        float chipGap = 4;
        // Three equal chips share the inner width minus two 4px gaps.
        float sortW = (w - 20 - chipGap * (sort.length - 1)) / sort.length;
        float sortY = qy + 24;
        for (int i = 0; i < sort.length; i++) {
            final int mode = i;
            float cx = x + 10 + i * (sortW + chipGap);
            Ui.chip(cx, sortY, cx + sortW, sortY + 18, Ui.trim(sort[i], sortW - 8, 1), sortMode == i, !busy(), () -> sortMode = mode);
        }

        // Dense icon grid in the chosen order, illegal-flagged items last.
        qy = sortY - 2;
        float gridTop = qy + 26;
        float gridBottom = y + h - 8;
        List<Item> list = filtered(stake);

        float pad = 4, minCell = 58;
        // At least 4 columns; cells then stretch to fill, e.g. w=192 gives 4 cells of (172−12)/4 =
        // 40px.
        int cols = Math.max(4, (int) ((w - 20 + pad) / (minCell + pad)));
        float cell = (w - 20 - pad * (cols - 1)) / cols;
        float gx = x + (w - (cols * cell + (cols - 1) * pad)) / 2;
        int rows = (list.size() + cols - 1) / cols;
        rightScroll = Math.max(0, Math.min(rightScroll, Math.max(0, rows * (cell + pad) - (gridBottom - gridTop))));

        Ui.scrollArea(x, gridTop, x + w, gridBottom, d -> rightScroll -= (float) d * 30);

        // Only draw the rows inside the viewport.
        int firstRow = Math.max(0, (int) (rightScroll / (cell + pad)));
        int lastRow = (int) ((rightScroll + (gridBottom - gridTop)) / (cell + pad)) + 1;
        Ui.pushClip(x + 1, gridTop, x + w - 1, gridBottom);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = 0; col < cols; col++) {
                int i = row * cols + col;
                if (i >= list.size()) break;
                Item item = list.get(i);
                float cx = gx + col * (cell + pad);
                float cy = gridTop + row * (cell + pad) - rightScroll;

                long value = Valuation.entryValue(item, 1, ClientState::unit);
                // Reachability is recomputed per visible cell each frame for the hover chance and
                // the dimming.
                int count = reachableCount(item, stake);
                boolean reachable = stake == 0 || count > 0;
                // Unreachable items are priced at one copy for the chance calculation.
                long countValue = Valuation.entryValue(item, Math.max(1, count), ClientState::unit);
                double chance = Valuation.upgradeChance(stake, countValue, ItemValues.illegal(item));

                boolean isTarget = item == target;
                // Clicking picks the item at its smallest reachable count.
                boolean hover = Ui.button(cx, cy, cx + cell, cy + cell, busy() ? null : () -> {
                    Sfx.click();
                    setTarget(item, stake);
                });

                int tier = Theme.tier(Valuation.tierOfValue(value));
                Ui.card(cx, cy, cx + cell, cy + cell, 5, isTarget ? Theme.ACCENT : hover ? Theme.alpha(Theme.TEXT, 80) : Theme.LINE, Theme.CARD);
                Ui.rect(cx + 5, cy + cell - 2, cx + cell - 5, cy + cell - 1, tier);

                float icon = Math.min(28, cell * 0.55f);
                Ui.item(ClientState.stack(item), cx + cell / 2 - icon / 2, cy + cell / 2 - icon / 2 - 1, icon);

                // Unreachable items still show but are dimmed.
                if (!reachable) Ui.round(cx + 1, cy + 1, cx + cell - 1, cy + cell - 1, 4, Theme.alpha(Theme.PANEL, 168));

                if (ItemValues.illegal(item)) Ui.disc(cx + cell - 5, cy + 5, 3, Theme.RED);

                if (hover) {
                    List<Component> lines = new ArrayList<>();
                    lines.add(ClientState.stack(item).getHoverName());
                    lines.add(Component.literal(Money.format(value)));
                    if (stake > 0) {
                        // The chance line appears only for items reachable at the current stake.
                        if (count > 0) lines.add(Component.literal(T.tr("upgrader.chance_count", T.percent(Math.min(1, chance)), count)));
                    }
                    if (ItemValues.illegal(item)) lines.add(Component.literal(T.tr("upgrader.illegal", 20)));
                    Ui.tooltip(lines);
                }
            }
        }
        Ui.popClip();
    }

    // -- keyboard ------------------------------------------------------------

    boolean keyPressed(KeyEvent event) {
        // While the count box has focus every key is consumed; Enter or Escape commits the digits.
        if (countFocused) {
            if (event.key() == GLFW.GLFW_KEY_BACKSPACE) {
                if (!countInput.isEmpty()) countInput.setLength(countInput.length() - 1);
            } else if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER || event.key() == GLFW.GLFW_KEY_ESCAPE) {
                commitCount();
            }
            return true;
        }
        // Returning false leaves the key to the screen when no box has focus.
        if (!searchFocused) return false;
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE) {
            if (!search.isEmpty()) search.setLength(search.length() - 1);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_ESCAPE || event.key() == GLFW.GLFW_KEY_ENTER) {
            searchFocused = false;
            return true;
        }
        return true; // eat everything while the box has focus
    }

    boolean charTyped(CharacterEvent event) {
        if (countFocused) {
            String typed = event.codepointAsString();
            // Only single digits are accepted, at most four, so the most typed is 9999, clamped on
            // commit.
            if (typed.length() == 1 && Character.isDigit(typed.charAt(0)) && countInput.length() < 4) {
                countInput.append(typed);
            }
            return true;
        }
        if (!searchFocused) return false;
        // Search text is limited to 40 characters of allowed chat input.
        if (event.isAllowedChatCharacter() && search.length() < 40) {
            search.append(event.codepointAsString());
        }
        return true;
    }
}
