package io.drarivan.query.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Find, step and replace over a plain string: plain text in, offsets and a count
 * out.
 *
 * <p>Deliberately plain: no regular expressions, no SQL awareness.
 */
public final class TextSearch {

    /** One occurrence: {@code [start, end)} in the text that was searched. */
    public record Match(int start, int end) {

        public int length() {
            return end - start;
        }
    }

    /**
     * How to match.
     *
     * @param caseSensitive match letter case exactly
     * @param wholeWord only at word boundaries
     */
    public record Options(boolean caseSensitive, boolean wholeWord) {

        public static Options plain() {
            return new Options(false, false);
        }
    }

    private TextSearch() {
    }

    /**
     * Turn the two-character sequences people actually type into the characters
     * they mean, so {@code "\n"} finds a real line break and {@code "a\tb"} finds
     * a tab between letters.
     *
     * <p>Handles {@code \n}, {@code \r}, {@code \t}, {@code \0} and a doubled
     * backslash, and turns a backslash followed by {@code u} and four hex digits
     * into that character. Any other backslash pair is left as typed rather than
     * guessing at what was meant.
     */
    public static String unescape(String text) {
        // A null text is treated as empty; text with no backslash needs no rewriting and is
        // returned as it is.
        if (text == null || text.indexOf('\\') < 0) {
            return text == null ? "" : text;
        }

        StringBuilder out = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash in the last position has nothing to pair with, so it is kept as typed.
            if (c != '\\' || i + 1 >= text.length()) {
                out.append(c);
                continue;
            }

            char next = text.charAt(i + 1);
            switch (next) {
                case 'n' -> {
                    out.append('\n');
                    i++;
                }
                case 'r' -> {
                    out.append('\r');
                    i++;
                }
                case 't' -> {
                    out.append('\t');
                    i++;
                }
                case '0' -> {
                    out.append('\0');
                    i++;
                }
                case '\\' -> {
                    out.append('\\');
                    i++;
                }
                // appendUnicode returns the index of the last character it used, and the loop's
                // own increment then steps past it.
                case 'u' -> i = appendUnicode(text, i, out);
                default -> {
                    // An unknown pair such as \q keeps both characters, and the second is not read
                    // again as the start of an escape.
                    out.append(c).append(next);
                    i++;
                }
            }
        }

        return out.toString();
    }

    /** Appends the escaped character and returns the index of the last character consumed. */
    private static int appendUnicode(String text, int slash, StringBuilder out) {
        if (slash + 6 <= text.length()) {
            String hex = text.substring(slash + 2, slash + 6);
            if (hex.matches("[0-9a-fA-F]{4}")) {
                out.append((char) Integer.parseInt(hex, 16));
                return slash + 5;
            }
        }

        // When it is too short or not hex, the backslash and u stay as typed, and scanning resumes
        // right after the u.
        out.append("\\u");
        return slash + 1;
    }

    /** Whether {@code text} contains {@code needle}, taken as typed. */
    public static boolean containsLiteral(String text, String needle, Options options) {
        // Unlike findAll, the needle is not unescaped here.
        if (text == null || text.isEmpty() || needle == null || needle.isEmpty()) {
            return false;
        }

        String haystack = options.caseSensitive() ? text : text.toLowerCase(Locale.ROOT);
        String wanted = options.caseSensitive() ? needle : needle.toLowerCase(Locale.ROOT);

        int from = 0;
        while (true) {
            int at = haystack.indexOf(wanted, from);
            if (at < 0) {
                return false;
            }
            if (!options.wholeWord() || isWholeWord(text, at, at + wanted.length())) {
                return true;
            }
            // Step one character rather than the needle's length, so a match that starts inside a
            // rejected one is still tried.
            from = at + 1;
        }
    }

    /** Every occurrence, in the order they appear. */
    public static List<Match> findAll(String text, String query, Options options) {
        List<Match> out = new ArrayList<>();

        // A null query unescapes to empty and so finds nothing.
        String needle = unescape(query);

        if (text == null || text.isEmpty() || needle.isEmpty()) {
            return out;
        }

        String haystack = options.caseSensitive() ? text : text.toLowerCase(Locale.ROOT);
        String wanted = options.caseSensitive() ? needle : needle.toLowerCase(Locale.ROOT);

        int from = 0;
        while (from <= haystack.length() - wanted.length()) {
            int at = haystack.indexOf(wanted, from);
            if (at < 0) {
                break;
            }

            if (!options.wholeWord() || isWholeWord(text, at, at + wanted.length())) {
                out.add(new Match(at, at + wanted.length()));
            }

            // Matches never overlap: "aa" in "aaaa" is found at 0 and 2, not at 1.
            from = at + Math.max(1, wanted.length());
        }

        return out;
    }

    /**
     * The first occurrence at or after {@code from}, wrapping to the first one when
     * there is none ahead.
     */
    public static Optional<Match> next(String text, String query, int from, Options options) {
        // A match starting exactly at from counts, so stepping on from the current match means
        // passing its end or its start plus one.
        List<Match> all = findAll(text, query, options);

        return all.stream()
                .filter(m -> m.start() >= from)
                .findFirst()
                .or(() -> all.isEmpty()
                        ? Optional.empty()
                        : Optional.of(all.get(0)));
    }

    /** The last occurrence ending at or before {@code before}, wrapping to the last one. */
    public static Optional<Match> previous(String text, String query, int before, Options options) {
        List<Match> all = findAll(text, query, options);

        // Keeps the last of the matches that end by before.
        Optional<Match> prior = all.stream()
                .filter(m -> m.end() <= before)
                .reduce((a, b) -> b);

        return prior.or(() -> all.isEmpty()
                ? Optional.empty()
                : Optional.of(all.get(all.size() - 1)));
    }

    /**
     * Replace every occurrence.
     *
     * @return the new text and how many were replaced
     */
    public static Replacement replaceAll(String text, String query, String replacement, Options options) {
        List<Match> all = findAll(text, query, options);

        if (all.isEmpty()) {
            return new Replacement(text == null ? "" : text, 0);
        }

        // The replacement is unescaped like the query, so \n in it writes a line break.
        String with = unescape(replacement);
        StringBuilder out = new StringBuilder(text.length());
        int cursor = 0;

        // findAll gives ordered, non-overlapping matches, so copying the text between them in one
        // pass is enough.
        for (Match m : all) {
            out.append(text, cursor, m.start()).append(with);
            cursor = m.end();
        }

        out.append(text, cursor, text.length());

        return new Replacement(out.toString(), all.size());
    }

    /** The outcome of {@link #replaceAll}. */
    public record Replacement(String text, int count) {
    }

    private static boolean isWholeWord(String text, int start, int end) {
        boolean leftOk = start <= 0 || !isWordChar(text.charAt(start - 1));
        boolean rightOk = end >= text.length() || !isWordChar(text.charAt(end));
        return leftOk && rightOk;
    }

    private static boolean isWordChar(char c) {
        // Underscore counts as part of a word, so id is not a whole word inside user_id.
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
