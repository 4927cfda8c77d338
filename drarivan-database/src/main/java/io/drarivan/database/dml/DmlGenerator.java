package io.drarivan.database.dml;

import io.drarivan.database.DatabaseException;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.exec.ColumnDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Writes {@code INSERT}, {@code UPDATE}, and {@code DELETE} statements for one table.
 *
 * <p><strong>Refuses rather than guesses.</strong> A {@code WHERE} over a column that happens to hold the edited
 * value finds every row that looks alike; without a key there is no safe statement and none is produced.
 *
 * <p><strong>Values are written as SQL literals</strong>, rendered by {@link SqlLiteral}.
 */
public final class DmlGenerator {

    private final DatabaseFamily family;
    /** Already qualified and quoted, ready to follow {@code INSERT INTO} / {@code FROM}. */
    private final String qualifiedTable;
    private final List<ColumnDescriptor> columns;
    /** The primary-key column names; empty when the table offers no way to address a single row. */
    private final List<String> keyColumns;

    public DmlGenerator(DatabaseFamily family, String qualifiedTable,
                        List<ColumnDescriptor> columns, List<String> keyColumns) {
        this.family = family == null ? DatabaseFamily.GENERIC : family;
        this.qualifiedTable = Objects.requireNonNull(qualifiedTable, "qualifiedTable");
        // The columns are copied once, so their positions stay fixed and key indexes found later
        // stay valid.
        this.columns = List.copyOf(columns);
        this.keyColumns = keyColumns == null ? List.of() : List.copyOf(keyColumns);
    }

    public String qualifiedTable() {
        return qualifiedTable;
    }

    /** Whether UPDATE and DELETE can be written at all. */
    public boolean canIdentifyRows() {
        // A key column missing from the result is skipped by keyIndexes, so a shorter index list
        // means at least one key value cannot be read from the row.
        return !keyColumns.isEmpty() && keyIndexes().size() == keyColumns.size();
    }

    public List<String> keyColumns() {
        return keyColumns;
    }

    // --- INSERT -----------------------------------------------------------------------------

    /**
     * An {@code INSERT} of one row, with every column and value filled in explicitly — no reliance on column
     * order, and NULL written out rather than assumed to be the default.
     *
     * @param values one entry per column, in column order; {@code null} means SQL NULL
     */
    public String insert(Object[] values) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(qualifiedTable).append(" (");
        StringBuilder vals = new StringBuilder(")\nVALUES (");
        // values must have at least one entry per column, or indexing fails. Any extra entries are
        // ignored.
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
                vals.append(", ");
            }
            sql.append(quote(columns.get(i).name()));
            vals.append(SqlLiteral.format(values[i], family));
        }
        return sql.append(vals).append(");").toString();
    }

    /**
     * An {@code INSERT} naming only the columns given.
     *
     * @throws DatabaseException if nothing was given at all
     */
    public String insert(Map<String, Object> values) {
        // An INSERT with an empty column list is not valid SQL, so an empty map is rejected
        // instead.
        if (values.isEmpty()) {
            throw new DatabaseException("Nothing to insert: no column was given a value.");
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(qualifiedTable).append(" (");
        StringBuilder vals = new StringBuilder(")\nVALUES (");
        boolean first = true;
        // Columns are written in the map's iteration order. A LinkedHashMap keeps the caller's
        // order.
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (!first) {
                sql.append(", ");
                vals.append(", ");
            }
            first = false;
            sql.append(quote(value.getKey()));
            vals.append(SqlLiteral.format(value.getValue(), family));
        }
        return sql.append(vals).append(");").toString();
    }

    // --- UPDATE -----------------------------------------------------------------------------

    /**
     * An {@code UPDATE} that sets {@code newValues} on one row.
     *
     * <p>The {@code WHERE} names the key as the values it had <em>before</em> the edit; naming it after
     * wouldn't match a row that no longer exists.
     */
    public String update(Object[] originalRow, Map<String, Object> newValues) {
        requireIdentity("UPDATE");
        if (newValues.isEmpty()) {
            throw new DatabaseException("Nothing to update: no column was changed.");
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(qualifiedTable).append("\nSET ");
        boolean first = true;
        for (Map.Entry<String, Object> change : newValues.entrySet()) {
            if (!first) {
                sql.append(",\n    ");
            }
            first = false;
            // Column names from the map are used as given, without being checked against the
            // table's columns.
            sql.append(quote(change.getKey())).append(" = ").append(SqlLiteral.format(change.getValue(), family));
        }
        sql.append('\n').append(whereFor(originalRow)).append(';');
        return sql.toString();
    }

    /**
     * An {@code UPDATE} setting every non-key column of the row.
     *
     * <p>Key columns appear only in the {@code WHERE}.
     */
    public String update(Object[] originalRow) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            String name = columns.get(i).name();
            // Key columns are left out of SET, so the row keeps the identity that the WHERE clause
            // matches on.
            if (!isKeyColumn(name)) {
                values.put(name, originalRow[i]);
            }
        }
        // When every column is part of the key, nothing is left to set and the map is empty. The
        // overload then throws "Nothing to update".
        return update(originalRow, values);
    }

    // --- DELETE -----------------------------------------------------------------------------

    /** A {@code DELETE} for one row. */
    public String delete(Object[] originalRow) {
        requireIdentity("DELETE");
        return "DELETE FROM " + qualifiedTable + "\n" + whereFor(originalRow) + ";";
    }

    /**
     * A bare {@code WHERE} matching exactly these rows.
     *
     * <p>A single key column becomes {@code IN (…)}; composite keys become {@code OR} terms. Returned
     * without the table named, so it can be dropped under any {@code FROM}.
     */
    public String whereClause(List<Object[]> rows) {
        requireIdentity("WHERE");
        if (rows.isEmpty()) {
            throw new DatabaseException("No rows selected.");
        }
        List<Integer> idx = keyIndexes();
        // A single key becomes one IN list. For example, three rows with ids 1, 2 and 3 give WHERE
        // id IN (1, 2, 3).
        if (idx.size() == 1) {
            int column = idx.get(0);
            List<String> literals = new ArrayList<>(rows.size());
            for (Object[] row : rows) {
                literals.add(SqlLiteral.format(row[column], family));
            }
            return "WHERE " + quote(keyColumns.get(0)) + " IN (" + String.join(", ", literals) + ")";
        }
        List<String> terms = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            terms.add("(" + keyPredicate(row) + ")");
        }
        return "WHERE " + String.join("\n   OR ", terms);
    }

    // --- WHERE ------------------------------------------------------------------------------

    /** {@code WHERE k = …} over the row's key, with {@code IS NULL} for a null key component. */
    public String whereFor(Object[] originalRow) {
        requireIdentity("WHERE");
        return "WHERE " + keyPredicate(originalRow);
    }

    private String keyPredicate(Object[] originalRow) {
        List<Integer> idx = keyIndexes();
        List<String> terms = new ArrayList<>(idx.size());
        for (int k = 0; k < idx.size(); k++) {
            // idx.get(k) pairs with keyColumns.get(k) only when every key column was found.
            // requireIdentity guarantees this before any caller gets here.
            Object value = originalRow[idx.get(k)];
            String column = quote(keyColumns.get(k));
            // A null key component is written as IS NULL, because "= NULL" never matches in SQL.
            terms.add(value == null
                    ? column + " IS NULL"
                    : column + " = " + SqlLiteral.format(value, family));
        }
        return String.join(" AND ", terms);
    }

    /** Positions of the key columns in the row. */
    private List<Integer> keyIndexes() {
        List<Integer> indexes = new ArrayList<>(keyColumns.size());
        for (String key : keyColumns) {
            for (int i = 0; i < columns.size(); i++) {
                // Names are compared ignoring case, and only the first matching column is used
                // when two names are the same.
                if (columns.get(i).name().equalsIgnoreCase(key)) {
                    indexes.add(i);
                    break;
                }
            }
        }
        return indexes;
    }

    private boolean isKeyColumn(String name) {
        return keyColumns.stream().anyMatch(key -> key.equalsIgnoreCase(name));
    }

    private void requireIdentity(String operation) {
        if (keyColumns.isEmpty()) {
            throw new DatabaseException(qualifiedTable + " has no primary key, so a " + operation
                    + " cannot address one row rather than every row that looks like it. "
                    + "Add a primary key, or write the statement yourself.");
        }
        // A key column absent from the result would leave its value unknown, so no statement is
        // written at all.
        if (keyIndexes().size() != keyColumns.size()) {
            throw new DatabaseException("The result does not include every primary key column ("
                    + String.join(", ", keyColumns) + "), so a " + operation + " cannot identify a row. "
                    + "Select those columns as well.");
        }
    }

    private String quote(String identifier) {
        return SqlLiteral.identifier(identifier, family);
    }
}
