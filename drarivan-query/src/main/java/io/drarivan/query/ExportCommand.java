package io.drarivan.query;

import io.drarivan.core.DrarivanException;
import io.drarivan.database.exec.StatementKind;
import io.drarivan.query.where.SqlScan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The {@code EXPORT} statement, read:
 *
 * <pre>
 * EXPORT [CASCADE] INSERT|UPDATE|DDL|CSV|EXCEL|JSON [&gt;] columns FROM table [WHERE …] [ORDER BY …]
 * EXPORT table [WHERE …] [ORDER BY …]
 * </pre>
 *
 * <p>The second form is the structure, then the rows: a DDL command followed by an INSERT one.
 *
 * @param type    what is written
 * @param cascade whether the rows of the tables referencing the exported ones follow
 * @param columns the select list, one entry per column or expression
 * @param table   the table as written
 * @param where   the condition with its {@code WHERE}, or {@code ""}
 * @param orderBy the order with its {@code ORDER BY}, or {@code ""}
 */
public record ExportCommand(Type type, boolean cascade, List<String> columns, String table, String where,
                            String orderBy) {

    /** What an export writes. */
    public enum Type {
        INSERT, UPDATE, DDL, CSV, EXCEL, JSON;

        /** Whether every table of a run goes into one file; CSV writes a file per table. */
        public boolean sharesOneFile() {
            return this != CSV;
        }

        /**
         * The file extension. The SQL types share {@code sql}, so {@code EXPORT t} writes its
         * structure and its rows into one file.
         */
        public String extension() {
            return switch (this) {
                case INSERT, UPDATE, DDL -> "sql";
                case CSV -> "csv";
                case EXCEL -> "xlsx";
                case JSON -> "json";
            };
        }
    }

    private static final String KEYWORD = "EXPORT";

    public ExportCommand {
        columns = columns == null || columns.isEmpty() ? List.of("*") : List.copyOf(columns);
        where = where == null ? "" : where.strip();
        orderBy = orderBy == null ? "" : orderBy.strip();
    }

    /** The query whose rows are exported; WHERE and ORDER BY go to the server as written. */
    public String toSelect() {
        StringBuilder select = new StringBuilder("SELECT ").append(String.join(", ", columns))
                .append(" FROM ").append(table);
        if (!where.isEmpty()) {
            select.append(' ').append(where);
        }
        if (!orderBy.isEmpty()) {
            select.append(' ').append(orderBy);
        }
        return select.toString();
    }

    /** Whether the statement is an export, judged by its first keyword. */
    public static boolean looksLikeExport(String sql) {
        return KEYWORD.equals(StatementKind.leadingKeyword(sql));
    }

    /**
     * The exports a statement asks for. Each line starting with {@code EXPORT} begins another, so
     * several can run as one statement.
     *
     * @throws DrarivanException when the text is not an export this can read, or asks for CASCADE
     *                           with DDL
     */
    public static List<ExportCommand> commandsOf(String sql) {
        if (!looksLikeExport(sql)) {
            throw new DrarivanException("Not an EXPORT statement: " + sql);
        }
        String shadow = SqlScan.blankOutText(sql);
        List<SqlScan.Word> words = SqlScan.topLevelWords(shadow);
        List<Integer> starts = new ArrayList<>();
        for (SqlScan.Word word : words) {
            if (KEYWORD.equals(word.text()) && shadow.substring(0, word.start())
                    .substring(shadow.lastIndexOf('\n', word.start() - 1) + 1).isBlank()) {
                starts.add(word.start());
            }
        }
        List<ExportCommand> commands = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            int end = i + 1 < starts.size() ? starts.get(i + 1) : sql.length();
            commands.addAll(parse(sql, shadow, starts.get(i), end));
        }
        return commands;
    }

    /** One {@code EXPORT} in {@code [from, to)}. */
    private static List<ExportCommand> parse(String sql, String shadow, int from, int to) {
        String text = sql.substring(from, to);
        String flat = shadow.substring(from, to);
        // A trailing ; is the statement's end, not part of the table or the order.
        int length = flat.stripTrailing().length();
        while (length > 0 && flat.charAt(length - 1) == ';') {
            length = flat.substring(0, length - 1).stripTrailing().length();
        }
        text = text.substring(0, length);
        flat = flat.substring(0, length);
        List<SqlScan.Word> words = SqlScan.topLevelWords(flat);

        int next = 1;
        boolean cascade = words.size() > next && "CASCADE".equals(words.get(next).text());
        if (cascade) {
            next++;
        }
        Type type = words.size() > next ? typeOf(words.get(next).text()) : null;
        int fromAt = indexOf(words, "FROM", next);
        if (type != null && fromAt < 0 && words.size() > next + 1) {
            throw new DrarivanException("EXPORT " + type + " needs FROM and a table: EXPORT " + type
                    + " > * FROM dbo.orders.");
        }
        if (type == null || fromAt < 0) {
            // EXPORT table: the structure, then the rows.
            if (cascade) {
                throw new DrarivanException("CASCADE cannot be used with DDL, which exports no rows. "
                        + "Write EXPORT CASCADE INSERT * FROM " + rest(text, words, next) + " for the rows.");
            }
            int afterKeyword = words.get(0).end();
            String[] parts = tail(text, flat, words, afterKeyword, next);
            if (parts[0].isBlank()) {
                throw new DrarivanException("EXPORT needs a table: EXPORT INSERT > * FROM dbo.orders, or EXPORT dbo.orders.");
            }
            return List.of(new ExportCommand(Type.DDL, false, List.of("*"), parts[0], "", ""),
                    new ExportCommand(Type.INSERT, false, List.of("*"), parts[0], parts[1], parts[2]));
        }
        if (cascade && type == Type.DDL) {
            throw new DrarivanException("CASCADE cannot be used with DDL, which exports no rows.");
        }

        int columnsStart = words.get(next).end();
        String list = flat.substring(columnsStart, words.get(fromAt).start()).strip();
        if (list.startsWith(">")) {
            columnsStart = flat.indexOf('>', columnsStart) + 1;
        }
        List<String> columns = columnsOf(text, flat, columnsStart, words.get(fromAt).start());
        if (columns.isEmpty()) {
            throw new DrarivanException("EXPORT " + type + " needs the columns to export, or *, before FROM.");
        }
        String[] parts = tail(text, flat, words, words.get(fromAt).end(), fromAt + 1);
        if (parts[0].isBlank()) {
            throw new DrarivanException("EXPORT " + type + " needs a table after FROM.");
        }
        return List.of(new ExportCommand(type, cascade, columns, parts[0], parts[1], parts[2]));
    }

    /**
     * The table, the WHERE and the ORDER BY written from {@code start} on, the words from
     * {@code firstWord} on being where to look for the clauses.
     */
    private static String[] tail(String text, String flat, List<SqlScan.Word> words, int start, int firstWord) {
        int whereAt = -1;
        int orderAt = -1;
        for (int i = Math.max(firstWord, 0); i < words.size(); i++) {
            String word = words.get(i).text();
            if (whereAt < 0 && orderAt < 0 && "WHERE".equals(word)) {
                whereAt = words.get(i).start();
            } else if (orderAt < 0 && "ORDER".equals(word) && i + 1 < words.size() && "BY".equals(words.get(i + 1).text())) {
                orderAt = words.get(i).start();
            }
        }
        int tableEnd = whereAt >= 0 ? whereAt : orderAt >= 0 ? orderAt : flat.length();
        int whereEnd = orderAt >= 0 ? orderAt : flat.length();
        return new String[] {
                text.substring(start, tableEnd).strip(),
                whereAt < 0 ? "" : text.substring(whereAt, whereEnd).strip(),
                orderAt < 0 ? "" : text.substring(orderAt).strip()};
    }

    /** The select list cut at its top-level commas. */
    private static List<String> columnsOf(String text, String flat, int start, int end) {
        List<String> columns = new ArrayList<>();
        int depth = 0;
        int from = start;
        for (int i = start; i <= end; i++) {
            char c = i < end ? flat.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth <= 0) {
                String column = text.substring(from, i).strip();
                if (!column.isEmpty()) {
                    columns.add(column);
                }
                from = i + 1;
            } else if (c == '\'' || c == '"' || c == '[' || c == '`') {
                int close = SqlScan.endOfQuoted(flat, i);
                i = (close < 0 ? end : Math.min(close, end)) - 1;
            }
        }
        return columns;
    }

    private static String rest(String text, List<SqlScan.Word> words, int next) {
        return words.size() > next ? text.substring(words.get(next).start()).strip() : "…";
    }

    private static int indexOf(List<SqlScan.Word> words, String text, int from) {
        for (int i = from; i < words.size(); i++) {
            if (text.equals(words.get(i).text())) {
                return i;
            }
        }
        return -1;
    }

    private static Type typeOf(String word) {
        for (Type type : Type.values()) {
            if (type.name().equals(word)) {
                return type;
            }
        }
        return null;
    }
}
