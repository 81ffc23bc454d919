/*
 * Draws a grid of twelve stat cards, built each frame from counters in ClientState, the client
 * balance and the current value of the player's inventory. Derived figures such as profit, win
 * rate, spend per case and return rate are computed here. Each ratio falls back to a dash, or to a
 * plain label, when its divisor is zero.
 */
package com.lordarix.client.gui;

import com.lordarix.Money;
import com.lordarix.Valuation;
import com.lordarix.client.ClientState;
import com.lordarix.net.Net;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** "Stats" page: lifetime counters earned through play. */
final class StatsPage {
    /**
     * Display row holding a label, preformatted value text and an ARGB colour; any colour other
     * than Theme.TEXT also marks the card for highlighting.
     */
    private record Stat(String label, String value, int color) {}

    /**
     * Sums slots 0 to 35 valued at the client's unit, giving 0 when there is no local player; it
     * feeds the net-worth card.
     */
    private static long inventoryValue() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return 0;
        long total = 0;
        for (int slot = 0; slot < 36; slot++) {
            total += Valuation.stackValue(player.getInventory().getItem(slot), ClientState::unit);
        }
        return total;
    }

    void render(float x, float y, float w, float h) {
        Ui.text(T.tr("stats.title"), x, y, Theme.TEXT, 2.0f);
        Ui.text(T.tr("stats.subtitle"), x, y + 20, Theme.DIM, 1.0f);

        long spent = ClientState.stat(Net.State.STAT_SPENT);
        long won = ClientState.stat(Net.State.STAT_WON);
        // Can be negative; e.g. spent 200 and won 250 give +50, which the label shows as +25%.
        long profit = won - spent;
        long upgrades = ClientState.stat(Net.State.STAT_UPGRADES);
        long upgradesWon = ClientState.stat(Net.State.STAT_UPGRADES_WON);
        String profitText = (profit >= 0 ? "+" : "") + Money.format(profit);
        // The percent suffix is added only when spent is positive, because it divides by spent.
        String profitLabel = spent > 0
                ? T.tr("stats.profit") + String.format(Locale.ROOT, "  %+.0f%%", profit * 100.0 / spent)
                : T.tr("stats.profit");
        long opened = ClientState.stat(Net.State.STAT_OPENED);

        // Per-case spend uses integer division, e.g. 1000 spent over 3 cases shows 333; the
        // returned figure is won as a percent of spent, e.g. 250 of 200 is 125%.
        Stat[] stats = {
                new Stat(T.tr("stats.opened"), Long.toString(opened), Theme.TEXT),
                new Stat(T.tr("stats.best"), Money.format(ClientState.stat(Net.State.STAT_BEST)), Theme.ACCENT),
                new Stat(T.tr("stats.upgrades"), upgradesWon + " / " + upgrades, Theme.TEXT),
                new Stat(T.tr("stats.winrate"), upgrades > 0
                        ? String.format(Locale.ROOT, "%.0f%%", upgradesWon * 100.0 / upgrades) : "-", Theme.TEXT),
                new Stat(T.tr("stats.spent"), Money.format(spent), Theme.TEXT),
                new Stat(T.tr("stats.won"), Money.format(won), Theme.TEXT),
                new Stat(T.tr("stats.sold"), Money.format(ClientState.stat(Net.State.STAT_SOLD)), Theme.TEXT),
                new Stat(profitLabel, profitText, profit >= 0 ? Theme.GREEN : Theme.RED),
                new Stat(T.tr("stats.balance"), Money.format(ClientState.balance), Theme.TEXT),
                new Stat(T.tr("stats.per_case"), opened > 0
                        ? Money.format(spent / opened) : "-", Theme.TEXT),
                new Stat(T.tr("stats.returned"), spent > 0
                        ? String.format(Locale.ROOT, "%.0f%%", won * 100.0 / spent) : "-", Theme.TEXT),
                new Stat(T.tr("stats.net_worth"), Money.format(
                        ClientState.balance + inventoryValue()), Theme.ACCENT_DEEP),
        };

        int columns = 4;
        float gap = 10, top = y + 40;
        float cardW = (w - gap * (columns - 1)) / columns;
        int rows = (stats.length + columns - 1) / columns;
        // Twelve cards in four columns make three rows, which share the height left under the
        // header and are clamped to 52..96; e.g. h = 300 gives (300 - 40 - 20) / 3 = 80.
        float cardH = Math.max(52, Math.min(96, (h - 40 - gap * (rows - 1)) / rows));
        for (int i = 0; i < stats.length; i++) {
            Stat stat = stats[i];
            float cx = x + (i % columns) * (cardW + gap);
            float cy = top + (i / columns) * (cardH + gap);
            // colored stats get a tinted border and a fading wash
            boolean highlight = stat.color() != Theme.TEXT;
            Ui.card(cx, cy, cx + cardW, cy + cardH, 12, highlight ? Theme.alpha(stat.color(), 96) : Theme.LINE, Theme.PANEL);
            if (highlight) {
                Ui.roundGradientH(cx + 1, cy + 1, cx + cardW - 1, cy + cardH - 1, 11,
                        Theme.alpha(stat.color(), 34), Theme.alpha(stat.color(), 0));
            }
            Ui.text(stat.label(), cx + 14, cy + 12, Theme.DIM, Theme.SMALL);
            // Value text is trimmed to the card width at double scale so long amounts stay inside
            // the card.
            Ui.text(Ui.trim(stat.value(), cardW - 28, 2.0f), cx + 14, cy + cardH - 30, stat.color(), 2.0f);
        }
    }
}
