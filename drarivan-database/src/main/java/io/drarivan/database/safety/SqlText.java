package io.drarivan.database.safety;

import io.drarivan.database.exec.StatementKind;

/// Small readings of SQL text shared by the statement parsers of this package.
///
/// Quoted text is `'string'`, `"name"`, `[name]` or `` `name` ``; inside it, a doubled closing
/// character stands for itself.
public final class SqlText {

    private SqlText() {
    }

    /// The text with its `--` and `/* */` comments taken out and quoted text left as it is.
    ///
    /// A block comment becomes one space, so `DELETE/**/FROM t` stays two words; a line comment
    /// goes up to its line break, which stays.
    static String withoutComments(String sql) {
        if (sql == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(sql.length());
        int index = 0;
        while (index < sql.length()) {
            char character = sql.charAt(index);
            if (isQuote(character)) {
                int end = endOfQuoted(sql, index);
                // unterminated quoted text runs to the end and is kept whole
                end = end < 0 ? sql.length() : end;
                out.append(sql, index, end);
                index = end;
            } else if (sql.startsWith("--", index)) {
                int eol = sql.indexOf('\n', index);
                index = eol < 0 ? sql.length() : eol;
            } else if (sql.startsWith("/*", index)) {
                int end = sql.indexOf("*/", index + 2);
                index = end < 0 ? sql.length() : end + 2;
                out.append(' ');
            } else {
                out.append(character);
                index++;
            }
        }
        return out.toString();
    }

    /// The first keyword, uppercased; see [StatementKind#leadingKeyword(String)].
    static String leadingKeyword(String sql) {
        return StatementKind.leadingKeyword(sql);
    }

    /// A name as written, with its quotes and the spaces around its dots taken away: `dbo . [Orders]` gives
    /// `dbo.Orders`.
    static String unquote(String name) {
        if (name == null) {
            return "";
        }
        String text = name.strip();
        StringBuilder out = new StringBuilder(text.length());
        int index = 0;
        while (index < text.length()) {
            char character = text.charAt(index);
            if (isQuote(character) && character != '\'') {
                int end = endOfQuoted(text, index);
                if (end < 0) {
                    // an unterminated quote is kept as written
                    out.append(text, index, text.length());
                    break;
                }
                char close = closing(character);
                out.append(text.substring(index + 1, end - 1)
                        .replace(String.valueOf(close) + close, String.valueOf(close)));
                index = end;
            } else {
                // outside quotes only the spaces around dots can be white space
                if (!Character.isWhitespace(character)) {
                    out.append(character);
                }
                index++;
            }
        }
        return out.toString();
    }

    /// The index just past the end of the quoted text starting at `start`.
    ///
    /// @param text  the text
    /// @param start the index of the opening `'`, `"`, `[` or `` ` ``
    /// @return the index after the closing character, or `-1` when the quote is not closed
    public static int endOfQuoted(String text, int start) {
        char close = closing(text.charAt(start));
        int index = start + 1;
        while (index < text.length()) {
            if (text.charAt(index) == close) {
                // a doubled closing character is one character of the quoted text
                if (index + 1 < text.length() && text.charAt(index + 1) == close) {
                    index += 2;
                    continue;
                }
                return index + 1;
            }
            index++;
        }
        return -1;
    }

    private static boolean isQuote(char character) {
        return character == '\'' || character == '"' || character == '[' || character == '`';
    }

    private static char closing(char opening) {
        return opening == '[' ? ']' : opening;
    }
}
