package io.drarivan.query;

import io.drarivan.query.where.SqlScan;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Cuts a script into statements at its delimiter.
 *
 * <p>A delimiter inside quoted text ({@code '…'}, {@code "…"}, {@code […]}, backticks) or a
 * comment ({@code --} or a block comment) does not count. {@code GO} and {@code /} count only
 * as a whole line; with {@link StatementDelimiter#NEW_LINE} each line is a statement.
 *
 * <p>Pieces that are blank or only comments are left out, so a header comment is never run on its
 * own.
 */
public final class SqlScriptSplitter {

    private final StatementDelimiter delimiter;

    /** Splits at semicolons. */
    public SqlScriptSplitter() {
        this(StatementDelimiter.SEMICOLON);
    }

    public SqlScriptSplitter(StatementDelimiter delimiter) {
        this.delimiter = delimiter == null ? StatementDelimiter.SEMICOLON : delimiter;
    }

    /**
     * The statements of {@code script}, in order. Text after the last delimiter is the last
     * statement, even though nothing ended it.
     */
    public List<SqlStatement> split(String script) {
        return pieces(script).stream().map(Piece::statement).toList();
    }

    /**
     * The statement the caret is in. A caret between statements belongs to the one ended on its
     * line, else to the next one; after the last statement, to the last.
     */
    public Optional<SqlStatement> statementAt(String text, int caret) {
        if (text == null) {
            return Optional.empty();
        }
        int at = Math.max(0, Math.min(caret, text.length()));
        Piece previous = null;
        for (Piece piece : pieces(text)) {
            if (at < piece.statement().startOffset()) {
                boolean sameLine = previous != null && text.substring(previous.end(), at).indexOf('\n') < 0;
                return Optional.of(sameLine ? previous.statement() : piece.statement());
            }
            if (at <= piece.end()) {
                return Optional.of(piece.statement());
            }
            previous = piece;
        }
        return Optional.ofNullable(previous).map(Piece::statement);
    }

    /**
     * A statement and where its delimiter ends; a line delimiter ends before its line break.
     */
    private record Piece(SqlStatement statement, int end) {
    }

    private List<Piece> pieces(String script) {
        List<Piece> pieces = new ArrayList<>();
        if (script == null || script.isEmpty()) {
            return pieces;
        }
        Lines lines = new Lines(script);
        boolean byLine = delimiter == StatementDelimiter.GO || delimiter == StatementDelimiter.SLASH;
        int pieceStart = 0;
        int index = 0;
        while (index < script.length()) {
            char c = script.charAt(index);
            if (byLine && (index == 0 || script.charAt(index - 1) == '\n')) {
                int eol = script.indexOf('\n', index);
                int lineEnd = eol < 0 ? script.length() : eol;
                if (isDelimiterLine(script.substring(index, lineEnd).strip())) {
                    add(pieces, script, pieceStart, index, lineEnd, lines);
                    index = eol < 0 ? script.length() : eol + 1;
                    pieceStart = index;
                    continue;
                }
            }
            if (c == '\'' || c == '"' || c == '[' || c == '`') {
                int end = SqlScan.endOfQuoted(script, index);
                // An unterminated quote takes the rest of the script.
                index = end < 0 ? script.length() : end;
            } else if (script.startsWith("--", index)) {
                // The line break ending the comment is read next, so it still divides lines.
                int eol = script.indexOf('\n', index);
                index = eol < 0 ? script.length() : eol;
            } else if (script.startsWith("/*", index)) {
                int close = script.indexOf("*/", index + 2);
                index = close < 0 ? script.length() : close + 2;
            } else if ((delimiter == StatementDelimiter.SEMICOLON && c == ';')
                    || (delimiter == StatementDelimiter.NEW_LINE && (c == '\n' || c == '\r'))) {
                add(pieces, script, pieceStart, index, c == ';' ? index + 1 : index, lines);
                index++;
                pieceStart = index;
            } else {
                index++;
            }
        }
        add(pieces, script, pieceStart, script.length(), script.length(), lines);
        return pieces;
    }

    private boolean isDelimiterLine(String line) {
        return delimiter == StatementDelimiter.GO ? line.equalsIgnoreCase("GO") : line.equals("/");
    }

    /** Adds {@code [from, to)} unless it holds nothing to run. */
    private static void add(List<Piece> pieces, String script, int from, int to, int end, Lines lines) {
        int start = from;
        while (start < to && isSpace(script.charAt(start))) {
            start++;
        }
        SqlStatement statement = new SqlStatement(script.substring(start, to).stripTrailing(), start,
                lines.lineOf(start));
        if (!statement.text().isEmpty() && !statement.isEmpty()) {
            pieces.add(new Piece(statement, end));
        }
    }

    /** Whitespace, and the byte-order mark a file read as UTF-8 may begin with. */
    private static boolean isSpace(char c) {
        return Character.isWhitespace(c) || c == '\uFEFF';
    }

    /** Line numbers of increasing offsets, counted once over the script. */
    private static final class Lines {
        private final String text;
        private int offset;
        private int line = 1;

        private Lines(String text) {
            this.text = text;
        }

        private int lineOf(int target) {
            for (; offset < target; offset++) {
                if (text.charAt(offset) == '\n') {
                    line++;
                }
            }
            return line;
        }
    }
}
