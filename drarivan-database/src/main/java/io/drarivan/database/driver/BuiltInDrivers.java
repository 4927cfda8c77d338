/*
 * Declares the fixed catalogue of driver definitions the database layer offers. Each constant is
 * assembled with the DriverDefinition builder from a dialect family, a driver class, a URL
 * template whose placeholders DriverDefinition.buildUrl later fills, an optional default port, and
 * either Maven coordinates that DriverDownloader fetches jar by jar, the builtIn flag, or neither.
 * The constants are initialised in textual order, and ALL gathers them afterwards into one
 * immutable list that all() hands out. Any constant missing from ALL stays reachable by name but
 * is invisible to callers of all().
 */
package io.drarivan.database.driver;

import io.drarivan.database.dialect.DatabaseFamily;

import java.util.List;

/**
 * The catalogue of drivers Drarivan knows out of the box.
 *
 * <p>Drivers with Maven coordinates can be downloaded on demand; the ones
 * marked as built in ship with the app. Entries without coordinates need
 * their jar to be added manually.
 */
public final class BuiltInDrivers {

    /** MySQL 8+ (Connector/J). Coordinates draw in protobuf-java, hence the two artifacts. */
    public static final DriverDefinition MYSQL = DriverDefinition.builder("mysql", "MySQL")
            .family(DatabaseFamily.MYSQL)
            .driverClass("com.mysql.cj.jdbc.Driver")
            .urlTemplate("jdbc:mysql://{host}:{port}/{database}")
            .defaultPort(3306)
            .website("https://dev.mysql.com/downloads/connector/j/")
            .maven("com.mysql:mysql-connector-j:8.4.0",
                    "com.google.protobuf:protobuf-java:3.25.3")
            .build();

    /** Connector/J 5.1 for older MySQL servers. */
    public static final DriverDefinition MYSQL_5 = DriverDefinition.builder("mysql-5", "MySQL 5.x and older")
            .family(DatabaseFamily.MYSQL)
            .driverClass("com.mysql.jdbc.Driver")
            .urlTemplate("jdbc:mysql://{host}:{port}/{database}")
            .defaultPort(3306)
            .website("https://dev.mysql.com/downloads/connector/j/")
            .maven("mysql:mysql-connector-java:5.1.49")
            .build();

    public static final DriverDefinition MARIADB = DriverDefinition.builder("mariadb", "MariaDB")
            .family(DatabaseFamily.MARIADB)
            .driverClass("org.mariadb.jdbc.Driver")
            .urlTemplate("jdbc:mariadb://{host}:{port}/{database}")
            .defaultPort(3306)
            .website("https://mariadb.com/downloads/connectors/")
            .maven("org.mariadb.jdbc:mariadb-java-client:3.4.0")
            .build();

    public static final DriverDefinition POSTGRESQL = DriverDefinition.builder("postgresql", "PostgreSQL")
            .family(DatabaseFamily.POSTGRESQL)
            .driverClass("org.postgresql.Driver")
            .urlTemplate("jdbc:postgresql://{host}:{port}/{database}")
            .defaultPort(5432)
            .website("https://jdbc.postgresql.org/download/")
            .maven("org.postgresql:postgresql:42.7.3")
            .build();

    /**
     * Uses the "@//host:port/name" form, so the database argument is placed after a slash as the
     * service name the display name mentions.
     */
    public static final DriverDefinition ORACLE = DriverDefinition.builder("oracle", "Oracle (service name)")
            .family(DatabaseFamily.ORACLE)
            .driverClass("oracle.jdbc.OracleDriver")
            .urlTemplate("jdbc:oracle:thin:@//{host}:{port}/{database}")
            .defaultPort(1521)
            .website("https://www.oracle.com/database/technologies/appdev/jdbc-downloads.html")
            .maven("com.oracle.database.jdbc:ojdbc11:23.4.0.24.05")
            .build();

    /**
     * Same driver class and port as ORACLE; only the colon-separated URL form, the id and the
     * downloaded artifact differ, so the database argument becomes the SID.
     */
    public static final DriverDefinition ORACLE_SID = DriverDefinition.builder("oracle-sid", "Oracle (SID, older servers)")
            .family(DatabaseFamily.ORACLE)
            .driverClass("oracle.jdbc.OracleDriver")
            .urlTemplate("jdbc:oracle:thin:@{host}:{port}:{database}")
            .defaultPort(1521)
            .website("https://www.oracle.com/database/technologies/appdev/jdbc-downloads.html")
            .maven("com.oracle.database.jdbc:ojdbc8:21.14.0.0")
            .build();

    /**
     * Database and options follow semicolons inside the URL, and encrypt=false is fixed in the
     * template, so every URL built from this entry carries it.
     */
    public static final DriverDefinition SQLSERVER = DriverDefinition.builder("sqlserver", "Microsoft SQL Server")
            .family(DatabaseFamily.SQLSERVER)
            .driverClass("com.microsoft.sqlserver.jdbc.SQLServerDriver")
            .urlTemplate("jdbc:sqlserver://{host}:{port};databaseName={database};encrypt=false")
            .defaultPort(1433)
            .website("https://learn.microsoft.com/sql/connect/jdbc/download-microsoft-jdbc-driver-for-sql-server")
            .maven("com.microsoft.sqlserver:mssql-jdbc:12.8.1.jre11")
            .build();

    /** jTDS driver for legacy SQL Server installations. */
    public static final DriverDefinition SQLSERVER_JTDS = DriverDefinition.builder("sqlserver-jtds", "Microsoft SQL Server (jTDS, legacy servers)")
            .family(DatabaseFamily.SQLSERVER)
            .driverClass("net.sourceforge.jtds.jdbc.Driver")
            .urlTemplate("jdbc:jtds:sqlserver://{host}:{port}/{database}")
            .defaultPort(1433)
            .maven("net.sourceforge.jtds:jtds:1.3.1")
            .website("https://jtds.sourceforge.net/")
            .build();

    /** The original Microsoft SQL Server 2000 driver; it has no download coordinates. */
    public static final DriverDefinition SQLSERVER_2000 = DriverDefinition.builder("sqlserver-2000", "Microsoft SQL Server 2000 (original driver)")
            .family(DatabaseFamily.SQLSERVER)
            .driverClass("com.microsoft.jdbc.sqlserver.SQLServerDriver")
            .urlTemplate("jdbc:microsoft:sqlserver://{host}:{port};DatabaseName={database}")
            .defaultPort(1433)
            .website("https://www.microsoft.com/en-us/download/details.aspx?id=53339")
            .build();

    /**
     * Shares driver class, URL template and artifact with DB2_LEGACY and DB2_ZOS; the three differ
     * only in port and default properties.
     */
    public static final DriverDefinition DB2 = DriverDefinition.builder("db2", "IBM DB2 for LUW")
            .family(DatabaseFamily.DB2)
            .driverClass("com.ibm.db2.jcc.DB2Driver")
            .urlTemplate("jdbc:db2://{host}:{port}/{database}")
            .defaultPort(50000)
            .website("https://www.ibm.com/support/pages/db2-jdbc-driver-versions-and-downloads")
            .maven("com.ibm.db2:jcc:11.5.9.0")
            .build();

    /**
     * Identical to DB2 apart from the securityMechanism default property. That value lands in
     * defaultProperties, not in the URL, so callers must pass the properties to the connection for
     * it to have any effect.
     */
    public static final DriverDefinition DB2_LEGACY = DriverDefinition.builder("db2-legacy", "IBM DB2 for LUW (legacy servers)")
            .family(DatabaseFamily.DB2)
            .driverClass("com.ibm.db2.jcc.DB2Driver")
            .urlTemplate("jdbc:db2://{host}:{port}/{database}")
            .defaultPort(50000)
            .property("securityMechanism", "3")
            .website("https://www.ibm.com/support/pages/db2-jdbc-driver-versions-and-downloads")
            .maven("com.ibm.db2:jcc:11.5.9.0")
            .build();

    /**
     * Differs from DB2 only in its default port of 446.
     */
    public static final DriverDefinition DB2_ZOS = DriverDefinition.builder("db2-zos", "IBM DB2 for z/OS")
            .family(DatabaseFamily.DB2)
            .driverClass("com.ibm.db2.jcc.DB2Driver")
            .urlTemplate("jdbc:db2://{host}:{port}/{database}")
            .defaultPort(446)
            .website("https://www.ibm.com/support/pages/db2-jdbc-driver-versions-and-downloads")
            .maven("com.ibm.db2:jcc:11.5.9.0")
            .build();

    public static final DriverDefinition DB2_ISERIES = DriverDefinition.builder("db2-iseries", "IBM DB2 for i (AS/400, iSeries)")
            .family(DatabaseFamily.DB2)
            .driverClass("com.ibm.as400.access.AS400JDBCDriver")
            .urlTemplate("jdbc:as400://{host}/{database}")
            .website("https://github.com/IBM/JTOpen")
            .maven("net.sf.jt400:jt400:20.0.6")
            .build();

    /**
     * Port 3050, with the database argument taking the place the template gives it after the
     * slash.
     */
    public static final DriverDefinition FIREBIRD = DriverDefinition.builder("firebird", "Firebird")
            .family(DatabaseFamily.FIREBIRD)
            .driverClass("org.firebirdsql.jdbc.FBDriver")
            .urlTemplate("jdbc:firebirdsql://{host}:{port}/{database}")
            .defaultPort(3050)
            .website("https://firebirdsql.org/en/jdbc-driver/")
            .maven("org.firebirdsql.jdbc:jaybird:5.0.5.java11")
            .build();

    /**
     * Embedded and built in, with no coordinates. isDownloadable() is false, yet
     * requiresExternalJars() is also false because builtIn is set. The template holds only the
     * database token, so buildUrl(null, 0, "/data/a.db") gives "jdbc:sqlite:/data/a.db".
     */
    public static final DriverDefinition SQLITE = DriverDefinition.builder("sqlite", "SQLite")
            .family(DatabaseFamily.SQLITE)
            .driverClass("org.sqlite.JDBC")
            .urlTemplate("jdbc:sqlite:{database}")
            .embedded(true)
            .builtIn(true)
            .website("https://github.com/xerial/sqlite-jdbc")
            .build();

    /**
     * Same driver class and family as H2_SERVER; the embedded flag and the host-less template are
     * what tell the two apart.
     */
    public static final DriverDefinition H2_EMBEDDED = DriverDefinition.builder("h2", "H2 (embedded)")
            .family(DatabaseFamily.H2)
            .driverClass("org.h2.Driver")
            .urlTemplate("jdbc:h2:{database}")
            .embedded(true)
            .builtIn(true)
            .website("https://h2database.com")
            .build();

    /**
     * Built in but not embedded, so it takes a host and port, defaulting to 9092.
     */
    public static final DriverDefinition H2_SERVER = DriverDefinition.builder("h2-server", "H2 (server)")
            .family(DatabaseFamily.H2)
            .driverClass("org.h2.Driver")
            .urlTemplate("jdbc:h2:tcp://{host}:{port}/{database}")
            .defaultPort(9092)
            .builtIn(true)
            .website("https://h2database.com")
            .build();

    /**
     * Embedded like SQLite and H2 but not built in, so its jar has to come from the Maven
     * coordinate or be added manually.
     */
    public static final DriverDefinition DUCKDB = DriverDefinition.builder("duckdb", "DuckDB")
            .family(DatabaseFamily.DUCKDB)
            .driverClass("org.duckdb.DuckDBDriver")
            .urlTemplate("jdbc:duckdb:{database}")
            .embedded(true)
            .website("https://duckdb.org/docs/api/java")
            .maven("org.duckdb:duckdb_jdbc:1.0.0")
            .build();

    public static final DriverDefinition HSQLDB = DriverDefinition.builder("hsqldb", "HSQLDB")
            .family(DatabaseFamily.HSQLDB)
            .driverClass("org.hsqldb.jdbc.JDBCDriver")
            .urlTemplate("jdbc:hsqldb:hsql://{host}:{port}/{database}")
            .defaultPort(9001)
            .website("https://hsqldb.org")
            .maven("org.hsqldb:hsqldb:2.7.3")
            .build();

    /**
     * Uses the network client driver class, so it connects to a running server on port 1527.
     */
    public static final DriverDefinition DERBY = DriverDefinition.builder("derby", "Apache Derby")
            .family(DatabaseFamily.DERBY)
            .driverClass("org.apache.derby.jdbc.ClientDriver")
            .urlTemplate("jdbc:derby://{host}:{port}/{database}")
            .defaultPort(1527)
            .website("https://db.apache.org/derby/")
            .maven("org.apache.derby:derbyclient:10.17.1.0")
            .build();

    /**
     * Uses the jdbc:ch scheme with default port 8123.
     */
    public static final DriverDefinition CLICKHOUSE = DriverDefinition.builder("clickhouse", "ClickHouse")
            .family(DatabaseFamily.CLICKHOUSE)
            .driverClass("com.clickhouse.jdbc.ClickHouseDriver")
            .urlTemplate("jdbc:ch://{host}:{port}/{database}")
            .defaultPort(8123)
            .website("https://clickhouse.com/docs/en/integrations/java")
            .maven("com.clickhouse:clickhouse-jdbc:0.6.3")
            .build();

    /**
     * The template has no port token, so defaultPort stays 0 and is never used, and the database
     * argument is passed as the db query parameter.
     */
    public static final DriverDefinition SNOWFLAKE = DriverDefinition.builder("snowflake", "Snowflake")
            .family(DatabaseFamily.SNOWFLAKE)
            .driverClass("net.snowflake.client.jdbc.SnowflakeDriver")
            .urlTemplate("jdbc:snowflake://{host}/?db={database}")
            .website("https://docs.snowflake.com/en/developer-guide/jdbc/jdbc")
            .maven("net.snowflake:snowflake-jdbc:3.16.1")
            .build();

    /**
     * Has no driver class (the builder default is an empty string), no coordinates and no builtIn
     * flag. The template contains no tokens, so buildUrl always returns "jdbc:" whatever arguments
     * it gets. requiresExternalJars() stays true until withJarPaths supplies jars, and
     * DriverDownloader.download rejects this entry.
     */
    public static final DriverDefinition GENERIC = DriverDefinition.builder("generic", "Generic JDBC")
            .family(DatabaseFamily.GENERIC)
            .urlTemplate("jdbc:")
            .build();

    /**
     * Must stay below every constant, because static fields initialise top to bottom. An earlier
     * position would hand List.of nulls, which it rejects, and class initialisation would fail.
     * The order here is the order callers of all() see.
     */
    private static final List<DriverDefinition> ALL = List.of(
            MYSQL, MYSQL_5, MARIADB,
            POSTGRESQL,
            ORACLE, ORACLE_SID,
            SQLSERVER, SQLSERVER_JTDS, SQLSERVER_2000,
            DB2, DB2_LEGACY, DB2_ZOS, DB2_ISERIES,
            FIREBIRD,
            SQLITE, H2_EMBEDDED, H2_SERVER, DUCKDB,
            HSQLDB, DERBY, CLICKHOUSE, SNOWFLAKE,
            GENERIC);

    /**
     * Private so the class serves only as a holder of constants and cannot be instantiated.
     */
    private BuiltInDrivers() {
    }

    /**
     * Returns the same shared list on each call. It comes from List.of, so any attempt to add or
     * remove entries throws UnsupportedOperationException instead of changing the catalogue.
     */
    public static List<DriverDefinition> all() {
        return ALL;
    }
}
