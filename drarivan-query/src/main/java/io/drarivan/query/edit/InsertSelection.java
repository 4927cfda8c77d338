package io.drarivan.query.edit;

import io.drarivan.database.safety.InsertStatement;
import io.drarivan.query.SqlScriptSplitter;
import io.drarivan.query.SqlStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Given the selected SQL, find the {@code INSERT INTO t (cols) VALUES (…)} rows
 * that appear <b>consecutively</b> in the selection, and hold each run for
 * editing as an {@link InsertBlock}.
 *
 * <p>Consecutive inserts into the same table with the same columns gather into
 * one block. Anything that isn't consecutive-and-compatible — a different
 * table/columns, or a non-insert statement between them — breaks the run and
 * starts a separate block.</p>
 */
public final class InsertSelection {

    /**
     * One unit of the analyzed script: either a {@linkplain InsertBlock grid}
     * the user edits, or a statement carried along verbatim. Order is the
     * script's order.
     */
    public record Item(InsertBlock block, String text) {
        /**
         * A grid item has null text, and a verbatim item has a null block.
         */
        public boolean isGrid() { return block != null; }
    }

    /**
     * The whole selection as an ordered outline: runs of consecutive
     * compatible inserts become grids; anything else — a non-insert, but also
     * an insert that cannot be read — stays verbatim text, and breaks a run.
     */
    public record Parsed(List<Item> items) {
        public Parsed { items = List.copyOf(items); }
        public List<InsertBlock> blocks() {
            return items.stream().filter(Item::isGrid).map(Item::block).toList();
        }
        /** The verbatim statements, as text. */
        public List<String> unreadable() {
            return items.stream().filter(i -> !i.isGrid()).map(Item::text).toList();
        }
        public boolean hasInserts() { return items.stream().anyMatch(Item::isGrid); }
    }

    private InsertSelection() {}

    /** Analyze the selection into an outline, grouping consecutive compatible inserts. */
    public static Parsed parse(String sql) {
        List<Item> items = new ArrayList<>();
        if (sql == null || sql.isBlank()) return new Parsed(items);

        for (SqlStatement stmt : new SqlScriptSplitter().split(sql)) {
            if (stmt.isEmpty()) continue;
            InsertStatement ins = InsertStatement.parse(stmt.text()).orElse(null);
            // INSERT … SELECT and inserts without VALUES rows are kept as text, never turned into
            // a grid.
            if (ins == null || ins.fromQuery() || ins.values().isEmpty()) {
                // Not an INSERT … VALUES, or an insert that cannot be read:
                // kept verbatim so the selection survives the round-trip.
                items.add(new Item(null, stmt.text().strip()));
                continue;
            }

            boolean named      = !ins.columns().isEmpty();
            // A positional insert gets #1…#n, taken from the width of its first tuple. Later
            // tuples are padded or trimmed by addRow.
            List<String> cols  = named ? ins.columns()
                                       : positionalColumns(ins.values().get(0).size());

            // Only the item just before can take these rows. A verbatim item has a null block, so
            // a statement in between always starts a new block.
            InsertBlock last = items.isEmpty() ? null : items.get(items.size() - 1).block();
            InsertBlock target = fits(last, ins.table(), cols) ? last : null;
            if (target == null) {
                // The first statement in the run fixes multiRow. If it was multi-row, later
                // single-row inserts merged into the block render inside its single VALUES list.
                target = new InsertBlock(ins.table(), cols, ins.values().size() > 1, named);
                items.add(new Item(target, null));
            }
            ins.values().forEach(target::addRow);
        }
        return new Parsed(items);
    }

    private static boolean fits(InsertBlock block, String table, List<String> cols) {
        // Table and column names match ignoring case, but columns must appear in the same order.
        if (block == null || !block.table().equalsIgnoreCase(table)) return false;
        List<String> have = block.columns();
        if (have.size() != cols.size()) return false;
        for (int i = 0; i < have.size(); i++)
            if (!have.get(i).equalsIgnoreCase(cols.get(i))) return false;
        return true;
    }

    /**
     * Render a whole outline back to SQL — grids render themselves, verbatim
     * statements pass through — separated by blank lines.
     */
    public static String toSql(Parsed parsed) {
        List<String> parts = new ArrayList<>();
        for (Item item : parsed.items()) {
            String sql = item.isGrid() ? item.block().toSql() : item.text();
            // Empty grids are skipped so they leave no extra blank lines.
            if (sql != null && !sql.isBlank()) parts.add(sql);
        }
        return String.join("\n\n", parts);
    }

    /** Render the grids back to SQL with nothing between them. */
    public static String toSql(List<InsertBlock> blocks) {
        List<Item> items = new ArrayList<>(blocks.size());
        blocks.forEach(b -> items.add(new Item(b, null)));
        return toSql(new Parsed(items));
    }

    /** {@code [#1, #2, …]} positional columns that render back unwritten. */
    private static List<String> positionalColumns(int count) {
        List<String> cols = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) cols.add("#" + i);
        return cols;
    }

    public static boolean isPositional(String column) { return column.startsWith("#"); }
}
