/*
 * Turns a column's JDBC type code into the type name a target product uses in DDL. forTarget
 * switches first on the code and then on the target family, and builds sized names through sized
 * and decimal. When no translation applies (no target, a generic target, the same product, or an
 * unlisted code), it falls back to sameProduct. sameProduct reuses the name the driver reported
 * and adds a length or precision only where takesALength or takesPrecision allow it. The class
 * holds no state.
 */
package io.drarivan.database.dialect;

import io.drarivan.database.metadata.ColumnInfo;

import java.sql.Types;
import java.util.Locale;

/**
 * Translate a column's type from one product's vocabulary into another's.
 *
 * <p>It works from the JDBC type code. A type with no mapping keeps the name
 * its own product reported; {@link #isTranslatable} tells which types cannot
 * be carried across products at all.
 */
public final class TypeMapping {

    private TypeMapping() {
    }

    /**
     * The target product's spelling of this column's type, sized and scaled as
     * the source column is. When the target is missing, generic or the source
     * itself, the source product's own spelling.
     */
    public static String forTarget(final ColumnInfo column, final DatabaseFamily source, final DatabaseFamily target) {
        // Copying within one product, or to an unknown one, keeps the source's own spelling, so
        // vendor-specific type names survive unchanged.
        if (target == null || target == source || target == DatabaseFamily.GENERIC) {
            return sameProduct(column);
        }

        final int size = column.size();
        final int scale = column.scale();

        // Cases that need a length go through sized, so a source size of 0 gets a fallback:
        // VARCHAR with size 0 becomes VARCHAR(255), and NCHAR with size 0 becomes NCHAR(1) on
        // Oracle.
        return switch (column.jdbcType()) {
            // Long text and LOB columns get each product's unbounded text type and drop the source
            // size; for example, a LONGTEXT column copied to SQL Server becomes NVARCHAR(MAX).
            case Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.CLOB, Types.NCLOB -> switch (target) {
                case MYSQL, MARIADB -> "LONGTEXT";
                case ORACLE, DB2 -> "CLOB";
                case SQLSERVER -> "NVARCHAR(MAX)";
                default -> "TEXT";
            };
            case Types.NCHAR -> switch (target) {
                case ORACLE, SQLSERVER -> sized("NCHAR", size, 1);
                case DB2 -> sized("GRAPHIC", size, 1);
                default -> sized("CHAR", size, 1);
            };
            case Types.NVARCHAR -> switch (target) {
                case SQLSERVER -> sized("NVARCHAR", size, 255);
                case ORACLE -> sized("NVARCHAR2", size, 255);
                case DB2 -> sized("VARGRAPHIC", size, 255);
                default -> sized("VARCHAR", size, 255);
            };
            case Types.CHAR -> sized(target == DatabaseFamily.DB2 ? "CHAR" : "CHAR", size, 1);
            case Types.VARCHAR -> switch (target) {
                case ORACLE -> sized("VARCHAR2", size, 255);
                default -> sized("VARCHAR", size, 255);
            };
            // TINYINT becomes SMALLINT on PostgreSQL and DB2, and NUMBER(3) on Oracle.
            case Types.TINYINT -> switch (target) {
                case ORACLE -> "NUMBER(3)";
                case DB2, POSTGRESQL -> "SMALLINT";
                default -> "TINYINT";
            };
            case Types.SMALLINT -> target == DatabaseFamily.ORACLE ? "NUMBER(5)" : "SMALLINT";
            case Types.INTEGER -> switch (target) {
                case ORACLE -> "NUMBER(10)";
                case MYSQL, MARIADB, SQLSERVER -> "INT";
                default -> "INTEGER";
            };
            case Types.BIGINT -> target == DatabaseFamily.ORACLE ? "NUMBER(19)" : "BIGINT";
            case Types.NUMERIC, Types.DECIMAL -> decimal(target, size, scale);
            // FLOAT and DOUBLE both map to the target's double-precision type, which is plain
            // FLOAT on SQL Server.
            case Types.FLOAT, Types.DOUBLE -> switch (target) {
                case ORACLE -> "BINARY_DOUBLE";
                case MYSQL, MARIADB -> "DOUBLE";
                case SQLSERVER -> "FLOAT";
                default -> "DOUBLE PRECISION";
            };
            case Types.REAL -> switch (target) {
                case ORACLE -> "BINARY_FLOAT";
                case MYSQL, MARIADB -> "FLOAT";
                default -> "REAL";
            };
            // Targets handled here without BOOLEAN get a small number instead: TINYINT(1) on MySQL
            // and MariaDB, NUMBER(1) on Oracle, and SMALLINT on DB2.
            case Types.BIT, Types.BOOLEAN -> switch (target) {
                case MYSQL, MARIADB -> "TINYINT(1)";
                case ORACLE -> "NUMBER(1)";
                case SQLSERVER -> "BIT";
                case DB2 -> "SMALLINT";
                default -> "BOOLEAN";
            };
            case Types.DATE -> "DATE";
            case Types.TIME, Types.TIME_WITH_TIMEZONE -> target == DatabaseFamily.ORACLE ? "DATE" : "TIME";
            // The time-zone variants get the same names as the plain types, so the zone is not
            // carried into any target.
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> switch (target) {
                case MYSQL, MARIADB -> "DATETIME";
                case SQLSERVER -> "DATETIME2";
                default -> "TIMESTAMP";
            };
            case Types.LONGVARBINARY, Types.BLOB -> switch (target) {
                case SQLSERVER -> "VARBINARY(MAX)";
                case MYSQL, MARIADB -> "LONGBLOB";
                case ORACLE, DB2 -> "BLOB";
                default -> "BYTEA";
            };
            case Types.VARBINARY -> switch (target) {
                // RAW falls back to 2000 when the size is unknown, where the other VARBINARY
                // spellings fall back to 255.
                case ORACLE -> sized("RAW", size, 2000);
                // DB2 spells binary as a character type marked FOR BIT DATA: a VARBINARY of size
                // 16 becomes VARCHAR(16) FOR BIT DATA.
                case DB2 -> sized("VARCHAR", size, 255) + " FOR BIT DATA";
                case POSTGRESQL -> "BYTEA";
                default -> sized("VARBINARY", size, 255);
            };
            case Types.BINARY -> switch (target) {
                case ORACLE -> sized("RAW", size, 2000);
                case DB2 -> sized("CHAR", size, 1) + " FOR BIT DATA";
                case POSTGRESQL -> "BYTEA";
                default -> sized("BINARY", size, 1);
            };
            // Any code not listed above, including every code isTranslatable rejects, keeps the
            // source product's spelling.
            default -> sameProduct(column);
        };
    }

    /**
     * Whether the type can be carried across products at all: OTHER, STRUCT,
     * ARRAY, SQLXML and NULL cannot.
     */
    public static boolean isTranslatable(final ColumnInfo column) {
        // For these codes forTarget returns the source spelling unchanged, so callers check this
        // first to tell a real translation from a pass-through.
        return column.jdbcType() != Types.OTHER
                && column.jdbcType() != Types.STRUCT
                && column.jdbcType() != Types.ARRAY
                && column.jdbcType() != Types.SQLXML
                && column.jdbcType() != Types.NULL;
    }

    /** The type as its own product reports it, sized where the name takes a size. */
    private static String sameProduct(final ColumnInfo column) {
        // A null type name is treated as empty, and an empty or blank name is returned as it is.
        final String type = column.typeName() == null ? "" : column.typeName();
        // A driver that reports the spelling with its size already attached
        // needs no help.
        if (type.isBlank() || type.indexOf('(') >= 0) {
            return type;
        }
        // For example, a VARCHAR column of size 40 gives VARCHAR(40). A TEXT column of size 65535
        // stays TEXT, because takesALength rejects it. DECIMAL with size 10 and scale 2 gives
        // DECIMAL(10,2).
        return switch (column.jdbcType()) {
            case Types.LONGNVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.VARBINARY,
                 Types.BINARY, Types.LONGVARCHAR, Types.CHAR, Types.VARCHAR ->
                    takesALength(type) && column.size() > 0 ? type + "(" + column.size() + ")" : type;
            case Types.NUMERIC, Types.DECIMAL ->
                    takesPrecision(type) && column.size() > 0
                            ? type + "(" + column.size() + "," + column.scale() + ")" : type;
            default -> type;
        };
    }

    /** Whether this type name takes a precision and scale. */
    public static boolean takesPrecision(final String type) {
        // DECIMAL and NUMERIC match anywhere in the name, so a name like UNSIGNED DECIMAL counts.
        // NUMBER and DEC match only as the whole name.
        final String spelling = type.toUpperCase(Locale.ROOT);
        return spelling.contains("DECIMAL") || spelling.contains("NUMERIC")
                || spelling.equals("NUMBER") || spelling.equals("DEC");
    }

    /**
     * The answer is decided by exclusion: a name containing TEXT, LOB (which covers BLOB and
     * CLOB), IMAGE, XML, JSON or BYTEA takes no length, and every other name does.
     */
    public static boolean takesALength(final String type) {
        final String spelling = type.toUpperCase(Locale.ROOT);
        return !spelling.contains("TEXT") && !spelling.contains("LOB") && !spelling.contains("IMAGE")
                && !spelling.contains("XML") && !spelling.contains("JSON") && !spelling.contains("BYTEA");
    }

    private static String decimal(final DatabaseFamily target, final int size, final int scale) {
        final String name = target == DatabaseFamily.ORACLE ? "NUMBER"
                : target == DatabaseFamily.POSTGRESQL ? "NUMERIC" : "DECIMAL";
        // An unknown precision falls back to 38, and a negative scale is raised to 0; size 0 with
        // scale -1 on PostgreSQL gives NUMERIC(38,0).
        final int precision = size > 0 ? size : 38;
        return name + "(" + precision + "," + Math.max(scale, 0) + ")";
    }

    private static String sized(final String name, final int size, final int fallback) {
        // A size of 0 or less uses the fallback: sized("RAW", 0, 2000) gives RAW(2000).
        final int length = size > 0 ? size : fallback;
        return name + "(" + length + ")";
    }
}
