package io.drarivan.database.dialect;

import java.util.Locale;

/**
 * The database product behind a connection.
 *
 * <p>The family decides which statements commit the open transaction and how
 * each product spells its types.
 *
 * <p>The JDBC sub-protocol is read first ({@link #fromJdbcUrl}). The product
 * name is a fallback ({@link #fromProductName}).
 */
public enum DatabaseFamily {
    MYSQL("MySQL", "mysql"),
    MARIADB("MariaDB", "mariadb"),
    POSTGRESQL("PostgreSQL", "postgresql"),
    ORACLE("Oracle", "oracle"),
    SQLSERVER("Microsoft SQL Server", "sqlserver", "jtds:sqlserver", "microsoft:sqlserver"),
    SQLITE("SQLite", "sqlite"),
    DB2("IBM DB2", "db2"),
    FIREBIRD("Firebird", "firebirdsql"),
    H2("H2", "h2"),
    DUCKDB("DuckDB", "duckdb"),
    HSQLDB("HSQLDB", "hsqldb"),
    DERBY("Apache Derby", "derby"),
    CLICKHOUSE("ClickHouse", "clickhouse"),
    SNOWFLAKE("Snowflake", "snowflake"),
    GENERIC("Generic JDBC");

    /** What to call the product in the interface. */
    private final String displayName;

    /** The JDBC sub-protocols the product answers to, lower-case. */
    private final String[] subProtocols;

    DatabaseFamily(String displayName, String... subProtocols) {
        this.displayName = displayName;
        this.subProtocols = subProtocols;
    }

    /**
     * Whether a DDL statement commits the current transaction as a side effect.
     *
     * <p>MySQL, MariaDB and Oracle do: a <code>CREATE TABLE</code> ends the
     * transaction and commits everything done before it.
     */
    public boolean commitsOnSchemaChange() {
        return switch (this) {
            case MYSQL, MARIADB, ORACLE -> true;
            case POSTGRESQL, SQLSERVER, SQLITE, DB2, FIREBIRD, H2, DUCKDB, HSQLDB, DERBY, CLICKHOUSE, SNOWFLAKE, GENERIC -> false;
        };
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Recognise a JDBC URL by its sub-protocol, or {@link #GENERIC} if it is
     * blank, not a JDBC URL, or not one of the known products.
     */
    public static DatabaseFamily fromJdbcUrl(String url) {
        if (url == null || url.isBlank()) {
            return GENERIC;
        }
        String address = url.toLowerCase(Locale.ROOT).strip();
        if (!address.startsWith("jdbc:")) {
            return GENERIC;
        }
        String subProtocol = address.substring("jdbc:".length());
        for (DatabaseFamily family : values()) {
            for (String known : family.subProtocols) {
                if (subProtocol.startsWith(known + ":")) {
                    return family;
                }
            }
        }
        return GENERIC;
    }

    /**
     * Recognise the product a driver reported for itself, or {@link #GENERIC}
     * if the name matches none of the known products.
     */
    public static DatabaseFamily fromProductName(String productName) {
        if (productName == null || productName.isBlank()) {
            return GENERIC;
        }
        String reported = productName.toLowerCase(Locale.ROOT);
        for (DatabaseFamily family : values()) {
            if (family != GENERIC && reported.contains(family.displayName.toLowerCase(Locale.ROOT))) {
                return family;
            }
        }
        if (reported.contains("microsoft sql")) {
            return SQLSERVER;
        }
        if (reported.contains("postgres")) {
            return POSTGRESQL;
        }
        if (reported.contains("db2")) {
            return DB2;
        }
        return GENERIC;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
