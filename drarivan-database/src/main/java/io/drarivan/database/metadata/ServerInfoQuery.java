package io.drarivan.database.metadata;

import io.drarivan.database.dialect.DatabaseFamily;

import java.util.List;

/**
 * Per-dialect "server and database information" queries. {@link #forFamily}
 * only returns the SQL; nothing here executes it. Within a topic the
 * statements are listed in order, with the fuller probe first and a variant
 * that needs fewer permissions (or a different catalog) after it.
 */
public final class ServerInfoQuery {

    /** One topic: a label, and the statement(s) to run in order. */
    public record Topic(String title, List<String> statements) {
        /**
         * List.of keeps the statements in the given order and gives an unmodifiable list; a null
         * statement throws NullPointerException, and no statements gives an empty topic.
         */
        public Topic(String title, String... statements) {
            this(title, List.of(statements));
        }
    }

    /**
     * Holds only static queries, so it is never instantiated.
     */
    private ServerInfoQuery() {}

    /**
     * The server-info topics for a database family, in display order — or an
     * empty list when no query maps to that family.
     *
     * @param family what kind of database the current profile points at
     * @return the topics to run, empty when there is nothing to fetch
     */
    public static List<Topic> forFamily(DatabaseFamily family) {
        // Switching on a null family throws NullPointerException rather than returning an empty
        // list. Each call builds new immutable lists; the topic order here is the display order.
        return switch (family) {
            // Only Server Info has a fallback, which drops the DMV columns; Table Sizes has a
            // single statement.
            case SQLSERVER -> List.of(
                // The version-specific DMV columns are wrapped in EXEC so that only
                // the branch matching the server version is ever parsed.
                new Topic("Server Info", SQLSERVER_INFO, SQLSERVER_INFO_PLAIN),
                new Topic("Table Sizes", SQLSERVER_TABLE_SIZES));
            // The second Table Sizes statement reads only the current user's own views, so it
            // still runs where the all_* and dba_segments views are not readable.
            case ORACLE -> List.of(
                new Topic("Server Info", ORACLE_INFO, ORACLE_INFO_PLAIN),
                new Topic("Table Sizes", ORACLE_TABLE_SIZES, ORACLE_TABLE_SIZES_OWN));
            // The plain Server Info variant avoids pg_database and the size and address functions;
            // Table Sizes has no fallback.
            case POSTGRESQL -> List.of(
                new Topic("Server Info", POSTGRES_INFO, POSTGRES_INFO_PLAIN),
                new Topic("Table Sizes", POSTGRES_TABLE_SIZES));
            // MySQL and MariaDB share one set of statements.
            case MYSQL, MARIADB -> List.of(
                new Topic("Server Info", MYSQL_INFO, MYSQL_INFO_PLAIN),
                new Topic("Table Sizes", MYSQL_TABLE_SIZES));
            // The three Table Sizes variants return different columns: the first gives
            // TotalSpaceKB, and the two catalog variants give Pages plus dates instead, so
            // consumers cannot assume one fixed column set per topic.
            case DB2 -> List.of(
                new Topic("Server Info", DB2_INFO, DB2_INFO_PLAIN),
                new Topic("Table Sizes", DB2_TABLE_SIZES, DB2_TABLE_SIZES_PAGES, DB2_TABLE_SIZES_ZOS));
            // Every other family, including any added to the enum later, gets an empty list, which
            // isAvailable reports as false.
            default -> List.of();
        };
    }

    /**
     * Whether {@link #forFamily} has anything to show for this family.
     *
     * @param family what kind of database the current profile points at
     * @return {@code true} when {@link #forFamily} returns a non-empty list
     */
    public static boolean isAvailable(DatabaseFamily family) {
        // Built on forFamily itself, so the two methods cannot disagree about which families have
        // topics.
        return !forFamily(family).isEmpty();
    }

    // --- Statements. The column aliases serve as the labels of the values. ---

    private static final String SQLSERVER_INFO = """
            declare @version varchar(4)
            select @version = substring(@@version,22,4)

            IF ISNUMERIC(@version) = 1 AND CONVERT(SMALLINT, @version) >= 2012
            EXEC ('SELECT
                    SERVERPROPERTY(''ServerName'') AS [Instance Name],
                    CASE LEFT(CONVERT(VARCHAR, SERVERPROPERTY(''ProductVersion'')),4)
                        WHEN ''11.0'' THEN ''SQL Server 2012''
                        WHEN ''12.0'' THEN ''SQL Server 2014''
                        WHEN ''13.0'' THEN ''SQL Server 2016''
                        WHEN ''14.0'' THEN ''SQL Server 2017''
                        WHEN ''15.0'' THEN ''SQL Server 2019''
                        WHEN ''16.0'' THEN ''SQL Server 2022''
                        ELSE CONVERT(VARCHAR, SERVERPROPERTY(''ProductVersion''))
                    END AS [Version Build],
                    SERVERPROPERTY (''Edition'') AS [Edition],
                    SERVERPROPERTY(''ProductLevel'') AS [Service Pack],
                    CASE SERVERPROPERTY(''IsIntegratedSecurityOnly'')
                        WHEN 0 THEN ''SQL Server and Windows Authentication mode''
                        WHEN 1 THEN ''Windows Authentication mode''
                    END AS [Server Authentication],
                    CASE SERVERPROPERTY(''IsClustered'')
                        WHEN 0 THEN ''False''
                        WHEN 1 THEN ''True''
                    END AS [Is Clustered?],
                    SERVERPROPERTY(''ComputerNamePhysicalNetBIOS'') AS [Current Node Name],
                    SERVERPROPERTY(''Collation'') AS [SQL Collation],
                    [cpu_count] AS [CPUs],
                    [physical_memory_kb]/1024 AS [RAM (MB)]
                FROM
                    [sys].[dm_os_sys_info]')
            ELSE IF ISNUMERIC(@version) = 1 AND CONVERT(SMALLINT, @version) >= 2005
            EXEC ('SELECT
                    SERVERPROPERTY(''ServerName'') AS [Instance Name],
                    CASE LEFT(CONVERT(VARCHAR, SERVERPROPERTY(''ProductVersion'')),4)
                        WHEN ''9.00'' THEN ''SQL Server 2005''
                        WHEN ''10.0'' THEN ''SQL Server 2008''
                        WHEN ''10.5'' THEN ''SQL Server 2008 R2''
                    END AS [Version Build],
                    SERVERPROPERTY (''Edition'') AS [Edition],
                    SERVERPROPERTY(''ProductLevel'') AS [Service Pack],
                    CASE SERVERPROPERTY(''IsIntegratedSecurityOnly'')
                        WHEN 0 THEN ''SQL Server and Windows Authentication mode''
                        WHEN 1 THEN ''Windows Authentication mode''
                    END AS [Server Authentication],
                    CASE SERVERPROPERTY(''IsClustered'')
                        WHEN 0 THEN ''False''
                        WHEN 1 THEN ''True''
                    END AS [Is Clustered?],
                    SERVERPROPERTY(''ComputerNamePhysicalNetBIOS'') AS [Current Node Name],
                    SERVERPROPERTY(''Collation'') AS [SQL Collation],
                    [cpu_count] AS [CPUs],
                    [physical_memory_in_bytes]/1048576 AS [RAM (MB)]
                FROM
                    [sys].[dm_os_sys_info]')
            ELSE
            SELECT 'This SQL Server instance is running SQL Server 2000 or lower! You will '
                 + 'need alternative methods in getting the SQL Server instance level '
                 + 'information.' AS [errorInfo]
            """;

    /** SERVERPROPERTY values only: no dynamic SQL and no DMV access. */
    private static final String SQLSERVER_INFO_PLAIN = """
            SELECT
                SERVERPROPERTY('ServerName') AS [Instance Name],
                CONVERT(VARCHAR(32), SERVERPROPERTY('ProductVersion')) AS [Version Build],
                SERVERPROPERTY('Edition') AS [Edition],
                SERVERPROPERTY('ProductLevel') AS [Service Pack],
                CASE SERVERPROPERTY('IsIntegratedSecurityOnly')
                    WHEN 0 THEN 'SQL Server and Windows Authentication mode'
                    WHEN 1 THEN 'Windows Authentication mode'
                END AS [Server Authentication],
                CASE SERVERPROPERTY('IsClustered')
                    WHEN 0 THEN 'False'
                    WHEN 1 THEN 'True'
                END AS [Is Clustered?],
                SERVERPROPERTY('ComputerNamePhysicalNetBIOS') AS [Current Node Name],
                SERVERPROPERTY('Collation') AS [SQL Collation]
            """;

    /**
     * total_pages counts 8 KB pages, so multiplying by 8 gives kilobytes; 1,280 pages is 10,240
     * KB. Joining through every index and partition means the sum covers index and data allocation
     * together, and rows are grouped per distinct row count as well as per table.
     */
    private static final String SQLSERVER_TABLE_SIZES = """
            SELECT
                t.NAME AS TableName,
                s.Name AS SchemaName,
                p.rows AS RowCounts,
                SUM(a.total_pages) * 8 AS TotalSpaceKB, t.create_date, t.modify_date
            FROM
                sys.tables t
            INNER JOIN
                sys.indexes i ON t.OBJECT_ID = i.object_id
            INNER JOIN
                sys.partitions p ON i.object_id = p.OBJECT_ID AND i.index_id = p.index_id
            INNER JOIN
                sys.allocation_units a ON p.partition_id = a.container_id
            LEFT OUTER JOIN
                sys.schemas s ON t.schema_id = s.schema_id
            WHERE
                t.NAME NOT LIKE 'dt%'
                AND t.is_ms_shipped = 0
                AND i.OBJECT_ID > 255
            GROUP BY
                t.Name, s.Name, p.Rows, t.create_date, t.modify_date
            """;

    /**
     * The comma join has no condition; V$INSTANCE and V$DATABASE each return one row for the
     * connected instance, so the result is one row. Reading the V$ views needs extra privileges,
     * which is why ORACLE_INFO_PLAIN follows it.
     */
    private static final String ORACLE_INFO = """
            SELECT
                i.instance_name AS "Instance Name",
                i.version       AS "Version Build",
                i.host_name     AS "Host",
                i.status        AS "Status",
                i.startup_time  AS "Started",
                d.name          AS "Database",
                d.created       AS "Created",
                d.log_mode      AS "Log Mode",
                d.open_mode     AS "Open Mode",
                (SELECT value FROM nls_database_parameters
                  WHERE parameter = 'NLS_CHARACTERSET') AS "Character Set"
            FROM v$instance i, v$database d
            """;

    /**
     * Server info without the {@code V$INSTANCE}/{@code V$DATABASE} views:
     * {@code GLOBAL_NAME} for the instance name, {@code PRODUCT_COMPONENT_VERSION}
     * for the version, the {@code USERENV} context for database, host, user and
     * schema, and {@code NLS_DATABASE_PARAMETERS} for the character set.
     */
    private static final String ORACLE_INFO_PLAIN = """
            SELECT
                (SELECT global_name FROM global_name) AS "Instance Name",
                (SELECT product || ' ' || version FROM product_component_version
                  WHERE ROWNUM = 1) AS "Version Build",
                SYS_CONTEXT('USERENV', 'DB_NAME')      AS "Database",
                SYS_CONTEXT('USERENV', 'SERVER_HOST')  AS "Host",
                SYS_CONTEXT('USERENV', 'SESSION_USER') AS "User",
                SYS_CONTEXT('USERENV', 'CURRENT_SCHEMA') AS "Current Schema",
                (SELECT value FROM nls_database_parameters
                  WHERE parameter = 'NLS_CHARACTERSET') AS "Character Set"
            FROM dual
            """;

    /**
     * num_rows comes from optimizer statistics and is null until they are gathered. The LEFT JOIN
     * keeps tables that have no segment yet, with a null TotalSpaceKB. LIKE 'TABLE%' also counts
     * partition and subpartition segments; 65,536 plus 65,536 bytes gives 128 KB. The owner list
     * filters out Oracle-maintained schemas.
     */
    private static final String ORACLE_TABLE_SIZES = """
            SELECT
                t.table_name AS "TableName",
                t.owner      AS "SchemaName",
                t.num_rows   AS "RowCounts",
                s.kb         AS "TotalSpaceKB",
                o.created    AS "create_date",
                o.last_ddl_time AS "modify_date"
            FROM all_tables t
            JOIN all_objects o
              ON o.owner = t.owner AND o.object_name = t.table_name
             AND o.object_type = 'TABLE'
            LEFT JOIN (SELECT owner, segment_name, SUM(bytes) / 1024 AS kb
                         FROM dba_segments
                        WHERE segment_type LIKE 'TABLE%'
                        GROUP BY owner, segment_name) s
              ON s.owner = t.owner AND s.segment_name = t.table_name
            WHERE t.owner NOT IN ('SYS', 'SYSTEM', 'XDB', 'OUTLN', 'DBSNMP', 'APPQOSSYS',
                                  'CTXSYS', 'MDSYS', 'ORDSYS', 'WMSYS', 'LBACSYS', 'AUDSYS',
                                  'OLAPSYS', 'GSMADMIN_INTERNAL')
            """;

    /** The same table sizes, but from the current user's own schema. */
    private static final String ORACLE_TABLE_SIZES_OWN = """
            SELECT
                t.table_name AS "TableName",
                USER         AS "SchemaName",
                t.num_rows   AS "RowCounts",
                s.kb         AS "TotalSpaceKB",
                o.created    AS "create_date",
                o.last_ddl_time AS "modify_date"
            FROM user_tables t
            JOIN user_objects o
              ON o.object_name = t.table_name AND o.object_type = 'TABLE'
            LEFT JOIN (SELECT segment_name, SUM(bytes) / 1024 AS kb
                         FROM user_segments
                        WHERE segment_type LIKE 'TABLE%'
                        GROUP BY segment_name) s
              ON s.segment_name = t.table_name
            """;

    /**
     * inet_server_addr() and inet_server_port() are null on a Unix-socket connection, hence the
     * COALESCE defaults. Filtering pg_database on current_database() yields exactly one row.
     */
    private static final String POSTGRES_INFO = """
            SELECT
                current_setting('server_version')    AS "Version Build",
                version()                            AS "Banner",
                current_database()                   AS "Database",
                COALESCE(inet_server_addr()::text, 'local socket') AS "Host",
                COALESCE(inet_server_port()::text, '') AS "Port",
                current_user                         AS "User",
                pg_encoding_to_char(d.encoding)      AS "Character Set",
                d.datcollate                         AS "Collation",
                pg_size_pretty(pg_database_size(current_database())) AS "Database Size",
                pg_postmaster_start_time()           AS "Started"
            FROM pg_database d
            WHERE d.datname = current_database()
            """;

    /** A reduced server-info probe using built-in functions only, without {@code pg_database}. */
    private static final String POSTGRES_INFO_PLAIN = """
            SELECT
                current_setting('server_version') AS "Version Build",
                version()                         AS "Banner",
                current_database()                AS "Database",
                current_user                      AS "User"
            """;

    /**
     * reltuples is the planner's estimate, not an exact count. pg_total_relation_size includes
     * indexes and TOAST data, and the integer division truncates, so 1,500 bytes shows as 1 KB.
     * relkind 'r' keeps ordinary tables only, so views, partitioned parents and other relation
     * kinds are left out. There are no date columns here, unlike the other dialects.
     */
    private static final String POSTGRES_TABLE_SIZES = """
            SELECT
                c.relname                            AS "TableName",
                n.nspname                            AS "SchemaName",
                c.reltuples::bigint                  AS "RowCounts",
                pg_total_relation_size(c.oid) / 1024 AS "TotalSpaceKB"
            FROM pg_class c
            JOIN pg_namespace n ON n.oid = c.relnamespace
            WHERE c.relkind = 'r'
              AND n.nspname NOT IN ('pg_catalog', 'information_schema')
            """;

    // MySQL/MariaDB: system variables and built-in functions for server info,
    // information_schema.TABLES for table sizes.

    private static final String MYSQL_INFO = """
            SELECT
                @@version              AS `Version Build`,
                @@version_comment      AS `Edition`,
                @@hostname             AS `Host`,
                @@port                 AS `Port`,
                @@character_set_server AS `Character Set`,
                @@collation_server     AS `Collation`,
                @@max_connections      AS `Max Connections`,
                @@time_zone            AS `Time Zone`,
                DATABASE()             AS `Database`,
                CURRENT_USER()         AS `User`
            """;

    /** A reduced server-info probe using built-in session functions only. */
    private static final String MYSQL_INFO_PLAIN = """
            SELECT
                VERSION()      AS `Version Build`,
                DATABASE()     AS `Database`,
                CURRENT_USER() AS `User`
            """;

    /**
     * TABLE_ROWS is an estimate for InnoDB tables, and UPDATE_TIME may be null. DATA_LENGTH and
     * INDEX_LENGTH are bytes; MySQL's / returns a decimal, so 16,384 plus 16,384 bytes shows as
     * 32.0000 rather than a whole number.
     */
    private static final String MYSQL_TABLE_SIZES = """
            SELECT
                TABLE_NAME   AS `TableName`,
                TABLE_SCHEMA AS `SchemaName`,
                TABLE_ROWS   AS `RowCounts`,
                (DATA_LENGTH + INDEX_LENGTH) / 1024 AS `TotalSpaceKB`,
                CREATE_TIME  AS `create_date`,
                UPDATE_TIME  AS `modify_date`
            FROM information_schema.TABLES
            WHERE TABLE_TYPE = 'BASE TABLE'
              AND TABLE_SCHEMA NOT IN ('mysql', 'information_schema', 'performance_schema', 'sys')
            """;

    // --- Db2, written against its own SYSIBM / SYSCAT / SYSIBMADM catalog. ---

    /**
     * Instance and OS facts from the {@code SYSIBMADM} administration views;
     * {@code CURRENT SERVER} supplies the database name.
     */
    private static final String DB2_INFO = """
            SELECT
                i.INST_NAME     AS "Instance Name",
                i.SERVICE_LEVEL AS "Version Build",
                i.RELEASE_NUM   AS "Release",
                s.HOST_NAME     AS "Host",
                s.OS_NAME       AS "Operating System",
                s.TOTAL_CPUS    AS "CPUs",
                s.TOTAL_MEMORY  AS "RAM (MB)",
                CURRENT SERVER  AS "Database"
            FROM SYSIBMADM.ENV_INST_INFO i, SYSIBMADM.ENV_SYS_INFO s
            """;

    /** Session special registers read from {@code SYSDUMMY1}, without any catalog or admin views. */
    private static final String DB2_INFO_PLAIN = """
            SELECT
                CURRENT SERVER                AS "Database",
                CURRENT SCHEMA                AS "Current Schema",
                USER                          AS "User",
                CURRENT TIMESTAMP             AS "Server Time",
                CURRENT TIMEZONE              AS "Time Zone"
            FROM SYSIBM.SYSDUMMY1
            """;

    /**
     * User-table sizes from the {@code ADMINTABINFO} administration view, with
     * the total summed from the data, index, long, LOB and XML object sizes.
     */
    private static final String DB2_TABLE_SIZES = """
            SELECT
                TABNAME   AS "TableName",
                TABSCHEMA AS "SchemaName",
                CARD      AS "RowCounts",
                (COALESCE(DATA_OBJECT_P_SIZE, 0) + COALESCE(INDEX_OBJECT_P_SIZE, 0)
                    + COALESCE(LONG_OBJECT_P_SIZE, 0) + COALESCE(LOB_OBJECT_P_SIZE, 0)
                    + COALESCE(XML_OBJECT_P_SIZE, 0)) AS "TotalSpaceKB"
            FROM SYSIBMADM.ADMINTABINFO
            WHERE TABSCHEMA NOT LIKE 'SYS%'
            """;

    /** User tables from {@code SYSCAT.TABLES}, with the page count instead of a size. */
    private static final String DB2_TABLE_SIZES_PAGES = """
            SELECT
                TABNAME     AS "TableName",
                TABSCHEMA   AS "SchemaName",
                CARD        AS "RowCounts",
                NPAGES      AS "Pages",
                CREATE_TIME AS "create_date",
                ALTER_TIME  AS "modify_date"
            FROM SYSCAT.TABLES
            WHERE TYPE = 'T' AND TABSCHEMA NOT LIKE 'SYS%'
            """;

    /** User tables from the z/OS catalog table {@code SYSIBM.SYSTABLES}, with its page count. */
    private static final String DB2_TABLE_SIZES_ZOS = """
            SELECT
                NAME       AS "TableName",
                CREATOR    AS "SchemaName",
                CARDF      AS "RowCounts",
                NPAGESF    AS "Pages",
                CREATEDTS  AS "create_date",
                ALTEREDTS  AS "modify_date"
            FROM SYSIBM.SYSTABLES
            WHERE TYPE = 'T' AND CREATOR NOT LIKE 'SYS%'
            """;
}
