package io.drarivan.query.where;

import io.drarivan.database.safety.SqlText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The scanning the SQL helpers share: literals and comments told apart from the
 * statement around them, without parsing it.
 *
 * <p>Quoted text is {@code 'string'}, {@code "name"}, {@code [name]} or
 * {@code `name`}; inside it a doubled closing character stands for itself.
 */
public final class SqlScan {

    /**
     * One word at bracket depth 0: {@code text} upper-cased, {@code [start, end)} its
     * place in the scanned text.
     */
    public record Word(String text, int start, int end) {
    }

    private SqlScan() {
    }

    /**
     * The text with the same length and line breaks, but the inside of string
     * literals and the whole of comments turned into spaces, so brackets, commas and
     * keywords there are gone. A literal keeps its quotes, so {@code 'a'} stays
     * three characters that are not blank. Quoted names ({@code "x"}, {@code [x]},
     * {@code `x`}) are left readable, since they are names.
     */
    public static String blankOutText(String sql) {
        if (sql == null) {
            return "";
        }
        char[] out = sql.toCharArray();
        int index = 0;
        while (index < sql.length()) {
            char c = sql.charAt(index);
            if (c == '\'') {
                int end = endOfQuoted(sql, index);
                // An unterminated literal runs to the end of the text.
                int stop = end < 0 ? sql.length() : end - 1;
                blank(out, index + 1, stop);
                index = end < 0 ? sql.length() : end;
            } else if (c == '"' || c == '[' || c == '`') {
                int end = endOfQuoted(sql, index);
                index = end < 0 ? sql.length() : end;
            } else if (sql.startsWith("--", index)) {
                int eol = sql.indexOf('\n', index);
                int stop = eol < 0 ? sql.length() : eol;
                blank(out, index, stop);
                index = stop;
            } else if (sql.startsWith("/*", index)) {
                int close = sql.indexOf("*/", index + 2);
                int stop = close < 0 ? sql.length() : close + 2;
                blank(out, index, stop);
                index = stop;
            } else {
                index++;
            }
        }
        return new String(out);
    }

    /**
     * The index just past the quoted text starting at {@code start}.
     *
     * @param text  the text
     * @param start the index of the opening {@code '}, {@code "}, {@code [} or {@code `}
     * @return the index after the closing character, or {@code -1} when the quote is not closed
     */
    public static int endOfQuoted(String text, int start) {
        return SqlText.endOfQuoted(text, start);
    }

    /**
     * The words outside any bracket, upper-cased, in order. A word is a run of letters,
     * digits and {@code _}; quoted names and literals are stepped over, so give this
     * text already passed through {@link #blankOutText}.
     */
    public static List<Word> topLevelWords(String text) {
        List<Word> words = new ArrayList<>();
        if (text == null) {
            return words;
        }
        int depth = 0;
        int index = 0;
        while (index < text.length()) {
            char c = text.charAt(index);
            if (c == '\'' || c == '"' || c == '[' || c == '`') {
                // A quoted name such as "FROM" is a name, never a keyword.
                int end = endOfQuoted(text, index);
                index = end < 0 ? text.length() : end;
            } else if (c == '(') {
                depth++;
                index++;
            } else if (c == ')') {
                // An unbalanced close does not take the depth below 0.
                depth = Math.max(0, depth - 1);
                index++;
            } else if (isWordPart(c)) {
                int start = index;
                while (index < text.length() && isWordPart(text.charAt(index))) {
                    index++;
                }
                if (depth == 0) {
                    words.add(new Word(text.substring(start, index).toUpperCase(Locale.ROOT), start, index));
                }
            } else {
                index++;
            }
        }
        return words;
    }

    private static boolean isWordPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Spaces over {@code [from, to)}, line breaks kept. */
    private static void blank(char[] text, int from, int to) {
        for (int i = from; i < to; i++) {
            if (text[i] != '\n' && text[i] != '\r') {
                text[i] = ' ';
            }
        }
    }
}
