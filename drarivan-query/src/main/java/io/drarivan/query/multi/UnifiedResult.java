package io.drarivan.query.multi;

import io.drarivan.database.exec.ColumnDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Folds the answers from several servers into one set of rows and columns.
 *
 * <p>The answers are put side by side, one set of columns per connection, on the
 * same row, lined up by position or, when a key applies, by the key's values.
 * Columns from more than one connection are numbered by connection.</p>
 *
 * <p>Differences are marked with a column on the left rather than by colouring
 * the cells, so they can be sorted and filtered on.</p>
 */
public final class UnifiedResult {

    /** What the leading column shows in a row that differs between the servers. */
    public static final String DIFFERENT = "≠";
    public static final String DIFFERENCE_COLUMN = "=";

    private UnifiedResult() {
    }

    /** One connection's answer to the same query. */
    public record Source(String name, List<ColumnDescriptor> columns, List<Object[]> rows) {
    }

    /** The rows and columns filled across every connection, and what was found. */
    public record Merged(List<ColumnDescriptor> columns, List<Object[]> rows, int differences,
                         List<String> notes) {
        public Merged {
            // The lists are copied so a Merged cannot be changed through them, but the row arrays
            // inside are shared. List.copyOf rejects null elements, so no argument may contain
            // null.
            columns = List.copyOf(columns);
            rows = List.copyOf(rows);
            notes = List.copyOf(notes);
        }
    }

    /**
     * Folds {@code sources} into one result, matching a row to one with the same
     * value in each of {@code keyColumns}. A column a connection does not return
     * is left empty, and when no key applies, the rows are lined up by position.
     */
    public static Merged merge(List<Source> sources, List<String> keyColumns) {
        List<String> notes = new ArrayList<>();
        // With no sources there is no marker column either, so the result has zero columns.
        if (sources.isEmpty()) {
            return new Merged(List.of(), List.of(), 0, notes);
        }
        int servers = sources.size();

        // One entry per column name, in the order seen across the whole result.
        // The same column is matched by name, ignoring case, not by position.
        List<String> names = new ArrayList<>();
        List<ColumnDescriptor> descriptors = new ArrayList<>();
        for (Source source : sources) {
            for (ColumnDescriptor column : source.columns()) {
                // Labels are matched ignoring case, and the first connection to return a label
                // supplies its descriptor and spelling. If one connection returns the same label
                // twice, only its first position is ever read.
                if (indexOf(names, column.label()) < 0) {
                    names.add(column.label());
                    descriptors.add(column);
                }
            }
        }

        // Where each one sits in each connection's own result, or -1.
        int[][] from = new int[names.size()][servers];
        for (int column = 0; column < names.size(); column++) {
            for (int server = 0; server < servers; server++) {
                from[column][server] = indexOf(labelsOf(sources.get(server).columns()), names.get(column));
            }
        }

        List<String> keys = keysOf(keyColumns, names, from, notes);
        // A single row per server cannot be misaligned, so the note is only added when there are
        // several servers and some server has several rows.
        if (keys.isEmpty() && servers > 1
                && sources.stream().anyMatch(source -> source.rows().size() > 1)) {
            notes.add("No key applies to this result, so the rows are lined up by position. "
                    + "Add an ORDER BY, or include the table's key columns, "
                    + "if the servers may answer in different orders.");
        }

        // Column zero is the marker for rows that differ, then the key columns,
        // then each remaining column once per connection that returns it,
        // numbered by connection.
        List<ColumnDescriptor> columns = new ArrayList<>();
        columns.add(marker());
        int[][] into = new int[names.size()][servers];
        for (int[] row : into) {
            Arrays.fill(row, -1);
        }
        // Every connection writes a key column into the same cell. Rows are only merged when their
        // key values are equal, so these writes agree.
        for (String key : keys) {
            int column = indexOf(names, key);
            for (int server = 0; server < servers; server++) {
                into[column][server] = columns.size();
            }
            columns.add(descriptors.get(column));
        }
        for (int column = 0; column < names.size(); column++) {
            if (keys.contains(names.get(column))) {
                continue;
            }
            for (int server = 0; server < servers; server++) {
                if (from[column][server] < 0) {
                    continue;
                }
                into[column][server] = columns.size();
                // The number is the connection's position, not a count. A column returned only by
                // connections 1 and 3 becomes "price (1)" and "price (3)". A column only one
                // connection returns is numbered too.
                columns.add(renamed(descriptors.get(column),
                        names.get(column) + " (" + (server + 1) + ")"));
            }
        }

        // The column count includes the marker in column zero.
        List<Object[]> rows = fill(sources, keys, names, from, into, columns.size());
        int differences = mark(rows, names, keys, from, into, servers);
        return new Merged(columns, rows, differences, notes);
    }

    /**
     * The key columns that exist in every answer, or nothing if any of them is
     * missing from one; a note says why.
     */
    private static List<String> keysOf(List<String> requested, List<String> names,
                                       int[][] from, List<String> notes) {
        List<String> keys = new ArrayList<>();
        for (String requestedKey : requested == null ? List.<String>of() : requested) {
            int column = indexOf(names, requestedKey);
            if (column < 0) {
                notes.add("The result does not include " + requestedKey
                        + ", so the rows are lined up by position instead of by key.");
                return List.of();
            }
            for (int server = 0; server < from[column].length; server++) {
                if (from[column][server] < 0) {
                    notes.add("Connection " + (server + 1) + " does not return " + requestedKey
                            + ", so the rows are lined up by position instead of by key.");
                    return List.of();
                }
            }
            keys.add(names.get(column));
        }
        return keys;
    }

    private static List<Object[]> fill(List<Source> sources, List<String> keys, List<String> names,
                                       int[][] from, int[][] into, int columnCount) {
        // LinkedHashMap keeps the rows in the order they were first seen.
        Map<Object, Object[]> merged = new LinkedHashMap<>();
        for (int server = 0; server < sources.size(); server++) {
            List<Object[]> rows = sources.get(server).rows();
            for (int position = 0; position < rows.size(); position++) {
                Object[] row = rows.get(position);
                Object key = identityOf(row, keys, names, from, server, position);
                // Rows with equal key values from the same server fold into one row, and the later
                // row's cells overwrite the earlier ones. Without a key, row 3 of every server
                // lands in the same merged row.
                Object[] target = merged.computeIfAbsent(key, ignored -> new Object[columnCount]);
                for (int column = 0; column < names.size(); column++) {
                    int source = from[column][server];
                    int destination = into[column][server];
                    // A row shorter than its column list leaves the missing cells null.
                    if (source < 0 || destination < 0 || source >= row.length) {
                        continue;
                    }
                    target[destination] = row[source];
                }
            }
        }
        return new ArrayList<>(merged.values());
    }

    private static Object identityOf(Object[] row, List<String> keys, List<String> names,
                                     int[][] from, int server, int position) {
        if (keys.isEmpty()) {
            // No key: line the rows up by where they fell.
            return position;
        }
        List<Object> identity = new ArrayList<>(keys.size());
        for (String key : keys) {
            int source = from[indexOf(names, key)][server];
            // A key cell the row is too short to hold counts as null. Null is a valid key value
            // here.
            identity.add(source >= 0 && source < row.length ? row[source] : null);
        }
        return identity;
    }

    /**
     * Marks each row where the servers disagree and says how many. Only non-key
     * columns returned by at least two connections are compared.
     */
    private static int mark(List<Object[]> rows, List<String> names, List<String> keys,
                            int[][] from, int[][] into, int servers) {
        // With one server there is nothing to compare, so column zero stays null in every row.
        if (servers < 2) {
            return 0;
        }
        int differences = 0;
        for (Object[] row : rows) {
            if (differs(row, names, keys, from, into, servers)) {
                row[0] = DIFFERENT;
                differences++;
            }
        }
        return differences;
    }

    private static boolean differs(Object[] row, List<String> names, List<String> keys,
                                   int[][] from, int[][] into, int servers) {
        for (int column = 0; column < names.size(); column++) {
            // A column is compared only if at least two connections return it. Key columns are
            // skipped because merged rows already agree on them.
            if (keys.contains(names.get(column)) || shared(from[column]) < 2) {
                continue;
            }
            Object first = null;
            boolean seen = false;
            for (int server = 0; server < servers; server++) {
                // A row that one server lacks has nulls in that server's cells. It is marked only
                // if another server holds a non-null value there, because a missing row and a SQL
                // NULL compare equal.
                if (into[column][server] < 0) {
                    continue;
                }
                Object value = row[into[column][server]];
                if (!seen) {
                    first = value;
                    seen = true;
                } else if (!Objects.equals(first, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int shared(int[] servers) {
        int count = 0;
        for (int server : servers) {
            if (server >= 0) {
                count++;
            }
        }
        return count;
    }

    private static List<String> labelsOf(List<ColumnDescriptor> columns) {
        List<String> labels = new ArrayList<>(columns.size());
        columns.forEach(column -> labels.add(column.label()));
        return labels;
    }

    private static int indexOf(List<String> names, String target) {
        for (int index = 0; index < names.size(); index++) {
            if (names.get(index).equalsIgnoreCase(target)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Column zero: empty where the row agrees and {@link #DIFFERENT} where it
     * does not, typed as a varchar.
     */
    private static ColumnDescriptor marker() {
        // The arguments are in the order used by renamed. 12 is the JDBC VARCHAR type code, and a
        // precision of 1 fits the single marker character.
        return new ColumnDescriptor(DIFFERENCE_COLUMN, DIFFERENCE_COLUMN, "", "", "varchar",
                12, "", true, 1, 0);
    }

    private static ColumnDescriptor renamed(ColumnDescriptor column, String name) {
        // Only the label changes; the underlying column name stays as the server reported it.
        return new ColumnDescriptor(name, column.name(), column.schema(), column.table(),
                column.typeName(), column.jdbcType(), column.className(), column.nullable(),
                column.precision(), column.scale());
    }
}
