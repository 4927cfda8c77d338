package io.drarivan.utils;

import java.util.Locale;

/** Null-safe text helpers. */
public final class Strings {

    private Strings() {
    }

    /** Whether {@code text} is null, empty or only whitespace. */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /** Whether {@code text} contains {@code part}, ignoring case; false when either is null. */
    public static boolean containsIgnoreCase(String text, String part) {
        return text != null && part != null
                && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** {@code text}, or {@code fallback} when it is blank. */
    public static String defaultIfBlank(String text, String fallback) {
        return isBlank(text) ? fallback : text;
    }

    /** {@code text} cut to at most {@code max} characters, ending with "…" when cut. */
    public static String abbreviate(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return max <= 1 ? text.substring(0, Math.max(0, max)) : text.substring(0, max - 1) + "…";
    }
}
