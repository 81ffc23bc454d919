package com.lordarix.client.gui;

import com.lordarix.Lordarix;
import com.lordarix.client.Sfx;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Immediate-mode drawing, text and hit-testing kit. All public methods take LOGICAL (low-res)
 * coordinates and handle pixel rounding internally, so the caller thinks in screen units and
 * never touches pixels.
 *
 * <p>Hit-testing is frame based: each screen re-declares its controls every frame, and clicks
 * fire against the registrations from the previous frame, so a click lands on what was on screen
 * when the player clicked. The immediate buttons return hover so they can self-highlight.
 * Tooltips are declared with {@link #tooltip} and flushed through Minecraft's own
 * component-tooltip renderer.</p>
 */
public final class Ui {
    /** Resolution of the precomputed alpha ramp masks. */
    private static final int RAMP = 1024;

    private static GuiGraphicsExtractor g;
    private static Font font;
    private static float px = 1f;
    private static float mouseX;
    private static float mouseY;

    /**
     * Rects are half-open: x1 and y1 are inside, x2 and y2 are not. clip is null when no clip was
     * active at registration.
     */
    private record Hit(float x1, float y1, float x2, float y2, float[] clip, Runnable action) {
        boolean contains(float x, float y) {
            return x >= x1 && x < x2 && y >= y1 && y < y2
                    && (clip == null || x >= clip[0] && x < clip[2] && y >= clip[1] && y < clip[3]);
        }
    }

    private record Scroll(float x1, float y1, float x2, float y2, DoubleConsumer action) {}

    private static List<Hit> hits = new ArrayList<>();
    private static List<Hit> lastHits = new ArrayList<>();
    private static List<Hit> rightHits = new ArrayList<>();
    private static List<Hit> lastRightHits = new ArrayList<>();
    private static List<Scroll> scrolls = new ArrayList<>();
    private static List<Scroll> lastScrolls = new ArrayList<>();
    private static final ArrayDeque<float[]> clips = new ArrayDeque<>();
    private static List<Component> tooltipLines = null;
    private static float lastClickX;
    private static ActiveSlider activeSlider;
    private static int maskCounter;

    private Ui() {}

    /**
     * Swaps each current list with last frame's list instead of allocating, so last frame's
     * registrations become the click, scroll and right-click targets. The swap must come before
     * the clear: clearing first would wipe the targets that clicks arriving during this frame are
     * tested against. Clips and the tooltip reset every frame.
     */
    static void begin(GuiGraphicsExtractor graphics, Font fnt, float scale, float mx, float my) {
        g = graphics;
        font = fnt;
        px = scale;
        mouseX = mx;
        mouseY = my;
        var h = lastHits;
        lastHits = hits;
        hits = h;
        hits.clear();
        var r = lastRightHits;
        lastRightHits = rightHits;
        rightHits = r;
        rightHits.clear();
        var s = lastScrolls;
        lastScrolls = scrolls;
        scrolls = s;
        scrolls.clear();
        clips.clear();
        tooltipLines = null;
    }

    // -- Drag control (slider thumb) -------------------------------------------------------------

    private record ActiveSlider(float x1, float y1, float x2, DoubleConsumer onFraction) {}

    private interface AlphaPainter {
        int alpha(int x, int y);
    }

    /** Feeds a drag position to the active slider. Returns whether a slider owns the drag. */
    static boolean drag(float x) {
        if (activeSlider == null) {
            return false;
        }
        // Fraction along the track, clamped. For example, x1=10, x2=110 and x=60 gives 0.5, while
        // x=200 gives 1.
        activeSlider.onFraction().accept(clamp01((x - activeSlider.x1()) / (activeSlider.x2() - activeSlider.x1())));
        return true;
    }

    static void releaseDrag() {
        activeSlider = null;
    }

    /** Press-and-drag slider. A press jumps the fraction to the click position, then {@link #drag}
     *  follows the cursor until {@link #releaseDrag}. */
    public static boolean slider(float x1, float y1, float x2, float y2, float frac, boolean enabled,
                                 DoubleConsumer onFraction) {
        // The hit area is padded 4 units on each side and 6 above and below so a thin track is
        // easy to grab. A disabled slider still registers with a null action, so it swallows
        // clicks but never reports hover.
        boolean hover = button(x1 - 4, y1 - 6, x2 + 4, y2 + 6, enabled ? () -> {
            activeSlider = new ActiveSlider(x1, y1, x2, onFraction);
            onFraction.accept(clamp01((lastClickX - x1) / (x2 - x1)));
        } : null) && enabled;
        float h = y2 - y1;
        float mid = (y1 + y2) / 2;
        round(x1, y1, x2, y2, h / 2, Theme.TRACK);
        float knobX = x1 + (x2 - x1) * clamp01(frac);
        // The gradient fill is drawn only once it is wider than the track height, leaving room for
        // its two half-height end caps.
        if (knobX > x1 + h) {
            roundGradientH(x1, y1, knobX, y2, h / 2, Theme.ACCENT, Theme.ACCENT_DEEP);
        }
        float knob = Math.max(4, h * 1.4f);
        if (hover || activeSlider != null && activeSlider.x1() == x1 && activeSlider.y1() == y1) {
            softGlow(knobX, mid, knob * 3, Theme.alpha(Theme.ACCENT, 160));
        }
        disc(knobX, mid, knob, enabled ? Theme.TEXT : Theme.MUTED);
        return hover;
    }

    static boolean click(float x, float y) {
        lastClickX = x;
        // A hit with a null action still returns true, so a disabled control swallows the click
        // instead of passing it to whatever lies under it. lastClickX is stored before any action
        // runs because the slider's press action reads it.
        for (int i = lastHits.size() - 1; i >= 0; i--) { // top-most wins
            Hit h = lastHits.get(i);
            if (h.contains(x, y)) {
                if (h.action() != null) {
                    h.action().run();
                }
                return true; // swallowed
            }
        }
        return false;
    }

    static boolean scroll(float x, float y, double amount) {
        // The last registered region wins, as with clicks. Unlike clicks, scroll regions carry no
        // clip, so only the region's own rect is tested.
        for (int i = lastScrolls.size() - 1; i >= 0; i--) {
            Scroll s = lastScrolls.get(i);
            if (x >= s.x1() && x < s.x2() && y >= s.y1() && y < s.y2()) {
                s.action().accept(amount);
                return true;
            }
        }
        return false;
    }

    /** Flushes a pending tooltip through Minecraft's own tooltip renderer (vanilla look, next frame). */
    static void flushTooltip(GuiGraphicsExtractor graphics, Font fnt, int mx, int my) {
        // Only the last list declared this frame is flushed; begin resets it to null, so a frame
        // without a tooltip shows none.
        if (tooltipLines != null) {
            graphics.setComponentTooltipForNextFrame(fnt, tooltipLines, mx, my);
        }
    }

    public static float px() {
        return px;
    }

    /** Logical to physical pixels. */
    private static int p(float v) {
        // For example, px=2.5 and v=3 gives 7.5, which rounds to 8.
        return Math.round(v * px);
    }

    /** True when the cursor is in the rect and inside every active clip (hidden scroll content never hovers). */
    public static boolean hover(float x1, float y1, float x2, float y2) {
        if (mouseX < x1 || mouseX >= x2 || mouseY < y1 || mouseY >= y2) {
            return false;
        }
        for (float[] c : clips) {
            if (mouseX < c[0] || mouseX >= c[2] || mouseY < c[1] || mouseY >= c[3]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Registers a click handler WITHOUT drawing. The active clip is stored with it, so a click
     * outside the visible part of a clipped control never fires.
     *
     * @return whether the cursor is over it (for hover styling / pushing its tooltip)
     */
    public static boolean button(float x1, float y1, float x2, float y2, Runnable action) {
        // currentClip builds a new array, so later pushes and pops do not change the clip stored
        // with this hit.
        hits.add(new Hit(x1, y1, x2, y2, clips.isEmpty() ? null : currentClip(), action));
        return hover(x1, y1, x2, y2);
    }

    /** Word-wraps text to a logical width at the given scale; '|' starts a new paragraph after a blank line. */
    public static List<String> wrap(String text, float width, float scale) {
        List<String> lines = new ArrayList<>();
        // split takes a regex and '|' means alternation there, hence the quote. Trailing empty
        // paragraphs are dropped by split, and empty text yields an empty list.
        String[] paragraphs = text.split(Pattern.quote("|"));
        for (int i = 0; i < paragraphs.length; i++) {
            if (i > 0) {
                lines.add("");
            }
            StringBuilder line = new StringBuilder();
            for (String word : paragraphs[i].trim().split(" +")) {
                if (word.isEmpty()) {
                    continue;
                }
                String next = line.isEmpty() ? word : line + " " + word;
                // Only a non-empty line can be broken, so a single word wider than the limit stays
                // whole on its own line instead of producing an empty line.
                if (!line.isEmpty() && width(next, scale) > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(next);
                }
            }
            if (!line.isEmpty()) {
                lines.add(line.toString());
            }
        }
        return lines;
    }

    /**
     * Registers a scroll handler over a logical-coordinate region. Only events over the region
     * are consumed.
     */
    public static void scrollArea(float x1, float y1, float x2, float y2, DoubleConsumer action) {
        scrolls.add(new Scroll(x1, y1, x2, y2, action));
    }

    /**
     * Registers a right-click handler. Matched by {@link #rightClicked}.
     */
    public static void rightClick(float x1, float y1, float x2, float y2, Runnable action) {
        rightHits.add(new Hit(x1, y1, x2, y2, clips.isEmpty() ? null : currentClip(), action));
    }

    static boolean rightClicked(float x, float y) {
        // Unlike click, a hit whose action is null does not stop the search, so a lower
        // registration under it can still take the right-click.
        for (int i = lastRightHits.size() - 1; i >= 0; i--) {
            Hit h = lastRightHits.get(i);
            if (h.contains(x, y) && h.action() != null) {
                h.action().run();
                return true;
            }
        }
        return false;
    }

    /** Intersection of all active clips, as {x1, y1, x2, y2} (for click registration). */
    private static float[] currentClip() {
        // The ±1e9 sentinels stand for no limit. Nested clips that do not overlap give x1 > x2 or
        // y1 > y2, so no point passes the hit test.
        float[] acc = {-1e9f, -1e9f, 1e9f, 1e9f};
        for (float[] clip : clips) {
            acc[0] = Math.max(acc[0], clip[0]);
            acc[1] = Math.max(acc[1], clip[1]);
            acc[2] = Math.min(acc[2], clip[2]);
            acc[3] = Math.min(acc[3], clip[3]);
        }
        return acc;
    }

    /**
     * Scissors subsequent draws to the rect; clips nest. Pair with {@link #popClip}.
     */
    public static void pushClip(float x1, float y1, float x2, float y2) {
        clips.push(new float[] {x1, y1, x2, y2});
        g.enableScissor(p(x1), p(y1), p(x2), p(y2));
    }

    public static void popClip() {
        // Each push needs a matching pop; popping an empty deque throws NoSuchElementException.
        clips.pop();
        g.disableScissor();
    }

    /** Declares the tooltip for the current frame only; the last call in a frame wins. */
    public static void tooltip(List<Component> lines) {
        tooltipLines = lines;
    }

    // -- Precomputed masks ---------------------------------------------------------------------

    /** A cached dynamic texture holding a white alpha mask. */
    private record Mask(Identifier id, int w, int h) {}

    /**
     * LRU cache of parametric masks, keyed by shape and size. Masks are white on transparent, so
     * the colour is passed as the blit tint and one mask serves every colour. Past 160 entries the
     * eldest mask's texture is released.
     */
    private static final Map<String, Mask> MASKS = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Mask> eldest) {
            if (size() <= 160) {
                return false;
            }
            Minecraft.getInstance().getTextureManager().release(eldest.getValue().id());
            return true;
        }
    };

    private static Mask mask(String key, int w, int h, AlphaPainter alpha) {
        Mask cached = MASKS.get(key);
        if (cached != null) {
            return cached;
        }
        NativeImage image = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha from the painter is clamped to 0..255, so 300 becomes 255 and -5 becomes
                // 0. The RGB channels stay white so the blit tint alone sets the colour.
                image.setPixel(x, y, (Math.max(0, Math.min(255, alpha.alpha(x, y))) << 24) | 0xFFFFFF);
            }
        }
        // The counter never repeats, so a key that is evicted and later rebuilt gets a fresh id
        // rather than one whose texture was released.
        Identifier id = Lordarix.id("ui_mask/" + (maskCounter++));
        DynamicTexture texture = new DynamicTexture(() -> "Lordarix UI mask " + key, image);
        texture.upload();
        Minecraft.getInstance().getTextureManager().register(id, texture);
        Mask mask = new Mask(id, w, h);
        MASKS.put(key, mask);
        return mask;
    }

    /** Physical-pixel blit of a mask, tinted. Skipped for a transparent tint or empty geometry. */
    private static void blit(Mask m, int x, int y, float u, float v, int w, int h, int uw, int vh, int tint) {
        if (tint >>> 24 == 0 || w <= 0 || h <= 0 || uw <= 0 || vh <= 0) {
            return;
        }
        g.blit(RenderPipelines.GUI_TEXTURED, m.id(), x, y, u, v, w, h, uw, vh, m.w(), m.h(), tint);
    }

    /** Anti-aliased disc coverage, sampled at 4x4 sub-pixels. */
    private static Mask discMask(int radius) {
        return mask("disc" + radius, radius * 2, radius * 2, (x, y) -> {
            int hits = 0;
            for (int sy = 0; sy < 4; sy++) {
                double dy = y + (sy + 0.5) / 4 - radius;
                for (int sx = 0; sx < 4; sx++) {
                    double dx = x + (sx + 0.5) / 4 - radius;
                    if (dx * dx + dy * dy <= (double) radius * radius) {
                        hits++;
                    }
                }
            }
            // Sixteen sub-samples per pixel. For example, 8 inside gives 8*255/16 = 127.
            return hits * 255 / 16;
        });
    }

    /** Horizontal coverage/alpha ramp, rising (left 0 to right 255) or falling. */
    private static Mask rampMask(boolean rising) {
        // Integer division: x=0 gives 0, x=512 gives 127 and x=1023 gives 255.
        return mask(rising ? "ramp_up" : "ramp_down", RAMP, 1,
                (x, y) -> rising ? x * 255 / (RAMP - 1) : 255 - x * 255 / (RAMP - 1));
    }

    // -- Rotation ------------------------------------------------------------------------------

    /** Rotates subsequent draws about a logical-coordinate centre until {@link #popRotation}. */
    public static void pushRotation(float cx, float cy, float degrees) {
        g.pose().pushMatrix();
        // Rotation is done in physical pixels, matching the rounded positions used by the draws it
        // wraps.
        g.pose().translate(p(cx), p(cy));
        g.pose().rotate((float) Math.toRadians(degrees));
        g.pose().translate(-p(cx), -p(cy));
    }

    public static void popRotation() {
        g.pose().popMatrix();
    }

    // -- Shapes --------------------------------------------------------------------------------

    /** Solid rect in logical units. */
    public static void rect(float x1, float y1, float x2, float y2, int color) {
        if (color >>> 24 != 0) { // skip fully transparent
            g.fill(p(x1), p(y1), p(x2), p(y2), color);
        }
    }

    /**
     * Solid rounded rectangle.
     */
    public static void round(float x1, float y1, float x2, float y2, float r, int color) {
        roundGradient(x1, y1, x2, y2, r, color, color);
    }

    // -- Masked shape internals ----------------------------------------------------------------

    /** Vertical coverage/alpha ramp, rising (top 0 to bottom 255) or falling. */
    private static Mask rampMaskV(boolean rising) {
        return mask(rising ? "ramp_v_up" : "ramp_v_down", 1, RAMP,
                (x, y) -> rising ? y * 255 / (RAMP - 1) : 255 - y * 255 / (RAMP - 1));
    }

    /** A rect filled with the part of a vertical gradient between {@code v0} and {@code v1}.
     *  Colours sharing RGB become a fill plus one alpha ramp; otherwise the top colour (solid fill
     *  when opaque, falling ramp when not) is overlaid by a rising ramp of the bottom colour. */
    private static void verticalSlice(int x, int y, int w, int h, float v0, float v1, int top, int bottom) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (top == bottom) {
            g.fill(x, y, x + w, y + h, top);
            return;
        }
        // v0..v1 select the rows of the 1024-row ramp that belong to this slice. For example,
        // 0.25..0.75 gives v=256 and vh=512. vh is at least 1 so blit does not skip a very short
        // slice.
        float v = v0 * RAMP;
        int vh = Math.max(1, Math.round(RAMP * (v1 - v0)));
        // When the RGB matches, the common alpha becomes a flat fill and only the difference is
        // ramped. For example, top alpha 200 and bottom 50 gives a fill at 50 plus a falling ramp
        // tinted at alpha 150.
        if ((top & 0x00FFFFFF) == (bottom & 0x00FFFFFF)) {
            int a0 = top >>> 24;
            int a1 = bottom >>> 24;
            int common = Math.min(a0, a1);
            if (common > 0) {
                g.fill(x, y, x + w, y + h, Theme.alpha(top, common));
            }
            blit(rampMaskV(a1 > a0), x, y, 0, v, w, h, 1, vh, Theme.alpha(top, Math.abs(a0 - a1)));
            return;
        }
        // An opaque top colour can be a plain fill under the rising bottom ramp. A translucent one
        // must fade out through a falling ramp instead.
        if (top >>> 24 == 255) {
            g.fill(x, y, x + w, y + h, top);
        } else {
            blit(rampMaskV(false), x, y, 0, v, w, h, 1, vh, top);
        }
        blit(rampMaskV(true), x, y, 0, v, w, h, 1, vh, bottom);
    }

    /** One vertical slice of a horizontal gradient (see {@link #verticalSlice}). */
    private static void horizontalSlice(int x, int y, int w, int h, float u0, float u1, int left, int right) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (left == right) {
            g.fill(x, y, x + w, y + h, left);
            return;
        }
        float u = u0 * RAMP;
        int uw = Math.max(1, Math.round(RAMP * (u1 - u0)));
        if ((left & 0x00FFFFFF) == (right & 0x00FFFFFF)) {
            int a0 = left >>> 24;
            int a1 = right >>> 24;
            int common = Math.min(a0, a1);
            if (common > 0) {
                g.fill(x, y, x + w, y + h, Theme.alpha(left, common));
            }
            blit(rampMask(a1 > a0), x, y, u, 0, w, h, uw, 1, Theme.alpha(left, Math.abs(a0 - a1)));
            return;
        }
        if (left >>> 24 == 255) {
            g.fill(x, y, x + w, y + h, left);
        } else {
            blit(rampMask(false), x, y, u, 0, w, h, uw, 1, left);
        }
        blit(rampMask(true), x, y, u, 0, w, h, uw, 1, right);
    }

    public static void roundGradient(float x1, float y1, float x2, float y2, float r, int top, int bottom) {
        int ix1 = p(x1);
        int iy1 = p(y1);
        int ix2 = p(x2);
        int iy2 = p(y2);
        int w = ix2 - ix1;
        int h = iy2 - iy1;
        if (w <= 0 || h <= 0 || (top | bottom) >>> 24 == 0) {
            return;
        }
        // The radius is clamped to half the smaller side. For example, w=40 and h=10 caps any
        // radius at 5.
        int radius = Math.max(0, Math.min(Math.round(r * px), Math.min(w, h) / 2));
        if (radius == 0) {
            verticalSlice(ix1, iy1, w, h, 0f, 1f, top, bottom);
            return;
        }
        // Middle band at full height, side rails between the corners.
        verticalSlice(ix1 + radius, iy1, w - 2 * radius, h, 0f, 1f, top, bottom);
        if (h > 2 * radius) {
            // The side rails take only the part of the gradient between radius and h-radius, so
            // they match the middle band beside them. For example, h=20 and radius 5 gives
            // 0.25..0.75.
            float vSide0 = (float) radius / h;
            float vSide1 = (float) (h - radius) / h;
            verticalSlice(ix1, iy1 + radius, radius, h - 2 * radius, vSide0, vSide1, top, bottom);
            verticalSlice(ix2 - radius, iy1 + radius, radius, h - 2 * radius, vSide0, vSide1, top, bottom);
        }
        // Four antialiased corners, colour sampled halfway down each corner
        int cTop = Theme.lerp(top, bottom, (radius / 2f) / h);
        int cBottom = Theme.lerp(top, bottom, (h - radius / 2f) / h);
        Mask disc = discMask(radius);
        // The disc mask is 2*radius square. A u/v offset of 0 or radius picks the quadrant that
        // matches each corner.
        blit(disc, ix1, iy1, 0, 0, radius, radius, radius, radius, cTop);
        blit(disc, ix2 - radius, iy1, radius, 0, radius, radius, radius, radius, cTop);
        blit(disc, ix1, iy2 - radius, 0, radius, radius, radius, radius, radius, cBottom);
        blit(disc, ix2 - radius, iy2 - radius, radius, radius, radius, radius, radius, radius, cBottom);
    }

    /** {@link #roundGradient}, left to right instead of top to bottom. */
    public static void roundGradientH(float x1, float y1, float x2, float y2, float r, int left, int right) {
        if (left == right) {
            round(x1, y1, x2, y2, r, left);
            return;
        }
        int ix1 = p(x1);
        int iy1 = p(y1);
        int ix2 = p(x2);
        int iy2 = p(y2);
        int w = ix2 - ix1;
        int h = iy2 - iy1;
        if (w <= 0 || h <= 0 || (left | right) >>> 24 == 0) {
            return;
        }
        int radius = Math.max(0, Math.min(Math.round(r * px), Math.min(w, h) / 2));
        if (radius == 0) {
            horizontalSlice(ix1, iy1, w, h, 0f, 1f, left, right);
            return;
        }
        // The band's u range leaves out the corner columns, so the gradient lines up with the
        // whole width.
        horizontalSlice(ix1 + radius, iy1, w - 2 * radius, h, (float) radius / w, (float) (w - radius) / w,
                left, right);
        int cLeft = Theme.lerp(left, right, (radius / 2f) / w);
        int cRight = Theme.lerp(left, right, (w - radius / 2f) / w);
        // The side rails are flat fills in the corner colours; the horizontal gradient only spans
        // the middle band.
        if (h > 2 * radius) {
            g.fill(ix1, iy1 + radius, ix1 + radius, iy2 - radius, cLeft);
            g.fill(ix2 - radius, iy1 + radius, ix2, iy2 - radius, cRight);
        }
        Mask disc = discMask(radius);
        blit(disc, ix1, iy1, 0, 0, radius, radius, radius, radius, cLeft);
        blit(disc, ix1, iy2 - radius, 0, radius, radius, radius, radius, radius, cLeft);
        blit(disc, ix2 - radius, iy1, radius, 0, radius, radius, radius, radius, cRight);
        blit(disc, ix2 - radius, iy2 - radius, radius, radius, radius, radius, radius, radius, cRight);
    }

    public static void card(float x1, float y1, float x2, float y2, float r, int border, int fill) {
        round(x1, y1, x2, y2, r, border);
        // The border is one physical pixel, so px=2 gives b=0.5 logical. The inner radius shrinks
        // by the same amount to stay concentric with the outer one.
        float b = 1f / px; // 1 physical pixel of border
        round(x1 + b, y1 + b, x2 - b, y2 - b, Math.max(0, r - b), fill);
    }

    // -- Soft effects --------------------------------------------------------------------------

    /** Horizontal fade strip, left to right. Colours sharing RGB become a fill plus one alpha
     *  ramp; otherwise a rising ramp of the right colour is drawn over a fill of the left one. */
    public static void fadeH(float x1, float y1, float x2, float y2, int left, int right) {
        int ix1 = p(x1);
        int iy1 = p(y1);
        int ix2 = p(x2);
        int iy2 = p(y2);
        int w = ix2 - ix1;
        int h = iy2 - iy1;
        if (w <= 0 || h <= 0) {
            return;
        }
        if ((left & 0x00FFFFFF) == (right & 0x00FFFFFF)) {
            int a0 = left >>> 24;
            int a1 = right >>> 24;
            int common = Math.min(a0, a1);
            if (common > 0) {
                g.fill(ix1, iy1, ix2, iy2, Theme.alpha(left, common));
            }
            if (a0 != a1) {
                blit(rampMask(a1 > a0), ix1, iy1, 0, 0, w, h, RAMP, 1, Theme.alpha(left, Math.abs(a0 - a1)));
            }
            return;
        }
        g.fill(ix1, iy1, ix2, iy2, left);
        blit(rampMask(true), ix1, iy1, 0, 0, w, h, RAMP, 1, right);
    }

    /**
     * Soft outer glow ring around a rounded rect placed outside its edge.
     */
    public static void glow(float x1, float y1, float x2, float y2, float r, int color, float spread) {
        int ix1 = p(x1);
        int iy1 = p(y1);
        int ix2 = p(x2);
        int iy2 = p(y2);
        int radius = Math.max(0, Math.min(Math.round(r * px), Math.min(ix2 - ix1, iy2 - iy1) / 2));
        // Spread is at least one physical pixel, so glowAlpha never divides by zero. Masks are
        // keyed only by radius and spread; colour comes from the tint.
        int sp = Math.max(1, Math.round(spread * px));
        int s = radius + sp;
        String key = radius + "_" + sp;

        Mask corner = mask("glow_c" + key, 2 * s, 2 * s, (x, y) -> {
            double dx = x + 0.5 - s;
            double dy = y + 0.5 - s;
            return glowAlpha(Math.sqrt(dx * dx + dy * dy), radius, sp);
        });
        // Strip distances are measured from the line through the corner centres, so each strip
        // matches the corner mask where they meet.
        Mask top = mask("glow_t" + key, 1, s, (x, y) -> glowAlpha(s - (y + 0.5), radius, sp));
        Mask bottom = mask("glow_b" + key, 1, s, (x, y) -> glowAlpha(y + 0.5, radius, sp));
        Mask left = mask("glow_l" + key, s, 1, (x, y) -> glowAlpha(s - (x + 0.5), radius, sp));
        Mask right = mask("glow_r" + key, s, 1, (x, y) -> glowAlpha(x + 0.5, radius, sp));

        int gx1 = ix1 - sp;
        int gy1 = iy1 - sp;
        int gx2 = ix2 + sp;
        int gy2 = iy2 + sp;
        blit(corner, gx1, gy1, 0, 0, s, s, s, s, color);
        blit(corner, gx2 - s, gy1, s, 0, s, s, s, s, color);
        blit(corner, gx1, gy2 - s, 0, s, s, s, s, s, color);
        blit(corner, gx2 - s, gy2 - s, s, s, s, s, s, s, color);
        // The strip length works out to w - 2*radius, the straight part of the edge between the
        // corners.
        blit(top, gx1 + s, gy1, 0, 0, gx2 - gx1 - 2 * s, s, 1, s, color);
        blit(bottom, gx1 + s, gy2 - s, 0, 0, gx2 - gx1 - 2 * s, s, 1, s, color);
        blit(left, gx1, gy1 + s, 0, 0, s, gy2 - gy1 - 2 * s, s, 1, color);
        blit(right, gx2 - s, gy1 + s, 0, 0, s, gy2 - gy1 - 2 * s, s, 1, color);
    }

    /** Alpha of the glow at distance {@code dist}: 120 within {@code radius}, then a quadratic
     *  falloff to 0 across {@code spread}. */
    private static int glowAlpha(double dist, int radius, int spread) {
        // For example, radius 4, spread 6 and dist 7 gives f=0.5 and an alpha of 30.
        if (dist <= radius) {
            return 120;
        }
        double f = (dist - radius) / spread;
        return f >= 1 ? 0 : (int) (120 * (1 - f) * (1 - f));
    }

    /**
     * Cubic-faded radial glow.
     */
    public static void softGlow(float cx, float cy, float r, int color) {
        int radius = Math.max(1, Math.round(r * px));
        Mask mask = mask("soft" + radius, radius * 2, radius * 2, (x, y) -> {
            double dx = x + 0.5 - radius;
            double dy = y + 0.5 - radius;
            double f = Math.sqrt(dx * dx + dy * dy) / radius;
            if (f >= 1) {
                return 0;
            }
            double e = 1 - f;
            // For example, f=0.5 gives e=0.5 and round(255*0.125) = 32.
            return (int) Math.round(255 * e * e * e);
        });
        blit(mask, Math.round(cx * px) - radius, Math.round(cy * px) - radius, 0, 0, radius * 2, radius * 2,
                radius * 2, radius * 2, color);
    }

    // -- Shader-free geometry ------------------------------------------------------------------

    /** Filled anti-aliased disc. */
    public static void disc(float cx, float cy, float r, int color) {
        ring(cx, cy, 0, r, 0, 360, color, color);
    }

    /**
     * Filled ring sector, clockwise from {@code startDeg}, with interpolated colour.
     */
    public static void ring(float cx, float cy, float inner, float outer, float startDeg, float sweepDeg, int from,
                            int to) {
        if (sweepDeg <= 0 || outer <= 0) {
            return;
        }
        // Radii and angles snap to half units, so the same shape reuses its cached mask.
        double ir = Math.round(inner * px * 2) / 2.0;
        double od = Math.round(outer * px * 2) / 2.0;
        double start = Math.round(startDeg * 2) / 2.0;
        // A sweep above 360 is treated as a full ring.
        double sweep = Math.round(Math.min(360, sweepDeg) * 2) / 2.0;
        boolean closed = sweep >= 360;
        // The mask gets two pixels of margin. For example, od=10.5 gives size 24 and centre 12.
        int size = (int) Math.ceil(od) * 2 + 2; // even, so the centre sits on the pixel grid
        double centre = size / 2.0;
        // The key holds no colour, so one mask serves every tint of the same shape.
        String key = ir + "_" + od + "_" + start + "_" + sweep;
        int bx = Math.round(cx * px - (float) centre);
        int by = Math.round(cy * px - (float) centre);
        Mask arc = mask("ring" + key, size, size,
                (x, y) -> arcCoverage(x, y, centre, ir, od, start, sweep, false));
        blit(arc, bx, by, 0, 0, size, size, size, size, from);
        // The ramp mask, tinted with `to`, is laid over the `from` base with coverage rising
        // across the sweep. A closed ring skips it, so `to` has no effect there.
        if (from != to && !closed) {
            Mask ramp = mask("ring_ramp" + key, size, size,
                    (x, y) -> arcCoverage(x, y, centre, ir, od, start, sweep, true));
            blit(ramp, bx, by, 0, 0, size, size, size, size, to);
        }
    }

    /** 3x3 coverage of one pixel against the arc (radial band and, unless closed, the angular
     *  range), or with {@code ramp} the coverage weighted by angular progress across the sweep. */
    private static int arcCoverage(int x, int y, double centre, double ir, double od,
                                   double start, double sweep, boolean ramp) {
        boolean closed = sweep >= 360;
        double total = 0;
        for (int sy = 0; sy < 3; sy++) {
            double dy = y + (sy + 0.5) / 3 - centre;
            for (int sx = 0; sx < 3; sx++) {
                double dx = x + (sx + 0.5) / 3 - centre;
                double d2 = dx * dx + dy * dy;
                if (d2 < ir * ir || d2 > od * od) {
                    continue;
                }
                if (closed && !ramp) {
                    total += 1;
                    continue;
                }
                // atan2(dx, -dy): 0 deg at 12 o'clock, clockwise.
                double rel = wrap(Math.toDegrees(Math.atan2(dx, -dy)) - start);
                if (rel > sweep) {
                    continue;
                }
                total += ramp ? rel / sweep : 1;
            }
        }
        // Nine sub-samples per pixel. For example, 5 covered gives round(5*255/9) = 142.
        return (int) Math.round(total * 255 / 9.0);
    }

    /** {@code count} evenly spaced radial ticks starting at 12 o'clock; every {@code majorEvery}-th
     *  tick reaches {@code majorOuter} in {@code majorColor}, the rest {@code minorOuter}. */
    public static void ticks(float cx, float cy, float inner, float minorOuter,
                             float majorOuter, int count, int majorEvery, int minorColor, int majorColor) {
        double ir = Math.round(inner * px * 2) / 2.0;
        double mi = Math.round(minorOuter * px * 2) / 2.0;
        double mj = Math.round(majorOuter * px * 2) / 2.0;
        // The stroke half-width is never below half a physical pixel, so ticks stay visible at gui
        // scale 1.
        double half = Math.max(0.5, 0.45 * px);
        int size = (int) Math.ceil(mj) * 2 + 2;
        double centre = size / 2.0;
        double unit = 2 * Math.PI / count;
        String base = "ticks" + ir + "_" + mi + "_" + mj + "_" + count + "_" + majorEvery;
        int bx = Math.round(cx * px - (float) centre);
        int by = Math.round(cy * px - (float) centre);
        // Minor and major ticks use separate masks so each can take its own colour as the tint.
        for (boolean major : new boolean[] {false, true}) {
            Mask mask = mask(base + (major ? "M" : "m"), size, size, (x, y) -> {
                int hit = 0;
                for (int sy = 0; sy < 4; sy++) {
                    double dy = y + (sy + 0.5) / 4 - centre;
                    for (int sx = 0; sx < 4; sx++) {
                        double dx = x + (sx + 0.5) / 4 - centre;
                        double rad = Math.sqrt(dx * dx + dy * dy);
                        if (rad < ir || rad > (major ? mj : mi)) {
                            continue;
                        }
                        double theta = Math.atan2(dx, -dy);
                        // k is the nearest tick index. atan2 returns angles in (-pi, pi], so k can
                        // be negative; floorMod keeps the major test consistent there. For
                        // example, with count 12 and majorEvery 3, k=-3 gives 0 and the tick is
                        // major.
                        long k = Math.round(theta / unit);
                        boolean isMajor = Math.floorMod(k, majorEvery) == 0;
                        if (isMajor == major
                                && Math.abs(rad * Math.sin(theta - k * unit)) <= half) {
                            hit++;
                        }
                    }
                }
                return hit * 255 / 16;
            });
            blit(mask, bx, by, 0, 0, size, size, size, size, major ? majorColor : minorColor);
        }
    }

    private static double wrap(double deg) {
        // Java's % keeps the sign of the dividend, so -30 would stay -30; adding 360 maps it to
        // 330.
        deg %= 360;
        return deg < 0 ? deg + 360 : deg;
    }

    /** Fills a polygon (even-odd scanline) in logical units. */
    public static void polygon(float[] xs, float[] ys, int color) {
        int n = xs.length;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (float y : ys) {
            minY = Math.min(minY, y * px);
            maxY = Math.max(maxY, y * px);
        }
        float[] hits = new float[n];
        // Rows are physical pixels, each sampled at its centre (row + 0.5).
        for (int row = (int) Math.floor(minY); row < Math.ceil(maxY); row++) {
            float scan = row + 0.5f;
            int count = 0;
            for (int i = 0; i < n; i++) {
                float ax = xs[i] * px, ay = ys[i] * px;
                float bx = xs[(i + 1) % n] * px, by = ys[(i + 1) % n] * px;
                // The half-open test counts a vertex lying on the scanline once and never counts
                // horizontal edges. This keeps the crossing count even for the pairwise fill
                // below.
                if (ay <= scan && by > scan || by <= scan && ay > scan) {
                    hits[count++] = ax + (scan - ay) / (by - ay) * (bx - ax);
                }
            }
            Arrays.sort(hits, 0, count);
            for (int i = 0; i + 1 < count; i += 2) {
                g.fill(Math.round(hits[i]), row, Math.round(hits[i + 1]), row + 1, color);
            }
        }
    }

    // -- Text ----------------------------------------------------------------------------------

    /**
     * Integer text scale in physical pixels per font pixel.
     */
    private static int snap(float scale) {
        // For example, px=4 and scale 0.25 gives k=1, raised to 2; px=3 and scale 0.5 gives
        // k=round(1.5)=2; px=1 keeps k=1.
        int normal = Math.max(1, Math.round(px));
        int k = Math.max(1, Math.round(px * scale));
        // Below scale 1, never drop under min(2, gui scale).
        return scale < 1f ? Math.max(k, Math.min(2, normal)) : k;
    }

    /** Advance width in LOGICAL units for a string drawn at {@link #text}'s scale. */
    public static float width(String s, float scale) {
        // Font pixels times physical pixels per font pixel, divided by px. For example, 20 font
        // pixels with k=2 and px=3 gives about 13.33 logical units.
        return font.width(s) * snap(scale) / px;
    }

    public static float lineHeight(float scale) {
        return 8f * snap(scale) / px;
    }

    /** Draws text at a logical position, with the scale snapped to whole physical pixels. */
    public static void text(String s, float x, float y, int color, float scale) {
        int k = snap(scale);
        g.pose().pushMatrix();
        // The position is rounded to a physical pixel and the scale is a whole number, so glyphs
        // land on the pixel grid.
        g.pose().translate(p(x), p(y));
        g.pose().scale(k, k);
        g.text(font, s, 0, 0, color, false);
        g.pose().popMatrix();
    }

    public static void textCenter(String s, float cx, float y, int color, float scale) {
        text(s, cx - width(s, scale) / 2, y, color, scale);
    }

    public static void textRight(String s, float rx, float y, int color, float scale) {
        text(s, rx - width(s, scale), y, color, scale);
    }

    /** Truncates with ".." to fit {@code maxWidth} logical units at the given scale. */
    public static String trim(String s, float maxWidth, float scale) {
        if (width(s, scale) <= maxWidth) {
            return s;
        }
        // The budget is in font pixels, with room kept for the "..". For example, maxWidth 50, px
        // 2 and k 2 gives 50 minus the width of "..".
        int budget = (int) (maxWidth * px / snap(scale)) - font.width("..");
        return font.plainSubstrByWidth(s, Math.max(0, budget)) + "..";
    }

    /** A 16x16 item icon sized to {@code size} logical units. */
    public static void item(ItemStack stack, float x, float y, float size) {
        if (stack.isEmpty()) {
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(p(x), p(y));
        // Item icons are 16 font pixels square, so k maps 16 onto the rounded physical size.
        float k = Math.round(size * px) / 16f;
        g.pose().scale(k, k);
        g.item(stack, 0, 0);
        g.pose().popMatrix();
    }

    // -- Composites ----------------------------------------------------------------------------

    /**
     * Gradient call-to-action button; plays the click sound before running the action.
     */
    public static boolean primary(float x1, float y1, float x2, float y2, String label, boolean enabled,
                                  Runnable action) {
        // Disabled buttons register a null action, so their area still swallows clicks. The sound
        // plays before the action runs.
        boolean hover = button(x1, y1, x2, y2, enabled ? () -> {
            Sfx.click();
            action.run();
        } : null) && enabled;
        // Capping at half the height makes short buttons fully pill-shaped.
        float r = Math.min(7, (y2 - y1) / 2);
        // Vertically centred label, nudged down half a unit.
        float textY = (y1 + y2) / 2 - lineHeight(1) / 2 + 0.5f;
        if (!enabled) { // flat disabled look
            round(x1, y1, x2, y2, r, Theme.CARD);
            textCenter(label, (x1 + x2) / 2, textY, Theme.MUTED, 1f);
            return false;
        }
        if (hover) {
            glow(x1, y1, x2, y2, r, Theme.ACCENT, 6); // outer glow only
        }
        roundGradientH(x1, y1, x2, y2, r,
                hover ? Theme.lighten(Theme.ACCENT) : Theme.ACCENT,
                hover ? Theme.lighten(Theme.ACCENT_DEEP) : Theme.ACCENT_DEEP);
        textCenter(label, (x1 + x2) / 2, textY, Theme.ON_ACCENT, 1f);
        return hover;
    }

    /**
     * Coloured pill button; bg/fg are ARGB colours.
     */
    public static boolean pill(float x1, float y1, float x2, float y2, String label, int bg, int fg,
                               boolean enabled, Runnable action) {
        boolean hover = button(x1, y1, x2, y2, enabled ? () -> {
            Sfx.click();
            action.run();
        } : null) && enabled;
        int fill = !enabled ? Theme.CARD : hover ? Theme.lighten(bg) : bg;
        round(x1, y1, x2, y2, Math.min(7, (y2 - y1) / 2), fill);
        textCenter(label, (x1 + x2) / 2, (y1 + y2) / 2 - lineHeight(1) / 2 + 0.5f,
                enabled ? fg : Theme.MUTED, 1f);
        return hover;
    }

    /** Selectable chip: bordered card, accent border and text when selected, click sfx + hover. */
    public static boolean chip(float x1, float y1, float x2, float y2, String label, boolean selected,
                               boolean enabled, Runnable action) {
        boolean hover = button(x1, y1, x2, y2, enabled ? () -> {
            Sfx.click();
            action.run();
        } : null) && enabled;
        int border = selected ? Theme.ACCENT
                : hover ? Theme.alpha(Theme.TEXT, 80) : Theme.LINE;
        card(x1, y1, x2, y2, Math.min(6, (y2 - y1) / 2), border,
                selected ? 0xFF232A12 : Theme.CARD);
        textCenter(label, (x1 + x2) / 2, (y1 + y2) / 2 - lineHeight(1) / 2 + 0.5f,
                !enabled ? Theme.MUTED : selected ? Theme.ACCENT : Theme.TEXT, 1f);
        return hover;
    }

    /** A filled caret pointing up or down. */
    public static void triangle(float cx, float y, float halfWidth, float height, boolean down, int color) {
        if (down) {
            polygon(new float[] {cx - halfWidth, cx + halfWidth, cx},
                    new float[] {y, y, y + height}, color);
        } else {
            polygon(new float[] {cx, cx + halfWidth, cx - halfWidth},
                    new float[] {y, y + height, y + height}, color);
        }
    }

    // -- Easing --------------------------------------------------------------------------------

    public static float clamp01(float t) {
        return Math.max(0, Math.min(1, t));
    }

    /** Ease-out: fast start, gentle settle. */
    public static float easeOut(float t, float power) {
        // For example, t=0.5 and power 2 gives 0.75.
        return 1 - (float) Math.pow(1 - clamp01(t), power);
    }

    /** Slight overshoot then settle. */
    public static float easeOutBack(float t) {
        t = clamp01(t);
        float c1 = 1.70158f;
        float c3 = c1 + 1;
        // t=0 gives 0 and t=1 gives 1; in between the value passes above 1, for example about
        // 1.047 at t=0.8.
        return 1 + c3 * (float) Math.pow(t - 1, 3) + c1 * (float) Math.pow(t - 1, 2);
    }
}
