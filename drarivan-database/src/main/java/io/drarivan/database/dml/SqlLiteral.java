package io.drarivan.database.dml;

import io.drarivan.database.DatabaseException;
import io.drarivan.database.dialect.DatabaseFamily;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

/**
 * Renders a Java value as a SQL literal for the dialect it will run against.
 */
public final class SqlLiteral {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private SqlLiteral() {
    }

    /**
     * @param value the runtime type is inspected, not any declared column type
     * @param family the database the text is going to
     */
    public static String format(Object value, DatabaseFamily family) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number n) {
            return number(n);
        }
        if (value instanceof Boolean b) {
            return bool(b, family);
        }
        if (value instanceof byte[] bytes) {
            return binary(bytes, family);
        }
        // Anything that is not a number, boolean, byte array or known temporal type is written as
        // text using its toString.
        return temporal(value, family).orElseGet(() -> text(String.valueOf(value)));
    }

    /** Single-quoted, with quotes doubled — the one escaping rule every dialect shares. */
    public static String text(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /** Quote an identifier for SQL Server or MySQL/MariaDB, doubling embedded quote characters; other
     *  dialects get the name unchanged, unless it is a reserved word. */
    public static String identifier(String name, DatabaseFamily family) {
        return switch (family) {
            case SQLSERVER -> "[" + name.replace("]", "]]") + "]";
            case MYSQL, MARIADB -> "`" + name.replace("`", "``") + "`";
            default -> DdlGenerator.isReserved(name) ? "\"" + name.replace("\"", "\"\"") + "\"" : name;
        };
    }

    private static String number(Number n) {
        // BigDecimal's toString produces scientific notation for large values, which is not a
        // valid literal in most dialects.
        if (n instanceof BigDecimal bd) {
            return bd.toPlainString();
        }
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new DatabaseException("Cannot write " + n + " as a SQL literal");
            }
        }
        if (n instanceof BigInteger || n instanceof Long || n instanceof Integer
                || n instanceof Short || n instanceof Byte) {
            return n.toString();
        }
        // Finite doubles, floats and other Number types pass through BigDecimal to avoid
        // exponents. For example, 1.5E-7 becomes 0.00000015 and 1.0E10 becomes 10000000000.
        return new BigDecimal(n.toString()).toPlainString();
    }

    private static String bool(boolean b, DatabaseFamily family) {
        return switch (family) {
            // These dialects have no boolean literal; bit values stand in.
            case SQLSERVER, ORACLE, DB2 -> b ? "1" : "0";
            default -> b ? "TRUE" : "FALSE";
        };
    }

    private static Optional<String> temporal(Object value, DatabaseFamily family) {
        String ansi = renderTemporal(value);
        if (ansi == null) {
            return Optional.empty();
        }
        // Oracle gets an explicit conversion with a matching format mask.
        if (family == DatabaseFamily.ORACLE) {
            // Of the three patterns, only the date pattern yields exactly 10 characters.
            boolean dateOnly = ansi.length() == 10;
            return Optional.of((dateOnly ? "TO_DATE" : "TO_TIMESTAMP")
                    + "('" + ansi + "', '" + (dateOnly ? "YYYY-MM-DD" : "YYYY-MM-DD HH24:MI:SS.FF3") + "')");
        }
        return Optional.of(text(ansi));
    }

    /** The value as ANSI {@code date} / {@code time} / {@code timestamp} text, or {@code null}
     *  when it is not temporal. */
    private static String renderTemporal(Object value) {
        if (value instanceof Date d) {
            return d.toLocalDate().format(DATE);
        }
        if (value instanceof Time t) {
            return t.toLocalTime().format(TIME);
        }
        if (value instanceof Timestamp ts) {
            // The SSS pattern truncates to milliseconds, so any finer fraction is lost.
            return ts.toLocalDateTime().format(TIMESTAMP);
        }
        if (value instanceof LocalDate ld) {
            return ld.format(DATE);
        }
        if (value instanceof LocalTime lt) {
            return lt.format(TIME);
        }
        if (value instanceof LocalDateTime ldt) {
            return ldt.format(TIMESTAMP);
        }
        if (value instanceof OffsetDateTime odt) {
            // The offset is dropped and the local clock time is kept.
            return odt.toLocalDateTime().format(TIMESTAMP);
        }
        return null;
    }

    private static String binary(byte[] bytes, DatabaseFamily family) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF cancels the sign extension of negative bytes, so byte -1 becomes
            // "FF". An empty array gives 0x, '\x'::bytea or X''.
            hex.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        // PostgreSQL reads X'..' as a bit string, which a bytea column refuses.
        return switch (family) {
            case SQLSERVER -> "0x" + hex;
            case POSTGRESQL -> "'\\x" + hex + "'::bytea";
            default -> "X'" + hex + "'";
        };
    }
}
