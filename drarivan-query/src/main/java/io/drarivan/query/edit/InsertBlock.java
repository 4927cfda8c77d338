package io.drarivan.query.edit;

import java.util.ArrayList;
import java.util.List;

/**
 * The editable model of one run of {@code INSERT INTO t (cols) VALUES (r1),
 * (r2)…}, analogous to a SQL <em>edit result set</em>: rows in a spreadsheet,
 * cells edited in place.
 *
 * <p>The columns and rows are plain {@code List<String>}s; the block renders
 * itself back to SQL via {@link #toSql()}.</p>
 */
public final class InsertBlock {

    /** The token used for an empty cell. */
    public static final String EMPTY = "NULL";

    private final String           table;
    private final List<String>     columns;
    /**
     * Every row holds exactly one cell per column. addRow pads or trims to fit, and addColumn and
     * removeColumn widen or narrow every row together, so value(r, c) stays in range for any valid
     * column c.
     */
    private final List<List<String>> rows = new ArrayList<>();
    private final boolean          multiRow;
    /** True when the column list is written; false → re-print as positional. */
    private boolean                named;

    /** What this block prints as. */
    public enum Shape { INSERT, UPDATE }

    /**
     * The shape. {@link Shape#INSERT} renders inserts;
     * {@link Shape#UPDATE} renders one UPDATE per row keyed by {@link #keyColumns}.
     */
    private Shape        shape      = Shape.INSERT;
    private final List<String> keyColumns = new ArrayList<>();

    public InsertBlock(String table, List<String> columns, boolean multiRow, boolean named) {
        this.table    = table;
        // The block works on its own copy of the column list, so nameColumns and addColumn never
        // change the caller's list.
        this.columns  = new ArrayList<>(columns);
        this.multiRow = multiRow;
        this.named    = named;
    }

    /** Whether the block has a written column list. */
    public boolean isNamed() { return named; }

    /**
     * Adopt names for a positional block, provided the count matches its
     * columns. Returns {@code true} when names were applied.
     */
    public boolean nameColumns(List<String> names) {
        // Names are applied only to a positional block, and only when the count matches. Otherwise
        // nothing changes and rows stay aligned.
        if (named || names.size() != columns.size()) return false;
        columns.clear();
        columns.addAll(names);
        named = true;
        return true;
    }

    public Shape shape() { return shape; }

    public List<String> keyColumns() { return List.copyOf(keyColumns); }

    public boolean writeAsUpdate(List<String> key) {
        // The key must be non-empty, and at least one column must remain outside it for SET. With
        // 3 columns, a 3-column key is refused. Each key name must match an existing column,
        // ignoring case.
        if (key == null || key.isEmpty() || key.size() >= columns.size()) return false;
        for (String k : key) if (!hasColumn(k)) return false;
        keyColumns.clear(); key.forEach(k -> keyColumns.add(k.strip())); shape = Shape.UPDATE;
        return true;
    }

    public void writeAsInsert() { keyColumns.clear(); shape = Shape.INSERT; }

    public String table()     { return table; }
    public List<String> columns() { return List.copyOf(columns); }
    public int rowCount()     { return rows.size(); }
    public String value(int r, int c) { return rows.get(r).get(c); }

    /** Set a cell; blank/null becomes the empty token. */
    public void setValue(int r, int c, String v) {
        // Values go into the SQL text exactly as stored, after stripping. A blank or null value
        // becomes the NULL token, never an empty string.
        rows.get(r).set(c, (v == null || v.isBlank()) ? EMPTY : v.strip());
    }

    /** Append a row, trimmed/padded to the column count. */
    public void addRow(List<String> values) {
        List<String> row = new ArrayList<>(columns.size());
        for (int i = 0; i < columns.size(); i++)
            row.add(i < values.size() ? values.get(i).strip() : EMPTY);
        rows.add(row);
    }

    /** Append a blank row to be filled in the grid. */
    public void addEmptyRow() { addRow(List.of()); }

    public void removeRow(int r) { rows.remove(r); }

    /**
     * Widen the grid by one column named {@code name}; every existing row gets
     * {@code value} in it. Adding a column names the block. A blank
     * {@code value} defaults to {@link #EMPTY}.
     */
    public void addColumn(String name, String value) {
        columns.add(name.strip());
        named = true;
        String v = (value == null || value.isBlank()) ? EMPTY : value.strip();
        rows.forEach(row -> row.add(v));
    }

    /** Drop a column and its value from every row. */
    public void removeColumn(int c) {
        // Both calls use the int overload, so they remove by index. Cells are removed at the same
        // position as the column, which keeps rows aligned.
        String removed = columns.remove(c);
        rows.forEach(row -> row.remove(c));
        // A dropped column leaves the key too.
        keyColumns.removeIf(k -> k.equalsIgnoreCase(removed));
        // An update with no key (or one that now covers every column) can't render.
        if (shape == Shape.UPDATE && (keyColumns.isEmpty() || keyColumns.size() >= columns.size()))
            writeAsInsert();
    }

    public boolean hasColumn(String name) {
        return columns.stream().anyMatch(c -> c.equalsIgnoreCase(name.strip()));
    }

    public boolean isEmpty() { return columns.isEmpty() || rows.isEmpty(); }

    /** Re-serialize as terminated INSERT or UPDATE statements, depending on the shape. */
    public String toSql() {
        // An empty block renders as "", which InsertSelection.toSql then leaves out.
        if (isEmpty()) return "";
        if (shape == Shape.UPDATE) return updates();
        String head = "INSERT INTO " + table
                + (named ? " (" + String.join(", ", columns) + ")" : "");
        if (multiRow) {
            List<String> tuples = new ArrayList<>(rows.size());
            rows.forEach(row -> tuples.add("(" + String.join(", ", row) + ")"));
            return head + "\nVALUES " + String.join(",\n       ", tuples) + ";";
        }
        // Single-row source: one statement per row.
        StringBuilder each = new StringBuilder();
        for (List<String> row : rows)
            each.append(head + "\nVALUES (" + String.join(", ", row) + ");\n");
        return each.toString().stripTrailing();
    }

    /** One {@code UPDATE … SET … WHERE …} per row. */
    private String updates() {
        StringBuilder out = new StringBuilder();
        for (List<String> row : rows) {
            List<String> sets  = new ArrayList<>();
            List<String> where = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                // Key columns become WHERE terms and the rest become SET terms, both in column
                // order.
                String pair = columns.get(i) + " = " + row.get(i);
                if (isKey(columns.get(i))) where.add(pair);
                else                       sets.add(pair);
            }
            out.append("UPDATE ").append(table)
               .append("\n   SET ").append(String.join(",\n       ", sets))
               .append("\n WHERE ").append(String.join("\n   AND ", where))
               .append(";\n");
        }
        return out.toString().stripTrailing();
    }

    private boolean isKey(String column) {
        return keyColumns.stream().anyMatch(k -> k.equalsIgnoreCase(column));
    }
}
