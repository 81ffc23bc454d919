package com.lordarix.client.gui;

/** Palette + helpers for the GUI. Colors are ARGB ints. */
public final class Theme {
    public static final int BG = 0xFF111113;          // menu backdrop
    public static final int BAR = 0xFF17171A;         // topbar
    public static final int PANEL = 0xFF1B1B1F;       // card base
    public static final int CARD = 0xFF222226;        // interactive card
    public static final int CARD_HOVER = 0xFF2B2B31;
    public static final int LINE = 0xFF2F2F35;        // 1px borders
    public static final int TEXT = 0xFFF2F2F5;
    public static final int DIM = 0xFF9B9BA4;
    public static final int MUTED = 0xFF63636C;
    public static final int ACCENT = 0xFFC6FF1A;      // selection accent
    public static final int ACCENT_DEEP = 0xFF00E0FF;
    public static final int ON_ACCENT = 0xFF0A0A0B;
    public static final int GREEN = 0xFF3DDC84;
    public static final int GREEN_DEEP = 0xFF1C9D57;
    public static final int RED = 0xFFFF4D5E;
    public static final int TRACK = 0xFF2A2A30;

    /** Small text scale. */
    public static final float SMALL = 0.67f;

    /**
     * Tier colors run from lowest to highest. tier() clamps any index outside this range to the
     * nearest end.
     */
    private static final int[] TIERS = {
        0xFFB0C3D9, 0xFF4B69FF, 0xFF8847FF, 0xFFD32CE6, 0xFFFFB31A,
    };

    private Theme() {}

    /** Drop rarity tier accent, clamped to the known tiers. */
    public static int tier(int value) {
        return TIERS[Math.max(0, Math.min(TIERS.length - 1, value))];
    }

    /** Replaces the alpha channel of a color. */
    public static int alpha(int rgb, int alpha) {
        // Alpha is clamped to 0..255. alpha(TEXT, 80) gives 0x50F2F2F5.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    /** Linear ARGB blend: {@code t} 0 = first color, 1 = second. */
    public static int lerp(int from, int to, float t) {
        if (from == to) return from;
        t = Math.max(0f, Math.min(1f, t));
        // >>> stops the alpha's sign bit from spreading. The other channels are masked to one
        // byte.
        int a = channel(from >>> 24, to >>> 24, t);
        int r = channel(from >> 16 & 0xFF, to >> 16 & 0xFF, t);
        int g = channel(from >> 8 & 0xFF, to >> 8 & 0xFF, t);
        int b = channel(from & 0xFF, to & 0xFF, t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int channel(int from, int to, float t) {
        // Rounds to the nearest step, and the mask keeps the result to one byte.
        return Math.round(from + (to - from) * t) & 0xFF;
    }

    /** {@code color} blended 12% toward white, alpha untouched. */
    public static int lighten(int color) {
        // lerp also blends alpha toward FF, so the original alpha is put back. For a channel of
        // 0x11: 17 + 238*0.12 = 45.56, which rounds to 0x2E.
        return lerp(color, 0xFFFFFFFF, 0.12f) & 0xFFFFFF | (color & 0xFF000000);
    }
}
