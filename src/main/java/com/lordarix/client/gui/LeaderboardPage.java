/*
 * Draws a leaderboard page with a local column and a global column. It fetches data by sending a
 * request packet tagged with the selected game filter, then reads the reply back from the shared
 * ClientState.leaderboard. render calls refresh every frame, and refresh throttles the requests.
 * Filter chips, the join button and the leave link all reset requestedMs so the next frame asks
 * again. ClientState.hubConsent decides whether the global column shows rows or a join card.
 */
package com.lordarix.client.gui;

import com.lordarix.client.ClientState;
import com.lordarix.net.Net;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Two columns: your local best wins, and the global board.
 *  The global column shows whatever status the hub reported. */
final class LeaderboardPage {
    /**
     * The chips are laid out right to left by walking this array backwards, so the first entry
     * ends up leftmost.
     */
    private static final String[] GAMES = {"all", "cases", "upgrader", "wheel", "slots"};
    private String game = "all";
    /**
     * Time of the last request, in the same units as the now passed to render; setting it to 0
     * lets the next refresh send at once, as long as now is above 400.
     */
    private long requestedMs;

    /**
     * Re-requests when there is no cached board, when the cached board is for another filter, or
     * when more than 30,000 has passed since the last request. The inner check allows at most one
     * send per 400, so a stale board that is still awaiting its reply is not requested on every
     * frame. Example: the filter is switched at now=10,000 with requestedMs=9,800; the board is
     * stale but only 200 has passed, so the send waits until 10,201.
     */
    private void refresh(long now) {
        boolean stale = ClientState.leaderboard == null || !ClientState.leaderboard.by().equals(game);
        if (stale || now - requestedMs > 30_000) {
            if (now - requestedMs > 400) {
                requestedMs = now;
                ClientPlayNetworking.send(new Net.LeaderboardRequest(game));
            }
        }
    }

    /** "1 in 4,200" for a chance at `raw`. */
    static String oneIn(double raw) {
        // A zero or negative chance yields "-" instead of dividing by zero.
        if (raw <= 0) return "-";
        // The reciprocal is rounded, for example 0.000238 gives 4,202, and Locale.ROOT makes the
        // grouping separator a comma.
        return T.tr("board.one_in", String.format(Locale.ROOT, "%,d", Math.round(1.0 / raw)));
    }

    /** "1 try" / "1,240 tries". */
    static String tries(long n) {
        // Only exactly 1 takes the singular key, so 0 reads as plural.
        return T.tr(n == 1 ? "board.try" : "board.tries", String.format(Locale.ROOT, "%,d", n));
    }

    void render(float x, float y, float w, float h, long now) {
        refresh(now);

        Ui.text(T.tr("board.title"), x, y, Theme.TEXT, 2f);
        // The cursor starts at the right edge and moves left by each chip's width plus a 6 gap.
        float cx = x + w;
        // Game filter chips, right-aligned.
        for (int i = GAMES.length - 1; i >= 0; i--) {
            String g = GAMES[i];
            String name = T.tr("board.game_" + g);
            float bw = Ui.width(name, 1f) + 20;
            cx -= bw;
            Ui.chip(cx, y + 4, cx + bw, y + 24, name, game.equals(g), true, () -> {
                game = g;
                requestedMs = 0;
            });
            cx -= 6;
        }
        // The subtitle is trimmed to the space left of the leftmost chip, minus 10.
        Ui.text(Ui.trim(T.tr("board.subtitle"), cx - x - 10, 1f), x, y + 20, Theme.DIM, 1f);

        Net.Leaderboard lb = ClientState.leaderboard;
        // A reply is used only if its by() matches the current filter; otherwise both columns are
        // empty and the global status reads loading.
        boolean have = lb != null && lb.by().equals(game);

        float cy = y + 40;
        float gap = 12;
        // Two equal columns split by the gap; for example w=412 gives colW=200.
        float colW = (w - gap) / 2;
        column(x, cy, colW, h - 40, T.tr("board.local"), have ? lb.local() : List.of(), null, false);
        column(x + colW + gap, cy, colW, h - 40, T.tr("board.global"), have ? lb.global() : List.of(),
                have ? lb.status() : "loading", true);
    }

    private void column(float x, float y, float w, float h, String title,
            List<Net.BoardRow> rows, String status, boolean global) {
        Ui.card(x, y, x + w, y + h, 10, Theme.LINE, Theme.PANEL);
        Ui.text(title, x + 14, y + 12, Theme.TEXT, 1.0f);

        // Without consent, this overrides whatever status the reply carried.
        if (global && ClientState.hubConsent != 1) status = "notjoined";
        if (global) {
            int dot = switch (status) {
                case "ok" -> Theme.GREEN;
                case "loading", "notjoined" -> Theme.DIM;
                default -> Theme.RED;
            };
            Ui.disc(x + w - 18, y + 16, 3, dot);
            Ui.textRight(T.tr("board.status_" + status), x + w - 26, y + 13, Theme.MUTED, Theme.SMALL);
        }

        if (global) {
            footer(x, y + h - 22, w);
            // Reserves room for the footer, so the rows and the join card stop above it.
            h -= 26;
        }

        // A player who has not opted in sees a join card instead of the board.
        if (global && ClientState.hubConsent != 1) {
            joinCard(x, y, w, h);
            return;
        }

        // With no player, me is empty, so a row is highlighted only if its name is also empty.
        String me = Minecraft.getInstance().player == null ? "" : Minecraft.getInstance().player.getName().getString();
        float ry = y + 36;
        float rowH = 26;

        if (rows.isEmpty()) {
            // An empty global column with a non-ok status explains that status; any other empty
            // column gets the generic message.
            String msg = global && !"ok".equals(status) ? T.tr("board.global_" + status) : T.tr("board.empty");
            Ui.textCenter(Ui.trim(msg, w - 24, Theme.SMALL), x + w / 2, y + h / 2, Theme.MUTED, Theme.SMALL);
            return;
        }

        for (int i = 0; i < rows.size(); i++) {
            // Rows that do not fit are dropped rather than scrolled.
            if (ry + rowH > y + h - 6) break;
            Net.BoardRow r = rows.get(i);
            boolean mine = r.name().equals(me);
            // The first three ranks get their own tint, used for the background, the rank label
            // and the odds; all others use DIM.
            int rank = switch (i) {
                case 0 -> 0xFFFFC61A;
                case 1 -> 0xFFC9D1DB;
                case 2 -> 0xFFD08A4E;
                default -> Theme.DIM;
            };
            // The player's own row highlight takes precedence over the top-three tint.
            if (mine) {
                Ui.round(x + 8, ry - 3, x + w - 8, ry + rowH - 5, 6, Theme.alpha(Theme.ACCENT, 30));
            } else if (i < 3) {
                Ui.round(x + 8, ry - 3, x + w - 8, ry + rowH - 5, 6, Theme.alpha(rank, 16));
            }

            Ui.textRight("#" + (i + 1), x + 32, ry + 5, rank, 1.0f);
            Ui.item(ClientState.stack(r.item()), x + 38, ry, 16);
            Ui.text(Ui.trim(r.name(), w * 0.34f, 1.0f), x + 60, ry, mine ? Theme.ACCENT : Theme.TEXT, 1.0f);

            // Global rows also show the origin and whether it is verified.
            String sub = gameLabel(r.game());
            if (global && !r.origin().isEmpty()) {
                sub += "  ·  " + r.origin() + (r.verified() ? " ✓" : "");
            }
            Ui.text(Ui.trim(sub, w * 0.45f, Theme.SMALL), x + 60, ry + 11, Theme.MUTED, Theme.SMALL);

            // With a known try count show odds and tries; otherwise the odds alone.
            boolean hasTries = r.raw() > 0 && r.tries() > 0;
            if (hasTries) {
                Ui.textRight(oneIn(r.raw()), x + w - 14, ry, i < 3 ? rank : Theme.GREEN, 1.0f);
                Ui.textRight(tries(r.tries()), x + w - 14, ry + 11, Theme.MUTED, Theme.SMALL);
            } else {
                Ui.textRight(oneIn(r.odds()), x + w - 14, ry + 5, i < 3 ? rank : Theme.GREEN, 1.0f);
            }

            // The tooltip hit area matches the highlight rectangle.
            if (Ui.hover(x + 8, ry - 3, x + w - 8, ry + rowH - 5)) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.literal(r.name()));
                tip.add(ClientState.stack(r.item()).getHoverName().copy()
                        .append(r.count() > 1 ? " x" + r.count() : ""));
                tip.add(Component.literal(hasTries
                        ? T.tr("board.odds_line", oneIn(r.raw()), tries(r.tries())) : oneIn(r.odds())));
                // The last tooltip line shows verification for global rows and the game label for
                // local rows.
                tip.add(Component.literal(global
                        ? (r.verified() ? T.tr("board.verified") : T.tr("board.unverified")) : gameLabel(r.game())));
                Ui.tooltip(tip);
            }
            ry += rowH;
        }
    }

    /** Shown instead of the global board when this player has not opted in. */
    private void joinCard(float x, float y, float w, float h) {
        float cx = x + 14, cy = y + 38, cw = w - 28;

        List<String> para = Ui.wrap(T.tr("hub.join_body"), cw - 28, Theme.SMALL);
        float bodyH = 0;
        // These increments match the drawing loop below (6 for a blank line, 11 for text), so
        // bodyH is the drawn body height.
        for (String line : para) bodyH += line.isEmpty() ? 6 : 11;
        // The card fills the remaining space, but is never shorter than title 38 + body + 8 +
        // button 26 + padding 14; with three text lines that minimum is 119.
        float cardH = Math.max(h - 52, 38 + bodyH + 8 + 26 + 14);

        Ui.round(cx, cy, cx + cw, cy + cardH, 8, Theme.CARD);
        Ui.text(T.tr("hub.join_title"), cx + 14, cy + 14, Theme.ACCENT, 1.33f);

        float ty = cy + 38;
        for (String line : para) {
            if (line.isEmpty()) { ty += 6; continue; }
            Ui.text(line, cx + 14, ty, Theme.DIM, Theme.SMALL);
            ty += 11;
        }

        // The button sits at least 8 below the text, otherwise 40 above the card bottom.
        float by = Math.max(ty + 8, cy + cardH - 40);
        if (ClientState.hubCanAnswer) {
            Ui.primary(cx + 14, by, cx + cw - 14, by + 26, T.tr("hub.join_button"), true, () -> {
                // Consent is set locally before any server reply, so the next frame shows the
                // board; the reset requestedMs makes it fetch.
                ClientState.hubConsent = 1;
                requestedMs = 0;
                ClientPlayNetworking.send(new Net.HubConsent(true));
            });
        } else {
            Ui.textCenter(T.tr("hub.join_operator"), cx + cw / 2, by + 9, Theme.MUTED, Theme.SMALL);
        }
    }

    private void footer(float x, float y, float w) {
        Ui.rect(x + 12, y - 2, x + w - 12, y - 1.5f, Theme.LINE);
        String credit = T.tr("board.hosted_by", "ExampleHost");
        // The leave link only appears once the player has joined.
        boolean canLeave = ClientState.hubCanAnswer && ClientState.hubConsent == 1;
        String leave = T.tr("hub.leave");

        // The measured total width is used to centre the credit and the optional link as one line.
        float total = Ui.width(credit, Theme.SMALL) + (canLeave ? Ui.width("  ·  " + leave, Theme.SMALL) : 0);
        float tx = x + (w - total) / 2;
        float ty = y + 8;

        Ui.text(credit, tx, ty, Theme.MUTED, Theme.SMALL);
        if (canLeave) {
            // The leave link starts after the credit and the separator, which is drawn on the next
            // line.
            float lx = tx + Ui.width(credit + "  ·  ", Theme.SMALL);
            Ui.text("  ·  ", tx + Ui.width(credit, Theme.SMALL), ty, Theme.MUTED, Theme.SMALL);
            float lw = Ui.width(leave, Theme.SMALL);
            boolean hover = Ui.button(lx - 2, ty - 3, lx + lw + 2, ty + Ui.lineHeight(Theme.SMALL) + 3, () -> {
                ClientState.hubConsent = 0;
                requestedMs = 0;
                ClientPlayNetworking.send(new Net.HubConsent(false));
            });
            // While hovered, the link turns red and gets a half-pixel underline.
            Ui.text(leave, lx, ty, hover ? Theme.RED : Theme.DIM, Theme.SMALL);
            if (hover) {
                Ui.rect(lx, ty + Ui.lineHeight(Theme.SMALL), lx + lw,
                        ty + Ui.lineHeight(Theme.SMALL) + 0.5f, Theme.RED);
            }
        }
    }

    /**
     * The three named games use their tab names; any other id is passed to T.caseName.
     */
    private static String gameLabel(String id) {
        return switch (id) {
            case "upgrader", "wheel", "slots" -> T.tr("tab." + id);
            default -> T.caseName(id);
        };
    }
}
