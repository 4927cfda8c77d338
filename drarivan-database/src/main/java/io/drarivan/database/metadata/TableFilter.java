package io.drarivan.database.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Selects tables from {@link SchemaContents} by name and column criteria.
 *
 * <p>Criteria combine conjunctively: with both a name pattern and column names,
 * a table must match the pattern in its name AND contain every pattern in its
 * columns. A table where some column pattern matches no column is excluded.
 *
 * <p>Pure and stateless, so selection is testable with no database.
 */
public final class TableFilter {

    /**
     * The filter criteria. {@code namePattern} is a case-insensitive substring
     * of the table name; empty matches every name.
     */
    public record Criteria(String namePattern, List<String> columnNames, boolean includeViews) {
        public Criteria {
            // A null pattern becomes "", which matches every name. Surrounding whitespace is
            // stripped.
            namePattern = namePattern == null ? "" : namePattern.strip();
            // Column names are stripped, and blank ones are dropped, so a list of blanks counts as
            // no column criteria.
            columnNames = columnNames == null
                    ? List.of()
                    : columnNames.stream().map(String::strip).filter(name -> !name.isEmpty()).toList();
        }

        /** Whether neither a name pattern nor column names were given. */
        public boolean isEmpty() {
            return namePattern.isEmpty() && columnNames.isEmpty();
        }
    }

    /** A table selected by a {@link Criteria}, with the columns that justified it. */
    public record Match(TableInfo table, List<String> matched) {
        public Match {
            matched = matched == null ? List.of() : List.copyOf(matched);
        }
    }

    private TableFilter() {
    }

    /**
     * The subset of {@code contents} matching {@code criteria}, tables in their
     * reader order. Empty criteria select every table (views only when
     * {@code includeViews} is set).
     */
    public static List<Match> apply(SchemaContents contents, Criteria criteria) {
        List<Match> matches = new ArrayList<>();
        // null contents give an empty list; a null criteria still throws below.
        if (contents == null) {
            return matches;
        }
        // The pattern is lowercased once with Locale.ROOT, and each name is lowercased the same
        // way, so the match ignores case.
        String name = criteria.namePattern().toLowerCase(Locale.ROOT);
        for (TableInfo table : contents.tables()) {
            // Only views are excluded by includeViews; system tables always pass this check.
            if (table.isView() && !criteria.includeViews()) {
                continue;
            }
            // This is a substring test, e.g. "ord" matches both ORDERS and SALES_ORDER.
            if (!name.isEmpty() && !table.name().name().toLowerCase(Locale.ROOT).contains(name)) {
                continue;
            }
            List<String> matched = matchedColumns(table, criteria.columnNames());
            // null means some column pattern matched nothing, so the table is left out.
            if (matched == null) {
                continue;
            }
            matches.add(new Match(table, matched));
        }
        return matches;
    }

    /**
     * The columns of {@code table} that justify selecting it, or {@code null}
     * when some pattern matches none. No column patterns always justifies an
     * empty column list.
     */
    private static List<String> matchedColumns(TableInfo table, List<String> wanted) {
        if (wanted.isEmpty()) {
            return List.of();
        }
        // Columns keep the order they were first found in, without repeats. For patterns "id" and
        // "cust_id" over columns ID and CUST_ID, the result is [ID, CUST_ID].
        List<String> matched = new ArrayList<>();
        for (String pattern : wanted) {
            String needle = pattern.toLowerCase(Locale.ROOT);
            List<String> found = table.columns().stream()
                    .map(ColumnInfo::name)
                    .filter(column -> column.toLowerCase(Locale.ROOT).contains(needle))
                    .toList();
            if (found.isEmpty()) {
                // The first pattern with no match rejects the table; later patterns are not tried.
                return null;
            }
            found.forEach(column -> {
                if (!matched.contains(column)) {
                    matched.add(column);
                }
            });
        }
        return matched;
    }
}
