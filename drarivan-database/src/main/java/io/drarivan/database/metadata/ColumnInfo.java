package io.drarivan.database.metadata;

/**
 * A single table column.
 *
 * @param name           column name
 * @param position       ordinal position
 * @param typeName       database type name, possibly engine-specific
 * @param jdbcType       {@link java.sql.Types} code
 * @param size           declared size/length, or 0 when not applicable
 * @param scale          numeric scale, or 0 when not applicable
 * @param nullable       whether the column accepts NULLs
 * @param defaultValue   textual default expression, or empty
 * @param autoIncrement  whether the engine fills the column on insert
 * @param comment        column comment, or empty
 */
public record ColumnInfo(
        String name,
        int position,
        String typeName,
        int jdbcType,
        int size,
        int scale,
        boolean nullable,
        String defaultValue,
        boolean autoIncrement,
        String comment) {

    /**
     * Null text fields become "", so declaredType, signature and callers never see null.
     */
    public ColumnInfo {
        name = name == null ? "" : name;
        typeName = typeName == null ? "" : typeName;
        defaultValue = defaultValue == null ? "" : defaultValue;
        comment = comment == null ? "" : comment;
    }

    /** Type as the engine would print it, e.g. {@code varchar(255)}. */
    public String declaredType() {
        // A size of 0 or less prints the bare name. For example, ("varchar", 255, 0) gives
        // varchar(255), ("numeric", 10, 2) gives numeric(10,2), and ("int", 0, 0) gives int.
        if (size <= 0) {
            return typeName;
        }
        if (scale > 0) {
            return typeName + "(" + size + "," + scale + ")";
        }
        return typeName + "(" + size + ")";
    }

    /** Declared type followed by {@code NOT NULL} when the column rejects NULLs. */
    public String signature() {
        // For example, a non-nullable varchar(255) gives "varchar(255) NOT NULL".
        return declaredType() + (nullable ? "" : " NOT NULL");
    }
}
