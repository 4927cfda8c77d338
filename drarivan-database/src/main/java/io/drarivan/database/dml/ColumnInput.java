/*
 * Checks text meant for a column against the column's JDBC type, precision and scale. isTypable is
 * the lenient check for input still being typed, while problem checks the finished, stripped value
 * and returns a one-sentence reason when the value will be refused. Both share maxLength and the
 * type predicates, and problem hands numbers to integerProblem or decimalProblem. Length limits
 * apply only to text columns, and digit limits only to fixed-point numbers.
 */
package io.drarivan.database.dml;

import io.drarivan.database.exec.ColumnDescriptor;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Optional;

/**
 * What a column will hold, checked before anything sends it there.
 *
 * <p>The same rules are applied as someone types ({@link #isTypable}) and
 * before a value is sent ({@link #problem}).
 */
public final class ColumnInput {

    private ColumnInput() {
    }

    /**
     * The length a text column allows, or 0 when the column is not text.
     */
    public static int maxLength(final ColumnDescriptor column) {
        // A text column's precision is its length; every other column returns 0, which both
        // callers read as no limit.
        return isText(column) ? column.precision() : 0;
    }

    /**
     * Whether this text is acceptable while typing: within the column's length,
     * and for numeric columns made only of a sign, digits and, for decimals, a
     * point, with no more digits than the column allows.
     */
    public static boolean isTypable(final ColumnDescriptor column, final String text) {
        // Empty text is always typable; whether an empty value is allowed is decided only by
        // problem.
        if (text == null || text.isEmpty()) {
            return true;
        }
        final int max = maxLength(column);
        if (max > 0 && text.length() > max) {
            return false;
        }
        if (isInteger(column)) {
            // The star lets partial input such as a lone minus sign through; integerProblem later
            // requires at least one digit.
            return text.matches("-?\\d*");
        }
        if (isDecimal(column)) {
            // "-12." is still accepted while typing. withinDigitCounts then bounds the digits: for
            // DECIMAL(5,2), "123.45" passes, while "1234" fails because it has 4 digits before the
            // point and only 3 are allowed.
            return text.matches("-?\\d*\\.?\\d*") && withinDigitCounts(column, text);
        }
        return true;
    }

    /** Nothing to say, or one sentence saying why the value will be refused. */
    public static Optional<String> problem(final ColumnDescriptor column, final String text, final boolean required) {
        // Stripping first means whitespace-only input counts as empty, and lengths are measured
        // without the surrounding spaces.
        final String value = text == null ? "" : text.strip();

        if (value.isEmpty()) {
            // Empty is refused only when the caller marks the value required and the column
            // rejects NULL; any other empty value has no problem.
            return required && !column.nullable()
                    ? Optional.of(column.label() + " cannot be empty: the column does not accept NULL.")
                    : Optional.empty();
        }

        final int max = maxLength(column);
        if (max > 0 && value.length() > max) {
            return Optional.of(column.label() + " holds at most " + max
                    + " characters; this is " + value.length() + ".");
        }

        if (isInteger(column)) {
            return integerProblem(column, value);
        }
        if (isDecimal(column)) {
            return decimalProblem(column, value);
        }
        return Optional.empty();
    }

    private static Optional<String> integerProblem(final ColumnDescriptor column, final String value) {
        if (!value.matches("-?\\d+")) {
            return Optional.of(column.label() + " takes a whole number; '" + value + "' is not one.");
        }
        final long number;
        try {
            // Parsing as a long refuses values beyond the long range, such as a 20-digit number,
            // before the type's own range is checked.
            number = Long.parseLong(value);
        } catch (final NumberFormatException tooLarge) {
            return Optional.of(column.label() + " is larger than this column can hold.");
        }
        // The bounds come from the JDBC type alone; BIGINT falls to the default branch, which is
        // the full long range.
        final long minimum = minimumOf(column.jdbcType());
        final long maximum = maximumOf(column.jdbcType());
        if (number < minimum || number > maximum) {
            return Optional.of(column.label() + " takes a value between " + minimum
                    + " and " + maximum + "; this is " + number + ".");
        }
        return Optional.empty();
    }

    private static Optional<String> decimalProblem(final ColumnDescriptor column, final String value) {
        final BigDecimal number;
        try {
            number = new BigDecimal(value);
        } catch (final NumberFormatException e) {
            return Optional.of(column.label() + " takes a number; '" + value + "' is not one.");
        }
        // When the column reports no precision, or is floating-point, any parsable number is
        // accepted.
        if (column.precision() <= 0 || isFloating(column)) {
            return Optional.empty();
        }
        // BigDecimal's scale counts trailing zeros, so "1.50" has scale 2 and is refused for a
        // column with scale 1.
        if (number.scale() > column.scale()) {
            return Optional.of(column.label() + " keeps " + column.scale()
                    + " decimal place(s); this has " + number.scale() + ".");
        }
        // Digits before the point are precision minus scale: "123.45" has precision 5 and scale 2,
        // so 3. That fits DECIMAL(5,2), which allows 3, while "1234.5" has 4 and is refused.
        final int beforeThePoint = number.precision() - number.scale();
        final int allowed = column.precision() - column.scale();
        if (beforeThePoint > allowed) {
            return Optional.of(column.label() + " holds " + allowed
                    + " digit(s) before the decimal point; this has " + beforeThePoint + ".");
        }
        return Optional.empty();
    }

    /**
     * Whether the digits before and after the point fit the column's precision
     * and scale; always true when the column reports no precision or is
     * floating-point.
     */
    private static boolean withinDigitCounts(final ColumnDescriptor column, final String text) {
        if (column.precision() <= 0 || isFloating(column)) {
            return true;
        }
        // Only the leading sign is removed; the caller's pattern already allows at most one point.
        final String digits = text.startsWith("-") ? text.substring(1) : text;
        final int point = digits.indexOf('.');
        // For example, "-12.345" gives the digits "12.345" with the point at index 2, so before is
        // 2 and after is 3.
        final int before = point < 0 ? digits.length() : point;
        final int after = point < 0 ? 0 : digits.length() - point - 1;
        return before <= column.precision() - column.scale()
                && after <= column.scale();
    }

    private static boolean isText(final ColumnDescriptor column) {
        return switch (column.jdbcType()) {
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR,
                 Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR -> true;
            default -> false;
        };
    }

    private static boolean isInteger(final ColumnDescriptor column) {
        return switch (column.jdbcType()) {
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> true;
            default -> false;
        };
    }

    private static boolean isDecimal(final ColumnDescriptor column) {
        return switch (column.jdbcType()) {
            case Types.NUMERIC, Types.DECIMAL, Types.DOUBLE, Types.FLOAT, Types.REAL -> true;
            default -> false;
        };
    }

    private static boolean isFloating(final ColumnDescriptor column) {
        return switch (column.jdbcType()) {
            case Types.DOUBLE, Types.FLOAT, Types.REAL -> true;
            default -> false;
        };
    }

    private static long minimumOf(final int jdbcType) {
        return switch (jdbcType) {
            case Types.TINYINT -> Byte.MIN_VALUE;
            case Types.SMALLINT -> Short.MIN_VALUE;
            case Types.INTEGER -> Integer.MIN_VALUE;
            default -> Long.MIN_VALUE;
        };
    }

    private static long maximumOf(final int jdbcType) {
        return switch (jdbcType) {
            case Types.TINYINT -> 255;
            case Types.SMALLINT -> Short.MAX_VALUE;
            case Types.INTEGER -> Integer.MAX_VALUE;
            default -> Long.MAX_VALUE;
        };
    }
}
