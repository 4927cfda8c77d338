package io.drarivan.database.exec;

/**
 * The shape of one result column.
 *
 * <p>{@link #isFromTable()} tells whether the column is taken from a named
 * column of a named table.
 */
public record ColumnDescriptor(
        String label,
        String name,
        String schema,
        String table,
        String typeName,
        int jdbcType,
        String className,
        boolean nullable,
        int precision,
        int scale
) {

    /** Convenience constructor for a column whose size is unknown. */
    public ColumnDescriptor(String label, String name, String schema, String table, String typeName,
                             int jdbcType, String className, boolean nullable) {
        // Precision and scale of 0 stand for unknown.
        this(label, name, schema, table, typeName, jdbcType, className, nullable, 0, 0);
    }

    /**
     * Null text becomes empty, so callers test isEmpty without null checks. Negative precision or
     * scale is clamped to 0.
     */
    public ColumnDescriptor {
        label     = label     == null ? "" : label;
        name      = name      == null ? "" : name;
        schema    = schema    == null ? "" : schema;
        table     = table     == null ? "" : table;
        typeName  = typeName  == null ? "" : typeName;
        className = className == null ? "" : className;
        precision = Math.max(precision, 0);
        scale     = Math.max(scale, 0);
    }

    /** True when both the table and the column name are known. */
    public boolean isFromTable() {
        // Both names must be non-empty. Either one missing means the column is not treated as from
        // a table.
        return table.isEmpty() == false && name.isEmpty() == false;
    }

    /** True for the JDBC binary types. */
    public boolean isBinary() {
        // CLOB and NCLOB are not binary here.
        return switch (jdbcType) {
            case java.sql.Types.BINARY, java.sql.Types.VARBINARY,
                 java.sql.Types.LONGVARBINARY, java.sql.Types.BLOB -> true;
            default -> false;
        };
    }

    /** True when the column is any of the numeric types. */
    public boolean isNumeric() {
        // BIT and BOOLEAN are not counted as numeric.
        return switch (jdbcType) {
            case java.sql.Types.TINYINT, java.sql.Types.SMALLINT, java.sql.Types.INTEGER,
                 java.sql.Types.BIGINT, java.sql.Types.FLOAT, java.sql.Types.REAL,
                 java.sql.Types.DOUBLE, java.sql.Types.NUMERIC, java.sql.Types.DECIMAL -> true;
            default -> false;
        };
    }
}
