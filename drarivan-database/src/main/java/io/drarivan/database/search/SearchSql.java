package io.drarivan.database.search;

import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.dml.SqlLiteral;
import io.drarivan.database.metadata.ColumnInfo;
import io.drarivan.database.metadata.TableInfo;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Compiles a {@link SearchCriteria} into SQL for one table, and says which of its columns the
 * criteria got to search at all. Pure: dialect in, SQL out, nothing else.
 *
 * <p>What a column is asked depends on what it is. A text value is compared without regard to
 * case. A number is compared exactly (a cents value that is off by a rounding error is not
 * 'close'). A date is a range when it has a time, and an exact day when it does not:
 * {@code = '2026-08-10'} against a datetime column is {@code = '2026-08-10 00:00:00'}, that is,
 * only the rows made at midnight.</p>
 */
public final class SearchSql {

    private SearchSql() {}

    /**
     * The {@code WHERE} condition that finds the rows, or empty when the table offers the criteria
     * nowhere to search.
     */
    public static Optional<String> whereFor(TableInfo table, SearchCriteria criteria,
                                             DatabaseFamily family) {
        if (table == null || criteria.isEmpty()) return Optional.empty();

        List<String> parts = new ArrayList<>();
        for (SearchTerm term : criteria.terms()) {
            String condition = conditionFor(term, table.columns(), family);
            if (condition.isEmpty()) {
                // A term with no column in the table constrains a table it can say nothing about:
                // under AND that table cannot match at all, under OR it simply is not searched by it.
                if (criteria.matchAll()) return Optional.empty();
                continue;
            }
            parts.add(condition);
        }
        // Under OR, a table where no term fits any column gets no condition, and the caller skips
        // it.
        if (parts.isEmpty()) return Optional.empty();

        // One condition per line, so that the generated query stays readable.
        String joined = String.join(
                criteria.matchAll() ? "\n  AND " : "\n   OR ", parts);
        return Optional.of(joined);
    }

    /** {@code SELECT 1 FROM <table> WHERE ...}: the statement actually run to count. */
    public static Optional<String> probeFor(TableInfo table, SearchCriteria criteria,
                                             DatabaseFamily family) {
        // Selecting a constant keeps the counting probe from reading any column's data.
        return whereFor(table, criteria, family).map(where ->
                "SELECT 1 FROM " + table.name().schemaQualified() + "\nWHERE " + where);
    }

    /** {@code SELECT * FROM <table> WHERE ...}: the rows themselves. */
    public static Optional<String> queryFor(TableInfo table, SearchCriteria criteria,
                                             DatabaseFamily family) {
        return whereFor(table, criteria, family).map(where ->
                "SELECT * FROM " + table.name().schemaQualified() + "\nWHERE " + where);
    }

    /**
     * The columns that at least one term of the criteria can be asked of.
     */
    public static List<String> searchedColumns(TableInfo table, SearchCriteria criteria) {
        List<String> names = new ArrayList<>();
        if (table == null) return names;
        for (SearchTerm term : criteria.terms()) {
            for (ColumnInfo column : table.columns()) {
                // Each column is listed once, in the order the first term that fits it met it.
                if (term.fits(column) && !names.contains(column.name())) names.add(column.name());
            }
        }
        return names;
    }

    private static String conditionFor(SearchTerm term, List<ColumnInfo> columns,
                                        DatabaseFamily family) {
        List<String> columnConditions = new ArrayList<>();
        for (ColumnInfo column : columns) {
            if (!term.fits(column)) continue;
            columnConditions.add(comparison(term, SqlLiteral.identifier(column.name(), family),
                    column.jdbcType(), family));
        }
        if (columnConditions.isEmpty()) return "";
        if (columnConditions.size() == 1) return columnConditions.get(0);
        // The parentheses keep a term's columns one unit when terms are joined with AND: "(a OR b)
        // AND c", not "a OR (b AND c)".
        return "(" + String.join(" OR ", columnConditions) + ")";
    }

    private static String comparison(SearchTerm term, String column, int jdbcType, DatabaseFamily family) {
        Object[] values = term.values();
        return switch (term.kind()) {
            // values() throws on a number or date that does not parse. problem() is where that is
            // caught, so a term reaching here must already pass it. 'contains' on a number or a
            // date falls to the exact comparison.
            case TEXT -> textComparison(term, column, (String) values[0]);
            case NUMBER -> term.match() == SearchTerm.Match.BETWEEN
                    ? column + " BETWEEN " + number(values[0]) + " AND " + number(values[1])
                    : column + " = " + number(values[0]);
            case DATE -> dateComparison(term, column, jdbcType, values, family);
        };
    }

    /**
     * Caseless by folding <em>both sides</em>: the criterion upper-cased in Java (literal) and
     * the column upper-cased in the {@code WHERE}.
     */
    private static String textComparison(SearchTerm term, String column, String value) {
        // Locale.ROOT keeps the folding independent of the default locale; under a Turkish one "i"
        // would become a dotted capital I.
        String folded = value.toUpperCase(Locale.ROOT);
        // 'contains' wraps the escaped value in %: "50%" becomes '%50~%%' with ESCAPE '~'.
        if (term.match() == SearchTerm.Match.EQUALS) {
            return "UPPER(" + column + ") = " + SqlLiteral.text(folded);
        }
        // %, _ and the escape character itself are escaped in the literal, with an explicit ESCAPE.
        return "UPPER(" + column + ") LIKE " + SqlLiteral.text("%" + escapeLike(folded) + "%")
                + " ESCAPE '" + LIKE_ESCAPE + "'";
    }

    /**
     * {@code = 42.5} against a {@code DECIMAL(8,2)} still matches 42.50: the column normalizes.
     */
    private static String number(Object value) {
        // toPlainString keeps exponent notation out of the SQL: a value parsed from "1E3" is
        // written 1000.
        return ((BigDecimal) value).toPlainString();
    }

    private static String dateComparison(SearchTerm term, String column, int jdbcType,
                                          Object[] values, DatabaseFamily family) {
        LocalDate from = (LocalDate) values[0];
        // On a date-only column an inclusive BETWEEN already covers both whole days.
        if (!SearchTerm.hasTime(jdbcType)) {
            return term.match() == SearchTerm.Match.BETWEEN
                    ? column + " BETWEEN " + date(from, family) + " AND "
                            + date((LocalDate) values[1], family)
                    : column + " = " + date(from, family);
        }
        // A column with time: the day is the range [day, next day). An inclusive upper bound would
        // also match the rows at midnight of the following day.
        LocalDate until = term.match() == SearchTerm.Match.BETWEEN
                ? ((LocalDate) values[1]).plusDays(1) : from.plusDays(1);
        // Between 2026-08-01 and 2026-08-10 becomes >= 2026-08-01 AND < 2026-08-11, so the whole
        // of the last day is included.
        return "(" + column + " >= " + date(from, family)
                + " AND " + column + " < " + date(until, family) + ")";
    }

    private static String date(LocalDate value, DatabaseFamily family) {
        // The dialect's own literal
        return SqlLiteral.format(java.sql.Date.valueOf(value), family);
    }

    /** The one character that escapes {@code %}, {@code _} and itself inside a {@code LIKE} pattern. */
    private static final char LIKE_ESCAPE = '~';

    static String escapeLike(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // Escaping the escape character too keeps a '~' in the value from escaping the
            // character after it: "a_b~" becomes "a~_b~~".
            if (c == '%' || c == '_' || c == LIKE_ESCAPE) out.append(LIKE_ESCAPE);
            out.append(c);
        }
        return out.toString();
    }
}
