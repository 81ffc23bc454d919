package com.lordarix.client.gui;

import com.lordarix.Money;

import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;

/** Translation + formatting helpers shared by the screen. */
public final class T {
    private T() {}

    public static String tr(String key, Object... args) {
        // Every key gets the "lordarix." prefix, and args fill the translation's format
        // placeholders.
        return I18n.get("lordarix." + key, args);
    }

    public static String notice(String key, String name) {
        return I18n.get("notice.lordarix." + key, name);
    }

    /** Display name of a case — translatable via {@code case_name.<id>}, falling back to the id. */
    public static String caseName(String id) {
        String key = "lordarix.case_name." + id;
        // Checked first so an untranslated case shows its id rather than the raw key.
        return Language.getInstance().has(key) ? I18n.get(key) : id;
    }

    /** A probability as a percentage, with more decimals for small values. */
    public static String percent(double fraction) {
        double value = fraction * 100.0;
        // Examples: 0.0005 gives "0.050%", 0.05 gives "5.00%" and 0.25 gives "25.0%". Locale.ROOT
        // keeps '.' as the decimal point.
        return String.format(Locale.ROOT, value < 0.1 ? "%.3f%%" : value < 10 ? "%.2f%%" : "%.1f%%", value);
    }

    /** Signed profit, plus its percentage of {@code base} when base is positive. */
    public static String profit(long gain, long base) {
        String text = (gain >= 0 ? "+" : "") + Money.format(gain);
        // With gain -30 and base 120, the suffix reads " (-25%)".
        return base > 0 ? text + String.format(Locale.ROOT, " (%+.0f%%)", gain * 100.0 / base) : text;
    }

    /** Multiplier with fewer decimals as it grows. */
    public static String multiplier(double value) {
        // 250 gives "x250", 12.34 gives "x12.3" and 1.5 gives "x1.50".
        return String.format(Locale.ROOT,
                value >= 100 ? "x%.0f" : value >= 10 ? "x%.1f" : "x%.2f", value);
    }
}
