package io.drarivan.database.search;

import io.drarivan.database.metadata.ColumnInfo;

import java.math.BigDecimal;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * One value to look for and what to look for it as.
 *
 * <p>A term is text, a number or a date, matched as "contains", "is" or "between":
 *
 * <ul>
 *   <li><strong>Text</strong> is compared without regard to case, either whole or as contained
 *       in the column.</li>
 *   <li><strong>A number</strong> is parsed as a decimal and compared exactly.</li>
 *   <li><strong>A date</strong> is parsed as an ISO date ({@code 2026-08-10}) and written into the
 *       {@code WHERE} as the dialect's own literal.</li>
 * </ul>
 */
public record SearchTerm(Kind kind, Match match, String first, String second) {

    public enum Kind {
        /**
         * The labels are what describe() and problem() print, as in "Number cannot be searched
         * with 'contains'".
         */
        TEXT("Text"), NUMBER("Number"), DATE("Date");

        private final String label;

        Kind(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum Match {
        CONTAINS("contains"),
        EQUALS("is"),
        BETWEEN("between");

        private final String label;

        Match(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public SearchTerm {
        // Stripped so that a value of only spaces counts as missing, and " 42 " parses as 42.
        first = first == null ? "" : first.strip();
        second = second == null ? "" : second.strip();
    }

    /** A term built from a single value. */
    public static SearchTerm of(Kind kind, Match match, String value) {
        return new SearchTerm(kind, match, value, "");
    }

    /** A term built as a range, from {@code from} to {@code to}. */
    public static SearchTerm between(Kind kind, String from, String to) {
        return new SearchTerm(kind, Match.BETWEEN, from, to);
    }

    public boolean isComplete() {
        // second matters only for BETWEEN; otherwise it is ignored.
        return !first.isEmpty() && (match != Match.BETWEEN || !second.isEmpty());
    }

    /**
     * What is wrong with the term, in readable words; empty when it is valid.
     *
     * <p>Unlike {@link #isComplete()}, this also rejects terms that are complete but cannot be
     * searched, such as 'contains' on a number or a value that does not parse.</p>
     */
    public java.util.Optional<String> problem() {
        if (!isComplete()) {
            return java.util.Optional.of("fill in the value"
                    + (match == Match.BETWEEN ? "s" : ""));
        }
        // 'contains' only makes sense for text
        if (match == Match.CONTAINS && kind != SearchTerm.Kind.TEXT) {
            return java.util.Optional.of(
                    kind + " cannot be searched with 'contains'");
        }
        try {
            // Called only for its exception; the parsed values are discarded.
            values();
        } catch (io.drarivan.core.DrarivanException e) {
            return java.util.Optional.of(e.getMessage());
        }
        return java.util.Optional.empty();
    }

    /**
     * The values ready to be used: one for a single value, two for {@code BETWEEN}. A date as a
     * {@link LocalDate}, a number as a {@link BigDecimal}, text as written.
     *
     * @throws io.drarivan.core.DrarivanException when a value does not belong to the term
     */
    public Object[] values() {
        return match == Match.BETWEEN
                ? new Object[]{parse(first), parse(second)}
                : new Object[]{parse(first)};
    }

    private Object parse(String text) {
        return switch (kind) {
            case TEXT -> text;
            case NUMBER -> number(text);
            case DATE -> date(text);
        };
    }

    private static BigDecimal number(String text) {
        try {
            // Accepts forms such as "-0.5", "+7" and "1E3"; "1,000" is not a number.
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new io.drarivan.core.DrarivanException("'" + text + "' is not a number");
        }
    }

    /** Parses an ISO date. */
    private static LocalDate date(String text) {
        try {
            // ISO form only: "2026-8-10" and "10/08/2026" are rejected, as is a day the month does
            // not have, such as 2026-02-30.
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            throw new io.drarivan.core.DrarivanException(
                    "'" + text + "' is not a date; write it as 2026-08-10");
        }
    }

    /** Whether the column can be asked this value (a TEXT compared to a number is nonsense). */
    public boolean fits(ColumnInfo column) {
        return switch (kind) {
            case TEXT -> isText(column.jdbcType());
            case NUMBER -> isNumber(column.jdbcType());
            case DATE -> isDate(column.jdbcType());
        };
    }

    /**
     * These type lists decide which columns each kind can search at all; a type in none of them is
     * never searched.
     */
    static boolean isText(int jdbcType) {
        return switch (jdbcType) {
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR,
                    Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB -> true;
            default -> false;
        };
    }

    static boolean isNumber(int jdbcType) {
        return switch (jdbcType) {
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
                    Types.FLOAT, Types.REAL, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL -> true;
            default -> false;
        };
    }

    static boolean isDate(int jdbcType) {
        return switch (jdbcType) {
            case Types.DATE, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> true;
            default -> false;   // TIME has no date to look for
        };
    }

    /** Whether the column also has a time (if not, whole days are compared). */
    static boolean hasTime(int jdbcType) {
        // DATE columns are compared by whole day; only these two types have a time to range over.
        return jdbcType == Types.TIMESTAMP || jdbcType == Types.TIMESTAMP_WITH_TIMEZONE;
    }

    /** A short description, such as "Text contains x" or "Date between a and b". */
    public String describe() {
        // For example "Number is 42" or "Date between 2026-08-01 and 2026-08-10".
        return match == Match.BETWEEN
                ? kind + " between " + first + " and " + second
                : kind + " " + match + " " + first;
    }
}
