/*
 * Draws the cases tab in one of two modes: a grid of every case in ClientState.cases, or the page
 * of the case in openId with animated strips, open controls, a contents list and a result overlay.
 * The open button sends Net.OpenCase. The reply goes to onResult, which builds one strip per won
 * drop, with the server's drop fixed at WIN_CELL and weighted random filler around it. renderCase
 * eases the strips toward that cell until durationMs passes, then marks them landed and plays a
 * reveal sound, and after a short delay raises the overlay. renderOverlayOnTop draws that overlay,
 * and its buttons send SellEntries or WithdrawEntries and then call closeOverlay. While result is
 * non-null, busy() locks case switching, the back pill, the x1..x5 and FAST chips, and the open
 * button.
 */
package com.lordarix.client.gui;

import com.lordarix.Money;
import com.lordarix.Rules;
import com.lordarix.Valuation;
import com.lordarix.client.ClientState;
import com.lordarix.client.Sfx;
import com.lordarix.net.Net;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.chat.Component;

/**
 * "Кейсы": сетка всех кейсов с переходом на страницу кейса.
 *
 * Страница кейса: ленты с анимацией, множественное открытие (x1..x5), overlay результата.
 */
final class CasesPage {
    // Число ячеек на полосу.
    private static final int STRIP_LENGTH = 64;
    // Индекс выигрышной ячейки в ленте — на ней останавливается игла.
    private static final int WIN_CELL = 55;

    /**
     * Owning screen; this code reads only its canvas size, to centre the overlay.
     */
    private final LordarixScreen screen;

    /**
     * Unseeded, so filler cells, near-miss placement and jitter differ on every open; the preview
     * strip uses its own seeded generator instead.
     */
    private final Random random = new Random();

    // Открытый кейс; null — сетка всех кейсов.
    private String openId;
    // Прокрутка сетки и панели содержимого.
    private float gridScroll;
    /**
     * Reset to 0 by show and onResult, and clamped to the list height in renderContents.
     */
    private float contentScroll;

    // Настройки открытия — сохраняются между открытиями.
    private int count = 1;
    /**
     * Sent to the server with OpenCase; the spin length and easing are chosen from result.fast(),
     * not from this field.
     */
    private boolean fast;

    // Когда отправили запрос — чтобы не слать повторно, пока ответа нет.
    private long awaitingSince;

    // Анимация: результат + ленты.
    private Net.CaseResult result;
    /**
     * One entry per won drop of the current result; an empty list means the page shows idle
     * preview strips.
     */
    private final List<Strip> strips = new ArrayList<>();
    /**
     * The spin runs from startMs to startMs + durationMs; skip() moves startMs back so the elapsed
     * time reaches durationMs at once.
     */
    private long startMs;
    private long durationMs;
    /**
     * Set once per result by renderCase; landedMs is the base for the 300 ms dimming and the delay
     * before the overlay.
     */
    private boolean landed;
    private long landedMs;
    /**
     * Gate for renderOverlayOnTop; overlayMs is the base for its entrance easing and the staggered
     * card pops.
     */
    private boolean overlay;
    private long overlayMs;
    // Ячейка под иглой, в которую последний раз тикнули. Тик раз на ячейку, а не раз
    // в кадр — иначе он превратился бы в треск.
    private int lastTickCell = Integer.MIN_VALUE;

    // Статичная лента превью — генерится один раз на кейс, а не каждый кадр.
    private String idleFor;
    /**
     * Cache owned by idleCells(), valid only for the case id in idleFor; starts empty so the first
     * preview always builds it.
     */
    private int[] idleCells = new int[0];

    /**
     * cells holds indices into the case's drops list. jitter is in cell widths and lies in [-0.4,
     * 0.4), from (nextFloat - 0.5) * 0.8, so the needle stops up to 0.4 of a cell away from the
     * winning cell's centre.
     */
    private record Strip(int[] cells, float jitter) {
    }

    CasesPage(LordarixScreen screen) {
        this.screen = screen;
    }

    /**
     * True from onResult until closeOverlay, so it covers the spin, the landing and the whole time
     * the overlay is shown.
     */
    boolean busy() {
        return result != null;
    }

    /// Открыть страницу кейса; пока идёт анимация открытия, переключение игнорируется.
    void show(String id) {
        // Ignored while busy so the case whose result is animating cannot be swapped out from
        // under the strips and the overlay.
        if (!busy()) {
            openId = id;
            contentScroll = 0;
        }
    }

    /**
     * Linear search of the client catalog by id; returns null when the id is absent, and callers
     * treat null as "no case page".
     */
    private static Net.CaseView find(String id) {
        for (Net.CaseView candidate : ClientState.cases) {
            if (candidate.id().equals(id)) {
                return candidate;
            }
        }
        return null;
    }

    // Взвешенный рандом — только для визуальной ленты; сам выигрыш приходит от сервера.

    private static int rollLocal(Net.CaseView view, Random rng) {
        // Weighted pick: sum the weights, draw a number below the sum, then subtract weights in
        // order until it goes negative. Example: weights 70, 25, 5 and a draw of 80 give 80-70=10,
        // then 10-25=-15, so index 1. Math.max(1, …) keeps nextInt from receiving 0, which would
        // throw when all weights are zero.
        int totalWeight = 0;
        for (Net.DropView drop : view.drops()) {
            totalWeight += drop.weight();
        }
        int pick = rng.nextInt(Math.max(1, totalWeight));
        for (int index = 0; index < view.drops().size(); index++) {
            pick -= view.drops().get(index).weight();
            if (pick < 0) {
                return index;
            }
        }
        // Reached when no weight drives pick below zero, e.g. all weights zero (pick is 0 and
        // subtracting 0 never goes negative); falls back to the first drop.
        return 0;
    }

    /**
     * Probability of one drop as its weight over the total weight, e.g. 5 of 100 gives 0.05.
     * Returns 0 instead of dividing by a zero total.
     */
    private static double chance(Net.CaseView view, Net.DropView drop) {
        int totalWeight = 0;
        for (Net.DropView one : view.drops()) {
            totalWeight += one.weight();
        }
        return totalWeight == 0 ? 0 : (double) drop.weight() / totalWeight;
    }

    /**
     * Tier comes from the drop's value as a multiple of the case price, e.g. value 300 with price
     * 100 passes 3.0 to Valuation.tierOfMultiplier.
     */
    private static int tier(Net.CaseView view, Net.DropView drop) {
        return Valuation.tierOfMultiplier((double) drop.value() / view.price());
    }

    // ===== анимация =====

    void onResult(Net.CaseResult payload) {
        // The result names its case by id; the drop indices in the payload are only meaningful
        // against that case's drops list.
        Net.CaseView view = find(payload.caseId());
        if (view == null) {
            // Результат на кейс, которого нет в нашем каталоге — отпускаем GUI.
            ClientState.release();
            return;
        }
        // Switches the page to the result's case, even if another case page or the grid was
        // showing.
        openId = view.id();
        result = payload;
        strips.clear();

        // Самый редкий дроп кейса (наименьший вес).
        int rarest = 0;
        // Strict < keeps the lowest index among drops that tie on the smallest weight.
        for (int index = 1; index < view.drops().size(); index++) {
            if (view.drops().get(index).weight() < view.drops().get(rarest).weight()) {
                rarest = index;
            }
        }

        // Each entry of payload.drops() is an index into view.drops() and gets its own lane.
        for (int drop : payload.drops()) {
            int[] strip = new int[STRIP_LENGTH];
            for (int index = 0; index < STRIP_LENGTH; index++) {
                // Filler is rolled with the real weights, so common drops dominate the strip as
                // they would in real odds.
                strip[index] = rollLocal(view, random);
            }
            // Выигрыш — под иглой.
            strip[WIN_CELL] = drop;
            // Иногда рядом с выигрышем кладём самый редкий дроп — эффект «чуть-чуть не хватило».
            if (random.nextFloat() < 0.4f) {
                // Replaces cell 54 or 56 with the rarest drop in about 40% of strips; both indices
                // stay inside the 64-cell array.
                strip[WIN_CELL + (random.nextBoolean() ? 1 : -1)] = rarest;
            }
            // Небольшой случайный сдвиг, чтобы игла останавливалась не всегда ровно по центру.
            strips.add(new Strip(strip, (random.nextFloat() - 0.5f) * 0.8f));
        }

        // Animation clock starts here; renderCase and renderStrip compare their timestamp argument
        // against it.
        startMs = System.currentTimeMillis();
        // Fast results spin for 2.2 s, normal ones for 6.5 s.
        durationMs = payload.fast() ? 2200L : 6500L;
        landed = false;
        overlay = false;
        // Cleared so the first cell under the needle in the new spin always ticks.
        lastTickCell = Integer.MIN_VALUE;
        // The answer has arrived, so the three-second resend guard on the open button is lifted.
        awaitingSince = 0;
        contentScroll = 0;
    }

    /**
     * Пропустить анимацию: перемотать время прокрутки к концу, лента сразу приземляется.
     */
    private void skip() {
        // Does nothing when no result is spinning or the strips have already landed.
        if (result != null && !landed) {
            // Makes elapsed time equal durationMs, so on the next frame progress is 1 and
            // renderCase runs the landing step.
            startMs = System.currentTimeMillis() - durationMs;
            lastTickCell = Integer.MIN_VALUE;
        }
    }

    /**
     * Clears the result and strips, which returns the page to preview strips and makes busy()
     * false, then releases the client-side hold via ClientState.release().
     */
    void closeOverlay() {
        overlay = false;
        result = null;
        strips.clear();
        landed = false;
        ClientState.release();
    }

    /**
     * A stored openId whose case has left the catalog is dropped here, so the tab falls back to
     * the grid.
     */
    void render(float originX, float originY, float width, float height, long timestamp) {
        Net.CaseView view = (openId == null) ? null : find(openId);
        if (view == null) {
            openId = null;
            renderGrid(originX, originY, width, height);
        } else {
            renderCase(view, originX, originY, width, height, timestamp);
        }
    }

    // ===== сетка кейсов =====

    private void renderGrid(float originX, float originY, float width, float height) {
        // Works on a copy so removing the hero below does not alter ClientState.cases.
        List<Net.CaseView> cases = new ArrayList<>(ClientState.cases);
        // With no cases nothing is drawn; this also guarantees orElseThrow below finds a maximum.
        if (cases.isEmpty()) {
            return;
        }
        // Самый дорогой — главный: широкая карточка слева.
        Net.CaseView hero = cases.stream()
                .max(Comparator.comparingLong(Net.CaseView::price)).orElseThrow();
        // The hero is drawn only as the large card, not again as a tile.
        cases.remove(hero);

        float gap = 10.0f;
        // Example for width 600: hero 216 px (36%, but at least 200), and each of the three tile
        // columns gets (600-216-10-20)/3 = 118 px.
        float heroWidth = Math.max(200.0f, width * 0.36f);
        int columns = 3;
        float tileWidth = (width - heroWidth - gap - gap * (columns - 1)) / columns;
        float tileHeight = 92.0f;
        // Ceiling division, with at least one row so the hero keeps a height even when it is the
        // only case; 7 other cases give 3 rows, tiles 3*92+2*10 = 296 px tall, hero 296, total
        // 296+10+54+4 = 364.
        int rows = Math.max(1, (cases.size() + columns - 1) / columns);
        float tilesHeight = rows * tileHeight + (rows - 1) * gap;
        float heroHeight = Math.max(tilesHeight, 180.0f);
        float statsHeight = 54.0f;
        float totalHeight = heroHeight + gap + statsHeight + 4;

        // Keeps the scroll between 0 and the overflow of the content past the visible height; this
        // also re-clamps whatever the wheel callback below changed on the last frame.
        gridScroll = Math.max(0, Math.min(gridScroll, Math.max(0, totalHeight - height)));
        // Each wheel step moves 30 px; a positive delta scrolls toward the top.
        Ui.scrollArea(originX, originY, originX + width, originY + height,
                delta -> gridScroll -= (float) delta * 30);

        // The clip reaches 10 px past each side and 4 px above the area, so drawing that extends
        // past the tiles, such as hover glows, is not cut at the edge.
        Ui.pushClip(originX - 10, originY - 4, originX + width + 10, originY + height);
        // All cards start 2 px below the top, shifted up by the scroll.
        float topY = originY + 2 - gridScroll;
        heroTile(hero, originX, topY, heroWidth, heroHeight);
        for (int index = 0; index < cases.size(); index++) {
            // Tiles fill rows of three to the right of the hero, left to right and then downward.
            float cellX = originX + heroWidth + gap + (index % columns) * (tileWidth + gap);
            float cellY = topY + (index / columns) * (tileHeight + gap);
            tile(cases.get(index), cellX, cellY, tileWidth, tileHeight);
        }
        statTiles(originX, topY + heroHeight + gap, width, statsHeight);
        Ui.popClip();
    }

    /**
     * Best drop value as a multiple of the price, e.g. best 500 in a case priced 100 formats
     * multiplier 5.0 into the "up to" line.
     */
    private static String upTo(Net.CaseView view) {
        long best = 0;
        for (Net.DropView drop : view.drops()) {
            best = Math.max(best, drop.value());
        }
        return T.tr("cases.up_to", T.multiplier((double) best / view.price()));
    }

    // Главная карточка.
    private void heroTile(Net.CaseView view, float originX, float originY,
                          float width, float height) {
        // Uses its own wall-clock time for the bobbing rather than the render timestamp.
        long timestamp = System.currentTimeMillis();
        // Adds a fully opaque alpha byte to the case colour so it can be used directly as an ARGB
        // colour.
        int accent = 0xFF000000 | view.color();
        // Ui.button returns whether the area is hovered and takes the click action; a click
        // anywhere on the card plays a sound and opens the case page.
        boolean hovered = Ui.button(originX, originY, originX + width, originY + height,
                () -> { Sfx.click(); show(view.id()); });
        // hover-внешнее свечение — цвет КЕЙСА.
        if (hovered) {
            Ui.glow(originX, originY, originX + width, originY + height, 14, accent, 8);
        }
        Ui.card(originX, originY, originX + width, originY + height, 14,
                hovered ? Theme.alpha(accent, 208) : Theme.LINE, Theme.PANEL);
        Ui.roundGradient(originX + 1, originY + 1, originX + width - 1, originY + height - 1,
                13, Theme.alpha(accent, 80), Theme.alpha(Theme.ACCENT_DEEP, 20));
        // Свечение сзади предмета.
        float iconX = originX + width * 0.70f;
        float iconY = originY + height * 0.42f;
        // Glow is centred where the icon sits, 70% across and 42% down, and brightens on hover.
        Ui.softGlow(iconX, iconY, height * 0.42f, Theme.alpha(accent, hovered ? 192 : 144));
        // Предмет справа, слегка покачивается.
        float iconSize = Math.min(height * 0.42f, width * 0.38f);
        // Sine with a period of about 2.6 s (2π·420 ms), swinging 4 px when hovered and 2 px
        // otherwise.
        float bob = (float) Math.sin(timestamp / 420.0) * (hovered ? 4 : 2);
        Ui.item(ClientState.stack(view.icon()),
                iconX - iconSize / 2, iconY - iconSize / 2 + bob, iconSize);

        // Бейдж FEATURED.
        String featured = T.tr("cases.featured");
        // Badge width is the text width plus 7 px padding on each side.
        float badgeWidth = Ui.width(featured, Theme.SMALL) + 14;
        Ui.roundGradientH(originX + 14, originY + 14, originX + 14 + badgeWidth, originY + 27, 6,
                Theme.ACCENT, Theme.ACCENT_DEEP);
        // 20.5 is the vertical middle of the badge, which spans 14 to 27 px below the card top.
        Ui.text(featured, originX + 14 + 7, originY + 20.5f - Ui.lineHeight(Theme.SMALL) / 2,
                Theme.ON_ACCENT, Theme.SMALL);

        Ui.text(T.caseName(view.id()), originX + 14, originY + 36, Theme.TEXT, 2.0f);
        Ui.text(upTo(view), originX + 14, originY + 56, Theme.DIM, 1.0f);

        float baseY = originY + height - 38;
        // Button fits within the 14 px side margins and is capped at 160 px.
        float buttonWidth = Math.min(width - 28.0f, 160);
        // Always enabled; show() itself ignores the click while an opening is in progress.
        Ui.primary(originX + 14, baseY, originX + 14 + buttonWidth, baseY + 24,
                T.tr("case.open", Money.format(view.price())),
                true, () -> show(view.id()));
    }

    private void tile(Net.CaseView view, float originX, float originY, float width, float height) {
        // Own clock for the hover bobbing, as in heroTile.
        long timestamp = System.currentTimeMillis();
        int accent = 0xFF000000 | view.color();
        boolean hovered = Ui.button(originX, originY, originX + width, originY + height,
                () -> { Sfx.click(); show(view.id()); });
        // hover — лёгкий подъём + свечение под цвет кейса.
        if (hovered) {
            // Shifts the local top edge, so everything drawn after this point is raised 2 px while
            // hovered.
            originY -= 2;
            Ui.glow(originX, originY, originX + width, originY + height, 10, accent, 6);
        }
        Ui.card(originX, originY, originX + width, originY + height, 10,
                hovered ? Theme.alpha(accent, 200) : Theme.LINE, Theme.CARD);
        Ui.roundGradient(originX + 1, originY + 1, originX + width - 1, originY + height * 0.7f,
                9, Theme.alpha(accent, hovered ? 96 : 52), Theme.alpha(accent, 0));

        // Название внизу (одна строка, обрезается по ширине), под ним «до xN», пиктограмма сверху.
        float titleScale = 1.33f;
        float titleY = originY + height - 50;
        float detailsY = titleY + Ui.lineHeight(titleScale) + 2;
        // Icon is at most 34 px and never taller than the space between the top padding and the
        // title.
        float artSize = Math.min(34.0f, titleY - originY - 12);
        // Пиктограмма слегка «дышит» в hover.
        float bob = hovered ? (float) Math.sin(timestamp / 220.0) * 2.0f : 0;
        Ui.softGlow(originX + width / 2.0f, originY + 8 + artSize / 2.0f,
                artSize * 1.1f, Theme.alpha(accent, hovered ? 176 : 112));
        Ui.item(ClientState.stack(view.icon()), originX + width / 2.0f - artSize / 2.0f,
                originY + 8 + bob, artSize);
        Ui.textCenter(Ui.trim(T.caseName(view.id()), width - 12, titleScale),
                originX + width / 2.0f, titleY, Theme.TEXT, titleScale);
        Ui.textCenter(upTo(view), originX + width / 2.0f, detailsY, Theme.MUTED, Theme.SMALL);

        // Ценовая кнопка.
        float priceLeft = originX + 12;
        float priceRight = originX + width - 12;
        float priceTop = originY + height - 22;
        float priceBottom = originY + height - 7;
        String priceLine = Money.format(view.price());
        // Centres one line of text vertically in the 15 px price bar, with 0.5 px of nudge.
        float priceY = (priceTop + priceBottom) / 2.0f - Ui.lineHeight(1.0f) / 2.0f + 0.5f;
        if (hovered) {
            Ui.roundGradientH(priceLeft, priceTop, priceRight, priceBottom, 6, Theme.ACCENT, Theme.ACCENT_DEEP);
            Ui.textCenter(priceLine, originX + width / 2.0f, priceY, Theme.ON_ACCENT, 1.0f);
        } else {
            Ui.card(priceLeft, priceTop, priceRight, priceBottom, 6,
                    Theme.alpha(Theme.ACCENT, 112), 0xFF1D2211);
            Ui.textCenter(priceLine, originX + width / 2.0f, priceY, Theme.ACCENT, 1.0f);
        }
    }

    // 3-тайловый блок статистики: левый (лучший выигрыш) шире, правые 2 (открытия/апгрейды) уже.
    private void statTiles(float originX, float originY, float width, float height) {
        float gap = 10;
        // Example width 600: the left tile gets 264 px and each right tile (600-264-20)/2 = 158
        // px.
        float leftWidth = width * 0.44f;
        float rightWidth = (width - leftWidth - gap * 2) / 2.0f;
        Ui.card(originX, originY, originX + leftWidth, originY + height, 12,
                Theme.alpha(Theme.ACCENT, 96), Theme.PANEL);
        Ui.roundGradientH(originX + 1, originY + 1, originX + leftWidth - 1, originY + height - 1, 11,
                Theme.alpha(Theme.ACCENT, 38), Theme.alpha(Theme.ACCENT_DEEP, 0));
        Ui.text(T.tr("stats.best"), originX + 14, originY + 9, Theme.DIM, Theme.SMALL);
        Ui.text(Money.format(ClientState.stat(Net.State.STAT_BEST)), originX + 14, originY + 22,
                Theme.ACCENT, 2.0f);

        float secondX = originX + leftWidth + gap;
        statTile(secondX, originY, rightWidth, height,
                T.tr("stats.opened"), Long.toString(ClientState.stat(Net.State.STAT_OPENED)), Theme.TEXT);
        // The upgrades tile shows won upgrades over total upgrades.
        statTile(secondX + rightWidth + gap, originY, rightWidth, height,
                T.tr("stats.upgrades"),
                ClientState.stat(Net.State.STAT_UPGRADES_WON) + " / " + ClientState.stat(Net.State.STAT_UPGRADES), Theme.TEXT);
    }

    // Тайл статистики: подпись + крупное значение под ней.
    private static void statTile(float originX, float originY, float width, float height,
                                 String label, String value, int color) {
        Ui.card(originX, originY, originX + width, originY + height, 12, Theme.LINE, Theme.PANEL);
        Ui.text(label, originX + 14, originY + 9, Theme.DIM, Theme.SMALL);
        // Value is trimmed to the tile width minus 14 px padding on each side at 2x scale.
        Ui.text(Ui.trim(value, width - 28, 2.0f), originX + 14, originY + 22, color, 2.0f);
    }

    // ===== страница кейса =====

    private void renderCase(Net.CaseView view, float originX, float originY,
                            float width, float height, long timestamp) {
        // Back is disabled while busy; when enabled, clearing openId sends the next frame to the
        // grid.
        Ui.pill(originX, originY, originX + 62, originY + 20, "< " + T.tr("case.back"),
                Theme.CARD, Theme.TEXT, !busy(), () -> openId = null);
        Ui.item(ClientState.stack(view.icon()), originX + 72, originY + 1, 18);
        Ui.text(T.caseName(view.id()), originX + 96, originY + 3, Theme.TEXT, 1.67f);
        Ui.textRight(T.tr("case.info", Money.format(view.price()), T.percent(0.9)),
                originX + width, originY + 6, Theme.DIM, 1.0f);

        // Число полос: во время анимации — по числу результатов, иначе — выбранное количество.
        int stripCount = strips.isEmpty() ? count : strips.size();
        // Чем больше полос, тем они ниже.
        float stripHeight = switch (stripCount) {
            // Total height shrinks less than in proportion: 1 lane uses 84 px, 5 lanes use
            // 5*32+4*4 = 176 px.
            case 1 -> 84.0f;
            case 2 -> 58.0f;
            case 3 -> 44.0f;
            case 4 -> 38.0f;
            default -> 32.0f;
        };
        float stripGap = 4;
        float stripTop = originY + 28;
        // Example with 3 lanes: 3*44 + 2*4 = 140 px from the first lane's top to the last lane's
        // bottom.
        float panelHeight = stripCount * stripHeight + (stripCount - 1) * stripGap;
        // Lanes past the end of strips draw as idle previews; while a result is shown, stripCount
        // equals strips.size(), so every lane is live.
        for (int index = 0; index < stripCount; index++) {
            renderStrip(view, index, originX, stripTop + index * (stripHeight + stripGap), width,
                    stripHeight, timestamp);
        }

        // Игла по центру лент и две стрелки.
        float needleX = originX + width / 2.0f;
        // The needle runs 2 px above and below the lane stack, and the arrows sit just outside it.
        Ui.rect(needleX - 0.67f, stripTop - 2, needleX + 0.67f, stripTop + panelHeight + 2,
                Theme.ACCENT);
        Ui.triangle(needleX, stripTop - 4, 5, 6, true, Theme.ACCENT);
        Ui.triangle(needleX, stripTop + panelHeight - 2, 5, 6, false, Theme.ACCENT);

        // Остановка → «приземлились» + звук по лучшему тиру в пачке.
        if (result != null && !landed && timestamp - startMs >= durationMs) {
            // The landed flag makes this run once per result, on the first frame at or past the
            // end of the spin.
            landed = true;
            landedMs = timestamp;
            // With several lanes the sound matches the best tier among all won drops.
            int bestTier = 0;
            for (int drop : result.drops()) {
                bestTier = Math.max(bestTier, tier(view, view.drops().get(drop)));
            }
            Sfx.reveal(bestTier);
        }
        // Overlay появляется с небольшой задержкой после остановки.
        if (result != null && landed && !overlay && timestamp - landedMs > (result.fast() ? 350 : 900)) {
            // The overlay waits 350 ms after landing for fast results and 900 ms otherwise.
            overlay = true;
            overlayMs = timestamp;
        }

        // Настройки: x1..x5 и режим FAST.
        float controlY = stripTop + panelHeight + 10;
        float chipX = originX;
        for (int n = 1; n <= 5; n++) {
            // Copied into a per-iteration variable because the lambda can only capture an
            // effectively final value, not the loop counter.
            int value = n;
            Ui.chip(chipX, controlY, chipX + 26, controlY + 22, "x" + n, count == n,
                    !busy(), () -> this.count = value);
            chipX += 30;
        }
        Ui.chip(chipX + 6, controlY, chipX + 6 + Ui.width(T.tr("case.fast"), 1.0f) + 18, controlY + 22,
                T.tr("case.fast"), fast, !busy(),
                () -> fast = !fast);

        // Full cost of the selected number of opens, checked against the client-side balance.
        long cost = view.price() * count;
        boolean affordable = ClientState.balance >= cost;
        // For 3 s after a click, the open button stays disabled unless a result clears
        // awaitingSince sooner; after that it becomes clickable again. Zero means no request is
        // pending.
        boolean waitingServer = awaitingSince > 0 && timestamp - awaitingSince < 3000;
        String openText = affordable
                ? T.tr("case.open", Money.format(cost))
                : T.tr("case.no_money");
        // At least 150 px wide, and wider when the text plus 30 px padding needs more.
        float buttonWidth = Math.max(150, Ui.width(openText, 1.0f) + 30);
        Ui.primary(originX + width - buttonWidth, controlY - 1, originX + width, controlY + 23,
                openText, affordable && !busy() && !waitingServer, () -> {
            // Records the send time before sending, so the guard above disables the button from
            // the next frame on.
            awaitingSince = System.currentTimeMillis();
            ClientPlayNetworking.send(new Net.OpenCase(view.id(), count, fast));
        });
        // «Skip» доступен только пока лента едет.
        if (result != null && !landed) {
            // The skip pill sits just left of the open button.
            Ui.pill(originX + width - buttonWidth - 96, controlY - 1,
                    originX + width - buttonWidth - 6, controlY + 23, T.tr("case.skip"),
                    Theme.CARD_HOVER, Theme.TEXT, true, this::skip);
        }

        // The contents list takes all height left below the controls.
        renderContents(view, originX, controlY + 32, width, originY + height - (controlY + 32));
    }

    /** Одна полоса ленты. */
    private void renderStrip(Net.CaseView view, int lane, float stripX, float stripY,
                             float stripWidth, float stripHeight, long timestamp) {
        Ui.round(stripX, stripY, stripX + stripWidth, stripY + stripHeight, 8, Theme.PANEL);
        // Cells are square, 95% of the lane height and at most 92 px; an 84 px lane gives 79.8 px
        // cells.
        float cellSize = Math.min(stripHeight * 0.95f, 92);
        // A lane is live only when it has a result strip; otherwise it shows the preview.
        boolean live = lane < strips.size();

        int[] cells;
        float offset;
        float progress = 1;
        if (live) {
            Strip strip = strips.get(lane);
            cells = strip.cells();
            // Fraction of the spin elapsed, clamped to 0..1 so it stops exactly once time runs
            // past durationMs.
            progress = Ui.clamp01((float) (timestamp - startMs) / durationMs);
            // Target scroll for the winning cell's centre plus jitter. Example with cellSize 79.8,
            // no jitter and width 600: centre 55*79.8+39.9 = 4428.9, final offset 4128.9. The cell
            // is then drawn at x 4389-4128.9 ≈ 260, so its centre lands at 300, under the needle.
            float cellCenter = WIN_CELL * cellSize + cellSize / 2 + strip.jitter() * cellSize;
            // Ui.easeOut shapes the spin with strength 3 for fast results and 4.5 otherwise;
            // offset equals the full target only at progress 1.
            offset = (cellCenter - stripWidth / 2) * Ui.easeOut(progress, result.fast() ? 3 : 4.5f);
        } else {
            // Превью: лента едет плавно, каждая полоса со своим фазовым сдвигом.
            cells = idleCells(view);
            // Drifts 0.015 px per ms (15 px/s), with each lane shifted by 3.3 cells, and wraps
            // after one full pass of the cached strip.
            offset = (float) ((timestamp * 0.015 + lane * cellSize * 3.3) % (cellSize * cells.length));
        }

        Ui.pushClip(stripX, stripY, stripX + stripWidth, stripY + stripHeight);
        // One extra cell on each side, so partly visible cells at both edges are still drawn.
        int firstCell = (int) Math.floor(offset / cellSize) - 1;
        int lastCell = (int) Math.ceil((offset + stripWidth) / cellSize);
        for (int cell = firstCell; cell <= lastCell; cell++) {
            // floorMod wraps any cell number into the array, negative ones included, so the
            // preview strip repeats endlessly.
            int dropIndex = Math.floorMod(cell, cells.length);
            // Highlight is drawn only after landing, on cell 55 of a live strip.
            boolean winCell = live && landed && cell == WIN_CELL;
            // The 3 px side and 5 px top insets, with the matching size cuts, leave gaps between
            // cells and around the lane edge.
            dropCell(view, cells[dropIndex], stripX + cell * cellSize - offset + 3, stripY + 5,
                    cellSize - 6, stripHeight - 10, winCell, timestamp);
        }
        // Затухание к краям: ячейки плавно исчезают, а не обрезаются жёсткой линией.
        Ui.fadeH(stripX, stripY, stripX + 50, stripY + stripHeight, Theme.PANEL,
                Theme.alpha(Theme.PANEL, 0));
        // Mirror of the left fade, running from transparent to the panel colour.
        Ui.fadeH(stripX + stripWidth - 50, stripY, stripX + stripWidth, stripY + stripHeight,
                Theme.alpha(Theme.PANEL, 0), Theme.PANEL);

        // После остановки затемняем всё, кроме выигрышной ячейки.
        if (live && landed) {
            // Darkening ramps from 0 to alpha 144 over 300 ms after landing.
            float dim = Ui.clamp01((timestamp - landedMs) / 300.0f);
            // The uncovered window is exactly one cell wide at the needle; with jitter the winning
            // cell can sit up to 0.4 of a cell off this window.
            Ui.rect(stripX, stripY, stripX + stripWidth / 2 - cellSize / 2, stripY + stripHeight,
                    Theme.alpha(Theme.PANEL, (int) (144 * dim)));
            Ui.rect(stripX + stripWidth / 2 + cellSize / 2, stripY, stripX + stripWidth,
                    stripY + stripHeight,
                    Theme.alpha(Theme.PANEL, (int) (144 * dim)));
        }
        Ui.popClip();

        // Щелчки — раз на ячейку под иглой и только в верхней полосе.
        if (live && lane == 0 && progress < 1) {
            // Index of the cell currently under the needle, at the middle of the lane.
            int cell = (int) Math.floor((offset + stripWidth / 2) / cellSize);
            // A sound plays only when a new cell reaches the needle; its pitch rises from 1.4 to
            // 2.0 as the spin slows toward its end.
            if (cell != lastTickCell) {
                lastTickCell = cell;
                Sfx.tick(1.4f + 0.6f * progress);
            }
        }
    }

    /**
     * Лента превью — детерминирована от кейса (сид — хеш id), поэтому между открытиями
     * иконки те же. Генерится лениво при смене кейса, а не каждый кадр.
     */
    private int[] idleCells(Net.CaseView view) {
        // Regenerated only when the case changes. Seeding with the id's hashCode gives the same 24
        // cells every time the same case is shown, and all lanes share this one array.
        if (!view.id().equals(idleFor)) {
            idleFor = view.id();
            Random previewRng = new Random(view.id().hashCode());
            // 24 cells, so the preview repeats every 24 cell widths.
            idleCells = new int[24];
            for (int index = 0; index < idleCells.length; index++) {
                idleCells[index] = rollLocal(view, previewRng);
            }
        }
        return idleCells;
    }

    private void dropCell(Net.CaseView view, int dropIndex, float cellX, float cellY,
                          float cellWidth, float cellHeight, boolean winner, long timestamp) {
        // dropIndex must be a valid index into this case's drops; strips and previews only hold
        // indices produced by rollLocal or sent by the server.
        Net.DropView drop = view.drops().get(dropIndex);
        int color = Theme.tier(tier(view, drop));
        // Тёмный блок ячейки + тонкая цветная полоса редкости снизу.
        Ui.round(cellX, cellY, cellX + cellWidth, cellY + cellHeight, 6,
                winner ? Theme.CARD_HOVER : Theme.CARD);
        // Tier tint fades in from 35% of the height downward and is stronger on the winning cell.
        Ui.roundGradient(cellX, cellY + cellHeight * 0.35f, cellX + cellWidth,
                cellY + cellHeight, 6, Theme.alpha(color, 0), Theme.alpha(color, winner ? 144 : 60));
        // Tier stripe 2 px tall, inset 8 px on each side.
        Ui.rect(cellX + 8, cellY + cellHeight - 2, cellX + cellWidth - 8, cellY + cellHeight, color);
        // Предмет. Свечение — только у выигрышной ячейки.
        float artSize = Math.min(cellWidth, cellHeight) * 0.56f;
        if (winner) {
            // Pulse goes between 0 and 1 with a period of about 1 s (2π·160 ms), which swells the
            // glow by up to 4 px.
            float pulse = 0.5f + 0.5f * (float) Math.sin(timestamp / 160.0);
            Ui.softGlow(cellX + cellWidth / 2.0f, cellY + cellHeight / 2.0f - 2,
                    artSize * 1.1f + pulse * 4, Theme.alpha(color, 208));
        }
        Ui.item(ClientState.stack(drop),
                cellX + cellWidth / 2.0f - artSize / 2.0f,
                cellY + cellHeight / 2.0f - artSize / 2.0f - 2, artSize);
        // Stack size is shown only for drops of more than one item.
        if (drop.count() > 1) {
            Ui.textRight("x" + drop.count(), cellX + cellWidth - 4, cellY + 4, Theme.DIM, Theme.SMALL);
        }
    }

    // ===== весь список содержимого кейса =====

    private void renderContents(Net.CaseView view, float originX, float originY,
                                float width, float height) {
        Ui.text(T.tr("case.contents"), originX, originY, Theme.TEXT, 1.0f);
        Ui.textRight(T.tr("cases.scroll_hint"), originX + width, originY,
                Theme.MUTED, Theme.SMALL);
        // The list starts 14 px below the heading row.
        float listTop = originY + 14;

        // Индексы дропов, отсортированные по цене по убыванию.
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < view.drops().size(); index++) {
            order.add(index);
        }
        // The explicit Integer type on the lambda parameter is needed so Java can infer the
        // comparator type before reversed() is applied; most valuable drops come first.
        order.sort(Comparator.comparingLong(
                (Integer dropIndex) -> view.drops().get(dropIndex).value()).reversed());

        float cardWidth = 80;
        float cardHeight = 74;
        float gap = 8;
        // As many 80 px cards with 8 px gaps as fit, and at least one: width 600 gives (600+8)/88
        // = 6 columns.
        int columns = Math.max(1, (int) ((width + gap) / (cardWidth + gap)));
        int rows = (order.size() + columns - 1) / columns;
        float contentHeight = rows * (cardHeight + gap);
        // Visible list height is height minus the 14 px heading, and scroll may not go past the
        // last row.
        float maxScroll = Math.max(0, contentHeight - (originY + height - listTop));
        // Clamped every frame, which also bounds changes made by the wheel callback below.
        contentScroll = Math.max(0, Math.min(contentScroll, maxScroll));
        Ui.scrollArea(originX, listTop, originX + width, originY + height,
                delta -> contentScroll -= (float) delta * 30);

        Ui.pushClip(originX, listTop, originX + width, originY + height);
        for (int position = 0; position < order.size(); position++) {
            Net.DropView drop = view.drops().get(order.get(position));
            float cellX = originX + (position % columns) * (cardWidth + gap);
            float cellY = listTop + (position / columns) * (cardHeight + gap) - contentScroll;
            // Cards entirely above or below the visible band are skipped without drawing.
            if (cellY > originY + height || cellY + cardHeight < listTop) {
                continue;
            }
            double chance = chance(view, drop);
            int color = Theme.tier(tier(view, drop));
            // A null action makes the button a hover test only; hover brightens the border and
            // shows the tooltip.
            boolean hovered = Ui.button(cellX, cellY, cellX + cardWidth, cellY + cardHeight, null);
            Ui.card(cellX, cellY, cellX + cardWidth, cellY + cardHeight, 7,
                    hovered ? Theme.alpha(color, 160) : Theme.LINE, Theme.CARD);
            Ui.roundGradient(cellX + 1, cellY + 1, cellX + cardWidth - 1, cellY + 40, 6,
                    Theme.alpha(color, 64), Theme.alpha(color, 0));
            // Цветная полоса тира по верху карточки.
            Ui.rect(cellX + 10, cellY + 1, cellX + cardWidth - 10, cellY + 2.5f, color);
            Ui.item(ClientState.stack(drop), cellX + cardWidth / 2.0f - 13, cellY + 8, 26);
            if (drop.count() > 1) {
                Ui.textRight("x" + drop.count(), cellX + cardWidth - 5, cellY + 6,
                        Theme.DIM, Theme.SMALL);
            }
            // Цена, шанс и множитель.
            Ui.textCenter(Money.format(drop.value()),
                    cellX + cardWidth / 2.0f, cellY + 40, Theme.TEXT, 1.0f);
            Ui.textCenter(T.percent(chance),
                    cellX + cardWidth / 2.0f, cellY + 53, color, Theme.SMALL);
            Ui.textCenter(T.multiplier((double) drop.value() / view.price()),
                    cellX + cardWidth / 2.0f, cellY + 62, Theme.DIM, Theme.SMALL);
            if (hovered) {
                // Tooltip lines: item name with count, enchantment lines, drop chance, then value
                // with its multiplier.
                List<Component> tip = new ArrayList<>();
                tip.add(ClientState.name(ClientState.stack(drop)).copy()
                        .append(drop.count() > 1 ? " x" + drop.count() : ""));
                tip.addAll(ClientState.enchantLines(ClientState.stack(drop)));
                tip.add(Component.literal(T.tr("case.drop_chance", T.percent(chance))));
                tip.add(Component.literal(T.tr("case.drop_value",
                        Money.format(drop.value()),
                        T.multiplier((double) drop.value() / view.price()))));
                Ui.tooltip(tip);
            }
        }
        Ui.popClip();
    }

    // ===== overlay результата =====
    //
    // Затемнение + центральная карточка с выигранными предметами, итогом и кнопками
    // «продать всё» / «забрать». Рисуется поверх всего экрана.
    void renderOverlayOnTop(long timestamp) {
        // The overlay needs both an active result and a case page that still resolves in the
        // catalog.
        Net.CaseView view = (openId == null) ? null : find(openId);
        if (!overlay || result == null || view == null) {
            return;
        }

        float w = screen.canvasWidth, h = screen.canvasHeight;
        // Entrance progress eases from 0 to 1 over 300 ms after the overlay appears.
        float enter = Ui.easeOut((timestamp - overlayMs) / 300.0f, 3);

        // Кнопка на весь экран съедает клики мимо карточки.
        Ui.button(0, 0, w, h, null);
        // Backdrop fades in to alpha 200 along with the entrance.
        Ui.round(0, 0, w, h, 12, Theme.alpha(0x05070B, (int) (200 * enter)));

        float artCardWidth = 96;
        float artHeight = 118;
        float artGap = 10;
        int artCount = result.drops().length;
        // Example with 3 drops: 96*3 + 10*2 = 308 px of cards, so the popup is max(360, 356) = 360
        // px wide.
        float artWidth = artCardWidth * artCount + artGap * (artCount - 1);
        float popupWidth = Math.max(360.0f, artWidth + 48);
        float popupHeight = 262.0f;
        float popupX = (w - popupWidth) / 2;
        // Popup starts 18 px low and rises to the centre as the entrance completes.
        float popupY = (h - popupHeight) / 2 + (1 - enter) * 18;
        Ui.card(popupX, popupY, popupX + popupWidth, popupY + popupHeight, 14,
                Theme.LINE, Theme.PANEL);

        Ui.textCenter(T.tr("case.won"), w / 2.0f, popupY + 14, Theme.TEXT, 1.67f);

        // Карточки выигрыша появляются по очереди.
        long totalValue = 0;
        for (int index = 0; index < artCount; index++) {
            Net.DropView drop = view.drops().get(result.drops()[index]);
            // Added before the visibility check, so the totals include cards that have not popped
            // in yet.
            totalValue += drop.value();
            // Cards start 120 ms after the overlay, 110 ms apart, and each pops in over 380 ms
            // with Ui.easeOutBack.
            long staggerMs = 120 + index * 110;
            float pop = Ui.easeOutBack((timestamp - overlayMs - staggerMs) / 380.0f);
            float artX = (w - artWidth) / 2 + index * (artCardWidth + artGap);
            float artY = popupY + 40 + (1 - pop) * 14;
            if (pop <= 0) {
                continue;
            }
            wonCard(view, drop, artX, artY, artCardWidth, artHeight, timestamp);
        }

        // Cost uses the number of drops in the result, not the current count setting, which may
        // have been different.
        long cost = view.price() * artCount;
        long profit = totalValue - cost;
        float totalY = popupY + 40 + artHeight + 12;
        Ui.textCenter(T.tr("case.total", Money.format(totalValue), Money.format(cost)),
                w / 2.0f, totalY, Theme.DIM, 1.0f);
        // Shown in green when the result is zero or positive, red otherwise.
        Ui.textCenter(T.profit(profit, cost), w / 2.0f, totalY + 13,
                profit >= 0 ? Theme.GREEN : Theme.RED, 1.67f);

        float closeY = popupY + popupHeight - 36;
        float closeWidth = 150;
        float closeGap = 12;
        float centreX = w / 2.0f;
        // Copied into a new variable because totalValue changes in the loop and cannot be captured
        // by the lambda.
        long sellValue = totalValue;
        // The sell button's label shows the payout computed by Rules.sellPrice from the total
        // value.
        Ui.primary(centreX - closeWidth - closeGap / 2, closeY,
                centreX - closeGap / 2, closeY + 24,
                T.tr("case.sell_all", Money.format(Rules.sellPrice(sellValue))),
                true, () -> {
            // Sends every entry id of the result for sale and plays the cash sound only when the
            // value is positive, then closes the overlay.
            ClientPlayNetworking.send(new Net.SellEntries(result.entryIds()));
            if (sellValue > 0) {
                Sfx.cash();
            }
            closeOverlay();
        });
        Ui.pill(centreX + closeGap / 2, closeY,
                centreX + closeGap / 2 + closeWidth, closeY + 24,
                T.tr("case.keep"), Theme.CARD_HOVER, Theme.TEXT, true, () -> {
            // Sends every entry id of the result to be withdrawn, then closes the overlay.
            ClientPlayNetworking.send(new Net.WithdrawEntries(result.entryIds()));
            closeOverlay();
        });
    }

    private void wonCard(Net.CaseView view, Net.DropView drop, float cardX, float cardY,
                         float cardWidth, float cardHeight, long timestamp) {
        int color = Theme.tier(tier(view, drop));
        // Карточка с рамкой цвета тира.
        float cornerRadius = 10;
        Ui.card(cardX, cardY, cardX + cardWidth, cardY + cardHeight, cornerRadius,
                Theme.alpha(color, 176), Theme.CARD);
        // Лёгкий оттенок тира снизу.
        Ui.roundGradient(cardX + 1, cardY + cardHeight * 0.3f, cardX + cardWidth - 1,
                cardY + cardHeight - 1, cornerRadius - 1,
                Theme.alpha(color, 0), Theme.alpha(color, 96));
        // Glow pulses with a period of about 1.26 s (2π·200 ms), growing by up to 3 px.
        float pulse = 0.5f + 0.5f * (float) Math.sin(timestamp / 200.0);
        Ui.softGlow(cardX + cardWidth / 2.0f, cardY + 38, 34 + pulse * 3,
                Theme.alpha(color, 160));
        Ui.item(ClientState.stack(drop), cardX + cardWidth / 2.0f - 20, cardY + 18, 40);
        if (drop.count() > 1) {
            Ui.textRight("x" + drop.count(), cardX + cardWidth - 6, cardY + 6,
                    Theme.TEXT, Theme.SMALL);
        }
        // Название → стоимость → множитель.
        String name = ClientState.name(ClientState.stack(drop)).getString();
        // Name trimmed to the card width minus 5 px on each side.
        Ui.textCenter(Ui.trim(name, cardWidth - 10, Theme.SMALL),
                cardX + cardWidth / 2.0f, cardY + 66, Theme.DIM, Theme.SMALL);
        Ui.textCenter(Money.format(drop.value()), cardX + cardWidth / 2.0f, cardY + 80,
                Theme.TEXT, 1.0f);
        String multiplier = T.multiplier((double) drop.value() / view.price());
        // Multiplier is green when the drop is worth at least the case price, red when it is worth
        // less.
        Ui.textCenter(multiplier, cardX + cardWidth / 2.0f, cardY + 96,
                drop.value() >= view.price() ? Theme.GREEN : Theme.RED, 1.0f);
    }

    private static String debug(Net.CaseView view) {
        // Locale.ROOT keeps the number formatting the same whatever the user's locale.
        return String.format(Locale.ROOT, "%s %d drops", view.id(), view.drops().size());
    }
}
