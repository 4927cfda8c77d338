/*
 * Turns text typed for a column into the Java value that matches the column's JDBC type code. The
 * switch in parse picks one helper per type family. Each helper catches its own parse failure and
 * rethrows it through invalid, so a caller only ever sees a DatabaseException that names the
 * column and the rejected text.
 */
package io.drarivan.database.dml;

import io.drarivan.database.DatabaseException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Locale;

public final class ValueParser {

    private ValueParser() {
    }

    /**
     * Parses {@code text} into the Java type for a column of {@code jdbcType}.
     *
     * @param column named only in the error message
     * @throws DatabaseException when the text is not valid for the type
     */
    public static Object parse(String text, int jdbcType, String column) {
        // The numeric and date parsers reject surrounding spaces, so the value is stripped first.
        // The default branch still returns the original, unstripped text.
        String value = text.strip();
        return switch (jdbcType) {
            case Types.BIGINT -> longValue(value, column);
            // Values outside the int range also fail. For example, 3000000000 for an INTEGER
            // column throws NumberFormatException and is reported as not a whole number.
            case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> integer(value, column);
            // Floating types also become BigDecimal, so "1.5" stays exact and "1e3" is accepted.
            case Types.DECIMAL, Types.NUMERIC, Types.FLOAT, Types.DOUBLE, Types.REAL ->
                    decimal(value, column);
            case Types.BIT, Types.BOOLEAN -> bool(value, column);
            case Types.DATE -> date(value, column);
            case Types.TIME, Types.TIME_WITH_TIMEZONE -> time(value, column);
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> timestamp(value, column);
            // Anything else: the text as typed is the value.
            default -> text;
        };
    }

    private static Object integer(String v, String column) {
        try {
            return Integer.valueOf(v);
        } catch (NumberFormatException e) {
            throw invalid(column, v, "a whole number");
        }
    }

    private static Object longValue(String v, String column) {
        try {
            return Long.valueOf(v);
        } catch (NumberFormatException e) {
            throw invalid(column, v, "a whole number");
        }
    }

    private static Object decimal(String v, String column) {
        try {
            return new BigDecimal(v);
        } catch (NumberFormatException e) {
            throw invalid(column, v, "a number");
        }
    }

    private static Object bool(String v, String column) {
        // Matching ignores case under the root locale, so "YES" and "T" both give TRUE.
        return switch (v.toLowerCase(Locale.ROOT)) {
            case "true", "1", "yes", "y", "t" -> Boolean.TRUE;
            case "false", "0", "no", "n", "f" -> Boolean.FALSE;
            default -> throw invalid(column, v, "true or false");
        };
    }

    private static Object date(String v, String column) {
        try {
            return Date.valueOf(LocalDate.parse(v));
        } catch (RuntimeException e) {
            throw invalid(column, v, "a date as yyyy-MM-dd");
        }
    }

    private static Object time(String v, String column) {
        try {
            return Time.valueOf(LocalTime.parse(v));
        } catch (RuntimeException e) {
            throw invalid(column, v, "a time as HH:mm:ss");
        }
    }

    private static Object timestamp(String v, String column) {
        // One separator lets "yyyy-MM-dd HH:mm:ss" and its ISO form both parse.
        String normalised = v.replace(' ', 'T');
        // After the space becomes 'T', "2020-01-01 10:00:00" parses the same as its ISO form.
        try {
            return Timestamp.valueOf(LocalDateTime.parse(normalised));
        } catch (RuntimeException e) {
            throw invalid(column, v, "a timestamp as yyyy-MM-dd HH:mm:ss");
        }
    }

    /**
     * Returns the exception rather than throwing it, so the bool switch can write throw
     * invalid(...) as a case result.
     */
    private static DatabaseException invalid(String column, String value, String expected) {
        return new DatabaseException(column + ": '" + value + "' is not " + expected + ".");
    }
}
