/*
 * Holds one page of cursor rows: an unmodifiable copy, the absolute index of its first row, and
 * whether more rows follow.
 */
package io.drarivan.database.exec;

import java.util.List;

/** One page pulled out of a result cursor. */
public record ResultPage(List<Object[]> rows, long firstIndex, boolean hasMore) {

    public ResultPage {
        // A null list becomes an empty one, so size and isEmpty never fail.
        rows = rows == null ? List.of() : List.copyOf(rows);
    }

    public static ResultPage empty() {
        return new ResultPage(List.of(), 0, false);
    }

    public int size() {
        return rows.size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }
}
