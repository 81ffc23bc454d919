/*
 * Lets the player pick up to 10 inventory slots whose items have a positive value and set how many
 * items of each to stake, drawing a dial tile for one active pick, a scrollable grid of stakeable
 * slots and a running total. The two maps share slot keys: selected holds the amounts and
 * selectedItem records which item each pick held, so sanitize can drop picks whose slot has
 * changed. render calls sanitize before drawing anything. The slots, counts and items accessors
 * all read the same ordered map, so their entries line up index by index.
 */
package com.lordarix.client.gui;

import com.lordarix.Money;
import com.lordarix.Valuation;
import com.lordarix.client.ClientState;
import com.lordarix.client.Sfx;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Stakeable-slot grid + per-item amount dials for the upgrader: select up to 10 items, each with its own
 *  stake amount. Emits slots/counts/items in selection order. */
final class StakePanel {
    /**
     * Slots 0 to 35 are the only indices scanned and valued; higher inventory indices are never
     * offered.
     */
    private static final int INVENTORY_SLOTS = 36;

    /**
     * Slot to stake amount; insertion order is pick order, which the exported arrays keep, and
     * after sanitize each amount lies between 1 and the slot's count.
     */
    private final Map<Integer, Integer> selected = new LinkedHashMap<>();
    /**
     * Item a slot held when it was picked, keyed like selected, so sanitize can tell that the slot
     * now holds something else.
     */
    private final Map<Integer, Item> selectedItem = new HashMap<>();
    /**
     * Grid scroll offset in pixels, clamped to the overflow height on every render.
     */
    private float scroll;
    /** Slot whose amount the dials are adjusting (the last one touched). */
    private int active = -1;

    /** Stack in the local player's inventory slot, or empty when there is no player. */
    static ItemStack slotStack(int slot) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? ItemStack.EMPTY : player.getInventory().getItem(slot);
    }

    /**
     * Rebuilt every frame by render; the value is computed again inside the comparator, so each
     * slot is valued more than once per call.
     */
    private static List<Integer> stakeableSlots() {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < INVENTORY_SLOTS; slot++) {
            if (Valuation.stackValue(slotStack(slot), ClientState::unit) > 0) slots.add(slot);
        }
        slots.sort(Comparator.<Integer>comparingLong(
                slot -> Valuation.stackValue(slotStack(slot), ClientState::unit)).reversed());
        return slots;
    }

    /** Drop picks whose item left the slot, and clamp each count to what's still there. */
    void sanitize() {
        // A pick is dropped when its slot emptied or now holds an item other than the one recorded
        // by toggle.
        selected.entrySet().removeIf(entry -> {
            ItemStack stack = slotStack(entry.getKey());
            return stack.isEmpty() || stack.getItem() != selectedItem.get(entry.getKey());
        });
        // The clamp runs after removal, so every remaining slot has at least one item; e.g. an
        // amount of 20 on a stack that shrank to 12 becomes 12.
        selected.replaceAll((slot, amount) -> Math.max(1, Math.min(amount, slotStack(slot).getCount())));
        // Prunes item records of the picks just removed so both maps keep the same keys.
        selectedItem.keySet().retainAll(selected.keySet());
    }

    /** Full value of the selected amounts, probed at the client's unit. */
    long value() {
        long total = 0;
        for (Map.Entry<Integer, Integer> entry : selected.entrySet()) {
            total += amountValue(entry.getKey(), entry.getValue());
        }
        return total;
    }

    /** Value of exactly {@code amount} items from a slot at the client's unit. */
    private static long amountValue(int slot, int amount) {
        // The amount is capped at the current count before valuing, so a stale larger amount never
        // values items that are not there; an empty slot is worth 0.
        ItemStack stack = slotStack(slot);
        return stack.isEmpty() ? 0
                : Valuation.stackValue(stack.copyWithCount(Math.min(amount, stack.getCount())), ClientState::unit);
    }

    boolean isEmpty() { return selected.isEmpty(); }

    void clear() {
        selected.clear();
        selectedItem.clear();
    }

    /**
     * counts() and items() iterate the same map in the same pick order, so index i in each array
     * describes the same pick.
     */
    int[] slots() {
        int[] out = new int[selected.size()];
        int i = 0;
        for (int slot : selected.keySet()) out[i++] = slot;
        return out;
    }

    int[] counts() {
        int[] out = new int[selected.size()];
        int i = 0;
        for (int amount : selected.values()) out[i++] = amount;
        return out;
    }

    List<String> items() {
        List<String> out = new ArrayList<>(selected.size());
        // Uses the item currently in the slot, which matches the recorded item only after sanitize
        // has run.
        for (int slot : selected.keySet()) out.add(BuiltInRegistries.ITEM.getKey(slotStack(slot).getItem()).toString());
        return out;
    }

    void render(float x, float y, float w, float h, String title, boolean locked) {
        // Stale picks are removed first so the tile, grid and total all see the same selection.
        sanitize();

        Ui.card(x, y, x + w, y + h, 10, Theme.LINE, Theme.PANEL);
        Ui.text(title, x + 12, y + 10, Theme.TEXT, 1.0f);
        // Counter against the 10-pick cap that toggle enforces; hidden while nothing is picked.
        Ui.textRight(selected.isEmpty() ? "" : selected.size() + "/" + 10,
                x + w - 12, y + 11, Theme.DIM, Theme.SMALL);

        amountTile(x, y + 24, w, locked);

        final int GAP = 4, CELL = 38;
        float gridTop = y + 106, gridBottom = y + h - 30;
        List<Integer> slots = stakeableSlots();
        // Columns that fit the width minus 20 px of padding; e.g. w = 200 gives (180 + 4) / 42 = 4
        // columns, and gx then centres the 164 px grid with 18 px on each side.
        int cols = Math.max(1, (int) ((w - 20 + GAP) / (CELL + GAP)));
        float gx = x + (w - (cols * CELL + (cols - 1) * GAP)) / 2f;
        int rows = (slots.size() + cols - 1) / cols;
        // Only content taller than the visible band can scroll, by its overflow; shorter content
        // forces scroll back to 0.
        float maxScroll = Math.max(0, rows * (CELL + GAP) - (gridBottom - gridTop));
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        // Each wheel notch moves the grid 24 px; any overshoot is clamped on the next frame.
        Ui.scrollArea(x, gridTop, x + w, gridBottom, delta -> scroll -= (float) delta * 24);

        Ui.pushClip(x + 1, gridTop, x + w - 1, gridBottom);
        for (int i = 0; i < slots.size(); i++) {
            float cx = gx + (i % cols) * (CELL + GAP);
            float cy = gridTop + 2 + (i / cols) * (CELL + GAP) - scroll;
            // Cells entirely above or below the band are skipped; partly visible ones are drawn
            // and cut by the clip.
            if (cy > gridBottom || cy + CELL < gridTop) continue;
            cell(slots.get(i), cx, cy, CELL, locked);
        }
        Ui.popClip();

        if (slots.isEmpty())
            Ui.textCenter(Ui.trim(T.tr("stake.empty"), w - 24, Theme.SMALL), x + w / 2f, y + h / 2f,
                    Theme.MUTED, Theme.SMALL);

        Ui.rect(x + 10, gridBottom + 2, x + w - 10, gridBottom + 2.5f, Theme.LINE);
        Ui.text(T.tr("stake.total"), x + 12, gridBottom + 11, Theme.DIM, 1.0f);
        // The total uses the staked amounts, not whole stacks.
        Ui.textRight(Money.format(value()), x + w - 12, gridBottom + 11, Theme.GREEN, 1.0f);
    }

    /** Amount dial for the active pick: stack preview + count, ±, all, and a slider. */
    private void amountTile(float x, float y, float w, boolean locked) {
        // When the active pick was deselected or sanitized away, the dials fall back to the
        // earliest remaining pick, or to -1 when nothing is picked.
        if (!selected.containsKey(active)) active = selected.isEmpty() ? -1 : selected.keySet().iterator().next();

        float tileH = 76;
        Ui.round(x + 10, y, x + w - 10, y + tileH, 8, Theme.CARD);
        if (active < 0) {
            Ui.textCenter(T.tr("stake.pick"), x + w / 2f, y + 22, Theme.DIM, 1.0f);
            Ui.textCenter(Ui.trim(T.tr("stake.pick_hint"), w - 36, Theme.SMALL), x + w / 2f,
                    y + 40, Theme.MUTED, Theme.SMALL);
            return;
        }

        ItemStack stack = slotStack(active);
        int stake = Math.max(1, Math.min(selected.getOrDefault(active, 1), stack.getCount()));
        int max = stack.getCount();
        float cx = x + 16, cy = y + 5;
        Ui.item(stack, cx, cy, 20);
        Ui.text(Ui.trim(stack.getHoverName().getString(), w - 56, Theme.SMALL),
                cx + 24, cy, Theme.TEXT, Theme.SMALL);
        long value = amountValue(active, stake);
        Ui.textRight(Money.format(value), x + w - 16, y + 16, Theme.GREEN, 1.0f);

        float ry = y + 30, rh = 18;
        // Enabled only while stake is above 1, so a decrement never reaches 0; the lambda reads
        // the stored amount at click time.
        Ui.pill(cx, ry, cx + rh, ry + rh, "-", Theme.CARD_HOVER, Theme.TEXT, !locked && stake > 1,
                () -> selected.put(active, selected.get(active) - 1));
        Ui.text(stake + " / " + max, cx + 24, ry + 5, Theme.TEXT, Theme.SMALL);

        String all = T.tr("stake.all");
        float allW = Ui.width(all, Theme.SMALL) + 14;
        float rx = x + w - 16;
        // The + and all controls are enabled only below the slot's count, which keeps the amount
        // within the stack.
        Ui.pill(rx - rh, ry, rx, ry + rh, "+", Theme.CARD_HOVER, Theme.TEXT, !locked && stake < max,
                () -> selected.put(active, selected.get(active) + 1));
        Ui.chip(rx - rh - 4 - allW, ry, rx - rh - 4, ry + rh, all, false, !locked && stake < max,
                () -> selected.put(active, max));

        // Maps 1..max onto 0..1 and back; e.g. max = 64 and f = 0.5 give 1 + round(31.5) = 33.
        // With a single item the slider is disabled and drawn full.
        Ui.slider(x + 22, y + 58, x + w - 22, y + 62, max <= 1 ? 1 : (float) (stake - 1) / (max - 1),
                !locked && max > 1, f -> selected.put(active, 1 + (int) Math.round(f * (max - 1.0))));
    }

    private void cell(int slot, float x, float y, float size, boolean locked) {
        ItemStack stack = slotStack(slot);
        Integer stakeAmount = selected.get(slot);
        boolean isSelected = stakeAmount != null;
        // While locked no click action is passed, but hover is still returned so the tooltip keeps
        // working.
        boolean hover = Ui.button(x, y, x + size, y + size, locked ? null : () -> toggle(slot));
        if (isSelected && stack.getCount() > 1 && !locked) {
            // Wheel editing applies only to picked stacks of more than one item, and the result is
            // clamped to 1..count; e.g. 60 of 64 plus a Shift step of 8 gives 64.
            Ui.scrollArea(x, y, x + size, y + size, delta -> {
                // shift steps by 8 instead of 1
                int step = InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), InputConstants.KEY_LSHIFT) ? 8 : 1;
                selected.put(slot, Math.max(1, Math.min(stack.getCount(),
                        selected.getOrDefault(slot, 1) + (delta > 0 ? step : -step))));
            });
        }
        // Tier colour and tooltip price follow the staked amount for picks and the whole stack
        // otherwise.
        long value = isSelected ? amountValue(slot, stakeAmount) : Valuation.stackValue(stack, ClientState::unit);
        int tier = Theme.tier(Valuation.tierOfValue(value));

        Ui.card(x, y, x + size, y + size, 6, isSelected ? Theme.ACCENT : hover ? Theme.alpha(Theme.TEXT, 80) : Theme.LINE, Theme.CARD);
        Ui.roundGradient(x + 1, y + size * 0.4f, x + size - 1, y + size - 1, 5, Theme.alpha(tier, 0), Theme.alpha(tier, 64));
        if (isSelected) Ui.round(x + 1, y + 1, x + size - 1, y + size - 1, 5, Theme.alpha(Theme.ACCENT, 34));
        Ui.item(stack, x + size / 2 - 11, y + size / 2 - 12, 22);
        // Partial stakes show amount/count in the accent colour; full stakes and unpicked cells
        // show just the count when it is above 1.
        if (isSelected && stakeAmount < stack.getCount())
            Ui.textRight(stakeAmount + "/" + stack.getCount(), x + size - 3, y + size - 8, Theme.ACCENT, Theme.SMALL);
        else if (stack.getCount() > 1)
            Ui.textRight(Integer.toString(stack.getCount()), x + size - 3, y + size - 8, Theme.TEXT, Theme.SMALL);

        if (hover) {
            List<Component> lines = ClientState.tooltipLines(stack);
            if (isSelected) lines.add(Component.literal(T.tr("upgrader.staking", stakeAmount, stack.getCount())));
            lines.add(Component.literal(Money.format(value)));
            Ui.tooltip(lines);
        }
    }

    private void toggle(int slot) {
        // remove returns the old amount, so a non-null result means the slot was picked and this
        // click unpicks it.
        if (selected.remove(slot) != null) {
            selectedItem.remove(slot);
        } else {
            // At the cap the click is ignored and no sound plays.
            if (selected.size() >= 10) return;
            ItemStack stack = slotStack(slot);
            // New picks start at the full stack.
            selected.put(slot, stack.getCount());
            selectedItem.put(slot, stack.getItem());
            active = slot; // dials switch to the item just picked
        }
        Sfx.click();
    }
}
