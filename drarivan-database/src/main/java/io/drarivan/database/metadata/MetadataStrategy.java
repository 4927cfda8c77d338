package io.drarivan.database.metadata;

/**
 * How the structure of a database is read. The constant names are stored in the settings and in
 * connection profiles, so they must not be renamed.
 */
public enum MetadataStrategy {

    /** The system catalog where a reader for the product exists, the JDBC API otherwise. */
    AUTOMATIC("Automatic"),
    /** Direct queries against the product's own catalog: every table's columns in one statement. */
    SYSTEM_CATALOG("System catalog"),
    /** {@link java.sql.DatabaseMetaData}, which works with every driver. */
    JDBC_API("JDBC API");

    private final String displayName;

    MetadataStrategy(String displayName) {
        this.displayName = displayName;
    }

    /** The label shown in the connection dialog, such as "System catalog". */
    public String displayName() {
        return displayName;
    }
}
