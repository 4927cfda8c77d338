package io.drarivan.query.variable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A few {@code name = value} lines, so the query is written once and each name in it
 * is replaced by whichever value is given.
 *
 * <p>The value is inserted as plain text, so it is on the person typing it to write a
 * sensible literal.
 */
public final class QueryVariables {

    private QueryVariables() {
    }

    /**
     * Reads the declarations. A line counts once it has an equals sign with a name in
     * front of it; blank lines and {@code --} comments are skipped, as is anything
     * else. Names are kept case-sensitive.
     */
    public static Map<String, String> parse(String block) {
        Map<String, String> values = new LinkedHashMap<>();

        if (block == null || block.isBlank()) {
            return values;
        }

        // Split on \n only; strip then drops the \r left over from CRLF line endings.
        for (String read : block.split("\n")) {
            String line = read.strip();

            if (line.isEmpty() || line.startsWith("--")) {
                continue;
            }

            int equals = line.indexOf('=');

            // -1 means there is no equals sign and 0 means nothing stands in front of it; both
            // kinds of line are skipped.
            if (equals <= 0) {
                continue;
            }

            String name = line.substring(0, equals).strip();

            if (!name.isEmpty()) {
                // A repeated name takes the later value but keeps its first position; x = gives an
                // empty value.
                values.put(name, line.substring(equals + 1).strip());
            }
        }

        return values;
    }

    /**
     * The lines that are neither blank, a {@code --} comment, nor a declaration, each
     * reported with its 1-based line number.
     */
    public static List<String> problems(String block) {
        List<String> out = new ArrayList<>();

        if (block == null) {
            return out;
        }

        // Every split line is counted, blank and comment lines too, so the numbers follow the
        // block's own lines.
        int row = 0;

        for (String read : block.split("\n")) {
            row++;
            String line = read.strip();

            if (line.isEmpty() || line.startsWith("--")) {
                continue;
            }

            int equals = line.indexOf('=');

            if (equals <= 0 || line.substring(0, equals).isBlank()) {
                out.add("Line " + row + " is not a declaration: " + line);
            }
        }

        return out;
    }

    /**
     * Swaps each name for its value. Longest names first, so a variable called
     * {@code host} cannot eat the front of one called {@code hostname}.
     */
    public static String apply(String query, Map<String, String> variables) {
        if (query == null || query.isEmpty() || variables.isEmpty()) {
            return query == null ? "" : query;
        }

        List<String> names = new ArrayList<>(variables.keySet());
        // Longest first: at hostname, hostname is tried before host.
        names.sort(Comparator.<String>comparingInt(String::length).reversed());

        StringBuilder out = new StringBuilder(query.length());
        int i = 0;

        // Values are copied in and never rescanned, so a value that contains another name stays as
        // written.
        while (i < query.length()) {
            String hit = null;

            for (String name : names) {
                // Names match anywhere in the text, not only at word boundaries, and inside quoted
                // literals too.
                if (!name.isEmpty() && query.startsWith(name, i)) {
                    hit = name;
                    break;
                }
            }

            if (hit == null) {
                out.append(query.charAt(i));
                i++;
            } else {
                out.append(variables.get(hit));
                i += hit.length();
            }
        }

        return out.toString();
    }

    /** True when the query uses any of the variables. */
    public static boolean usesAny(String query, Map<String, String> variables) {
        return query != null && variables.keySet().stream().anyMatch(query::contains);
    }
}
