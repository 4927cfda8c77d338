package io.drarivan.database.compare;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Decides which tables a structure comparison is about, from a pattern list.
 * <p>
 * A pattern is either a literal name or a wildcard: {@code *} or {@code %} stand for any run of
 * characters, {@code ?} or {@code _} for one. Matching ignores case. Several patterns may be given,
 * separated by commas, and are OR-ed together:
 * <pre>
 *   schema.ORDERS                             an exact name
 *   schema.ORDER*                             a wildcard
 *   *Order*, !ARCHIVE_*                       include some, leave others out
 * </pre>
 * An empty pattern list selects everything.
 */
public final class TableSelection {

    /** A leading {@code !} turns a pattern into an exclusion: {@code *,!*_HISTORY} keeps everything
     *  but the history tables. */
    private static final char EXCLUDE = '!';

    private TableSelection() {
    }

    /**
     * The members of {@code available} that the patterns select.
     *
     * @param available the members to pick from, in the order to keep
     * @param spec      the comma-separated patterns; blank means all
     * @return the selected members, in the order given
     */
    public static List<String> matching(List<String> available, String spec) {
        if (available == null) return List.of();
        List<String> includes = new ArrayList<>();
        List<String> excludes = new ArrayList<>();
        for (String pattern : split(spec)) {
            // split drops empty parts, so every pattern has at least one character here.
            if (pattern.charAt(0) == EXCLUDE) {
                String negated = pattern.substring(1).strip();
                // A bare "!" excludes nothing and is dropped.
                if (!negated.isEmpty()) excludes.add(negated);
            } else {
                includes.add(pattern);
            }
        }
        // Only a spec with no usable patterns returns everything, as a copy.
        if (includes.isEmpty() && excludes.isEmpty()) return List.copyOf(available);
        // Include by default when only exclusions were given – the list is then the rest.
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        for (String name : available) {
            // With no inclusions, every name starts out included and only the exclusions remove
            // any.
            boolean included = includes.isEmpty()
                    || includes.stream().anyMatch(pattern -> matches(name, pattern));
            boolean excluded = excludes.stream().anyMatch(pattern -> matches(name, pattern));
            // An exclusion wins over an inclusion that matches the same name.
            if (included && !excluded) selected.add(name);
        }
        // The set drops repeated names in available and keeps the first occurrence in its original
        // order.
        return new ArrayList<>(selected);
    }

    /**
     * Patterns that match nothing.
     *
     * @param available the members to match against
     * @param spec      the comma-separated patterns
     * @return the patterns that matched nothing
     */
    public static List<String> unmatched(List<String> available, String spec) {
        List<String> dead = new ArrayList<>();
        for (String pattern : split(spec)) {
            // The pattern is reported as written, with its "!" still in front.
            String wanted = pattern.charAt(0) == EXCLUDE ? pattern.substring(1).strip() : pattern;
            if (wanted.isEmpty()) continue;
            if (available.stream().noneMatch(name -> matches(name, wanted))) dead.add(pattern);
        }
        return dead;
    }

    /**
     * Matches one name against one pattern, case-insensitively. A pattern with no {@code *} or
     * {@code %} is an exact comparison, so a plain name never matches a longer table that merely
     * contains it.
     */
    static boolean matches(String name, String pattern) {
        String candidate = name.toLowerCase(Locale.ROOT);
        String wanted = pattern.toLowerCase(Locale.ROOT);
        // Without * or %, the match is literal, so a pattern such as A_B matches only the name
        // A_B, and ? and _ act as wildcards only alongside * or %.
        if (wanted.indexOf('*') < 0 && wanted.indexOf('%') < 0) {
            return candidate.equals(wanted);
        }
        // String.matches must match the whole name, so ORDER* does not match XORDERS.
        return candidate.matches(regexOf(wanted));
    }

    /**
     * Translates a wildcard pattern to a regular expression, quoting every literal character so a
     * name full of dots cannot be read as expression syntax.
     */
    private static String regexOf(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char character : pattern.toCharArray()) {
            switch (character) {
                case '*', '%' -> regex.append(".*");
                case '?', '_' -> regex.append('.');
                default -> regex.append(Pattern.quote(String.valueOf(character)));
            }
        }
        return regex.toString();
    }

    private static List<String> split(String spec) {
        List<String> patterns = new ArrayList<>();
        if (spec == null) return patterns;
        // A comma always separates patterns and can never be part of a name.
        for (String part : spec.split(",")) {
            String trimmed = part.strip();
            if (!trimmed.isEmpty()) patterns.add(trimmed);
        }
        return patterns;
    }
}
