package io.drarivan.query.text;

import io.drarivan.query.where.SqlScan;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of values turned into a list for {@code IN (…)}, and back.
 *
 * <p>Lines become {@code 'a', 'b', 'c'}: a value already in quotes is left as it is, a quote
 * inside a value is doubled, and blank lines are dropped. A list on one line becomes a value per
 * line again, unquoted.
 */
public final class ValueList {

    private ValueList() {
    }

    /** Whether {@link #toggle} joins {@code text} into a list: it holds more than one line. */
    public static boolean becomesList(String text) {
        String body = text == null ? "" : text.strip();
        return body.indexOf('\n') >= 0 || body.indexOf('\r') >= 0;
    }

    /**
     * Several lines joined into one list, or one list split into lines. Text with nothing to join
     * or no comma to split at comes back unchanged.
     */
    public static String toggle(String text) {
        if (text == null || text.isBlank()) {
            return text;
        }
        // A selection ending in a line break keeps it, so the next line stays where it was.
        String ending = text.endsWith("\n") ? (text.endsWith("\r\n") ? "\r\n" : "\n") : "";
        return becomesList(text) ? join(text) + ending : split(text, ending);
    }

    private static String join(String text) {
        List<String> values = new ArrayList<>();
        for (String line : text.split("\\R")) {
            String value = line.strip();
            if (value.isEmpty()) {
                continue;
            }
            values.add(isQuoted(value) ? value : "'" + value.replace("'", "''") + "'");
        }
        return String.join(", ", values);
    }

    private static String split(String text, String ending) {
        String line = text.strip();
        List<String> values = new ArrayList<>();
        int from = 0;
        int index = 0;
        while (index <= line.length()) {
            if (index == line.length() || line.charAt(index) == ',') {
                values.add(unquoted(line.substring(from, index).strip()));
                from = index + 1;
                index++;
            } else if (line.charAt(index) == '\'') {
                // A comma inside a quoted value does not split it.
                int end = SqlScan.endOfQuoted(line, index);
                index = end < 0 ? line.length() : end;
            } else {
                index++;
            }
        }
        if (values.size() < 2) {
            return text;
        }
        String newline = ending.isEmpty() ? "\n" : ending;
        return String.join(newline, values.stream().filter(value -> !value.isEmpty()).toList()) + ending;
    }

    private static boolean isQuoted(String value) {
        return value.length() >= 2 && value.charAt(0) == '\'' && SqlScan.endOfQuoted(value, 0) == value.length();
    }

    private static String unquoted(String value) {
        return isQuoted(value) ? value.substring(1, value.length() - 1).replace("''", "'") : value;
    }
}
