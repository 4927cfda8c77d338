package io.drarivan.database.safety;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// An `INSERT`, reduced to the parts an undo has to know.
///
/// Only the shapes that carry their own rows are understood: a `VALUES` list, and a `SELECT`, `WITH` or
/// parenthesised query.
/// An upsert may have updated rather than inserted, so it is not understood either.
public record InsertStatement(

        /// The name the statement writes to, unquoted.
        String table,

        /// The columns written to, in the order their values are listed; empty when the statement lists none, which means every column in table order.
        List<String> columns,

        /// Everything after the column list, when it is a query rather than a value list; otherwise `null`.
        String query,

        /// The tuples of the `VALUES` list, each value as the text it was written; empty when the rows come from a query.
        List<List<String>> values
) {

    /**
     * One name part is a [bracketed], "double-quoted" or `backticked` name, or a bare word. NAME
     * joins parts with dots that may have spaces around them, as in [s] . [t].
     */
    private static final String PART = "(?:\\[[^\\]]+\\]|\"[^\"]+\"|`[^`]+`|[A-Za-z0-9_$#]+)";
    private static final String NAME = PART + "(?:\\s*\\.\\s*" + PART + ")*";

    // the target is captured with its quotes and unquoted afterwards
    private static final Pattern INSERT = Pattern.compile(
            "^\\s*INSERT\\s+INTO\\s+(" + NAME + ")\\s*(?:\\(([^()]*)\\))?\\s*(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    // ON CONFLICT (PostgreSQL) / ON DUPLICATE (MySQL) — a form that may have updated rather than inserted,
    //    which cannot be undone with a DELETE
    private static final Pattern UPSERT = Pattern.compile("\\bON\\s+(CONFLICT|DUPLICATE)\\b", Pattern.CASE_INSENSITIVE);

    // an optional sign, digits, an optional fraction and an optional exponent
    private static final Pattern NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?([Ee][+-]?\\d+)?");

    /// @param columns the column names as written, already unquoted
    /// @param values  one list of written texts per row; position matches [#columns()]
    public InsertStatement {
        // List.copyOf throws on a null list or a null element, so both lists must be given, empty
        // when unused. The inner tuples are not copied.
        columns = List.copyOf(columns);
        values = List.copyOf(values);
    }

    /// Reads an `INSERT`, or returns empty.
    ///
    /// @param sql the statement
    public static Optional<InsertStatement> parse(String sql) {
        if (sql == null || sql.isBlank()) {
            return Optional.empty();
        }
        String statement = SqlText.withoutComments(sql).strip();
        if (!"INSERT".equals(SqlText.leadingKeyword(statement))) {
            return Optional.empty();
        }
        // Group 1 is the target, group 2 a column list with no nested parentheses, and group 3
        // everything after it.
        Matcher matcher = INSERT.matcher(statement);
        if (!matcher.matches()) {
            return Optional.empty();
        }
        String rest = matcher.group(3).strip();
        // The whole remainder is searched, string literals included, so any match means the
        // statement is not understood.
        if (UPSERT.matcher(rest).find()) {
            return Optional.empty();
        }
        String table = SqlText.unquote(matcher.group(1));
        List<String> columns = columnList(matcher.group(2));

        if ("VALUES".equals(SqlText.leadingKeyword(rest))) {
            List<List<String>> rows = tuples(rest.substring("VALUES".length()));
            // An empty result means the VALUES list could not be read, and the statement is then
            // not understood at all.
            return rows.isEmpty()
                    ? Optional.empty()
                    : Optional.of(new InsertStatement(table, columns, null, rows));
        }
        String keyword = SqlText.leadingKeyword(rest);
        if ("SELECT".equals(keyword) || "WITH".equals(keyword) || rest.startsWith("(")) {
            return Optional.of(new InsertStatement(table, columns, rest, List.of()));
        }
        // any other body, such as DEFAULT VALUES, is not understood
        return Optional.empty();
    }

    /// @return whether the rows come from a query instead of being written out as values
    public boolean fromQuery() {
        return query != null;
    }

    /// A query that counts the rows the statement's query would add.
    public String countAffected() {
        // The derived table has an alias because several databases reject one without it.
        return "SELECT COUNT(*) FROM (" + query + ") drarivan_source";
    }

    /// The text written at a position of a tuple, or `null` when that tuple is shorter.
    ///
    /// @param row      which written tuple
    /// @param position the position in the tuple
    public String valueAt(int row, int position) {
        List<String> tuple = values.get(row);
        return position < tuple.size() ? tuple.get(position) : null;
    }

    /// Reads the value of a string or number literal, or returns empty when the written text is anything else.
    public static Optional<Object> literal(String text) {
        if (text == null) {
            return Optional.empty();
        }
        String value = text.strip();
        if (value.isEmpty()) {
            return Optional.empty();
        }
        // SQL Server's national-string marker in front of the quote
        if (value.length() > 1 && (value.charAt(0) == 'N' || value.charAt(0) == 'n') && value.charAt(1) == '\'') {
            value = value.substring(1);
        }
        if (value.charAt(0) == '\'') {
            int end = SqlText.endOfQuoted(value, 0);
            // text after the closing quote, such as a cast, makes it something other than a plain literal
            return end == value.length()
                    ? Optional.of(value.substring(1, end - 1).replace("''", "'"))
                    : Optional.empty();
        }
        // Numbers become BigDecimal, so 1.50 keeps its scale. Forms such as .5 or 0x1F do not
        // match and are not literals.
        if (NUMBER.matcher(value).matches()) {
            return Optional.of(new BigDecimal(value));
        }
        return Optional.empty();
    }

    private static List<String> columnList(String text) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        List<String> columns = new ArrayList<>();
        for (String each : text.split(",")) {
            columns.add(SqlText.unquote(each));
        }
        return columns;
    }

    /// Reads the tuples of a `VALUES` list, each value as the text it was written, or returns empty when the list
    /// is not a plain sequence of parenthesised tuples.
    ///
    /// Quoted text is copied whole, so a comma or parenthesis inside it does not split a value.
    private static List<List<String>> tuples(String text) {
        List<List<String>> tuples = new ArrayList<>();
        List<String> current = null;
        StringBuilder value = new StringBuilder();
        // how deep inside parentheses the scan is
        int depth = 0;

        int index = 0;
        while (index < text.length()) {
            char character = text.charAt(index);

            if (depth == 0) {
                // Between tuples only whitespace and commas may appear. Anything else, a trailing
                // semicolon included, rejects the whole list.
                if (Character.isWhitespace(character) || character == ',') {
                    index++;
                } else if (character == '(') {
                    depth = 1;
                    current = new ArrayList<>();
                    value.setLength(0);
                    index++;
                } else {
                    return List.of();
                }
                continue;
            }

            // A quoted value or bracketed name is copied up to its end, so commas and parentheses
            // inside it stay in the value. An unterminated one rejects the whole list.
            if (character == '\'' || character == '"' || character == '[') {
                int end = SqlText.endOfQuoted(text, index);
                if (end < 0) {
                    return List.of();
                }
                value.append(text, index, end);
                index = end;
            } else if (character == '(') {
                // Nested parentheses stay in the value: (1, COALESCE(a, b)) reads as 1 and
                // COALESCE(a, b).
                depth++;
                value.append(character);
                index++;
            } else if (character == ')') {
                depth--;
                if (depth == 0) {
                    current.add(value.toString().strip());
                    tuples.add(current);
                    current = null;
                    value.setLength(0);
                } else {
                    value.append(character);
                }
                index++;
            } else if (character == ',' && depth == 1) {
                current.add(value.toString().strip());
                value.setLength(0);
                index++;
            } else {
                value.append(character);
                index++;
            }
        }
        // Ending inside a tuple means the parentheses are unbalanced, so the list is rejected.
        return depth == 0 ? tuples : List.of();
    }
}
