package io.drarivan.query;

import io.drarivan.database.dml.SqlTerminator;
import io.drarivan.query.where.SqlScan;

/**
 * Ends a statement the way a script divided by a given {@link StatementDelimiter} expects, so
 * generated statements can be run as that script.
 */
public final class StatementTerminator {

    private StatementTerminator() {
    }

    /**
     * The statement ended for {@code delimiter}, always finishing with a line break: one {@code ;},
     * a {@code GO} line, a {@code /} line with no {@code ;} before it, or for one statement per
     * line the statement folded onto one line. The statement may already end in {@code ;}.
     */
    public static String apply(String statement, StatementDelimiter delimiter) {
        if (statement == null || statement.isBlank()) {
            return "";
        }
        String sql = statement.strip();
        return switch (delimiter == null ? StatementDelimiter.SEMICOLON : delimiter) {
            // A statement already ending in ; keeps its one, and one ending in a -- comment gets
            // the ; on a line of its own.
            case SEMICOLON -> SqlTerminator.terminated(sql) + "\n";
            // A ; before GO is valid, and some statements need it.
            case GO -> sql + "\nGO\n";
            // CREATE TABLE …; followed by / is a statement SQL*Plus runs twice.
            case SLASH -> withoutSemicolon(sql) + "\n/\n";
            case NEW_LINE -> folded(sql) + "\n";
        };
    }

    private static String withoutSemicolon(String sql) {
        String text = sql;
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).stripTrailing();
        }
        return text;
    }

    /**
     * The statement on one line: line breaks outside quoted text become spaces, and a {@code --}
     * comment becomes a block comment so it cannot swallow what follows it.
     */
    private static String folded(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        int index = 0;
        while (index < sql.length()) {
            char c = sql.charAt(index);
            if (c == '\'' || c == '"' || c == '[' || c == '`') {
                int end = SqlScan.endOfQuoted(sql, index);
                end = end < 0 ? sql.length() : end;
                out.append(sql, index, end);
                index = end;
            } else if (sql.startsWith("--", index)) {
                int eol = sql.indexOf('\n', index);
                int stop = eol < 0 ? sql.length() : eol;
                out.append("/* ").append(sql.substring(index + 2, stop).strip().replace("*/", "* /")).append(" */");
                index = stop;
            } else if (sql.startsWith("/*", index)) {
                int close = sql.indexOf("*/", index + 2);
                int end = close < 0 ? sql.length() : close + 2;
                out.append(sql.substring(index, end).replaceAll("\\s*\\R\\s*", " "));
                index = end;
            } else if (c == '\n' || c == '\r') {
                // A line break and the indentation around it become one space.
                while (out.length() > 0 && Character.isWhitespace(out.charAt(out.length() - 1))) {
                    out.setLength(out.length() - 1);
                }
                while (index < sql.length() && Character.isWhitespace(sql.charAt(index))) {
                    index++;
                }
                out.append(' ');
            } else {
                out.append(c);
                index++;
            }
        }
        return out.toString().strip();
    }
}
