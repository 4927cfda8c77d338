package io.drarivan.database.metadata;

import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.dialect.TypeMapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads metadata from the ANSI {@code INFORMATION_SCHEMA} views.
 *
 * <p>These views deliver one result set per area for a whole schema - one query for all
 * columns in a schema rather than one per table - and carry
 * {@code CHARACTER_MAXIMUM_LENGTH}, {@code NUMERIC_PRECISION} and {@code NUMERIC_SCALE}
 * for each column.
 *
 * <p>They do not expose index information, so this reader delegates
 * {@linkplain #indexes indexes} (and catalogs) to the JDBC reader and uses the views for
 * schemas, tables, columns, constraints and routines.
 */
public final class InformationSchemaReader implements MetadataReader {

    private static final Logger LOG = LoggerFactory.getLogger(InformationSchemaReader.class);

    private static final String SCHEMAS = """
            SELECT CATALOG_NAME, SCHEMA_NAME, SCHEMA_OWNER
            FROM %s.SCHEMATA
            ORDER BY SCHEMA_NAME
            """;

    /** MySQL and MariaDB: the schema of a database is the database itself, and has no owner. */
    private static final String SCHEMAS_MYSQL = """
            SELECT CATALOG_NAME, SCHEMA_NAME, '' AS SCHEMA_OWNER
            FROM %s.SCHEMATA
            WHERE SCHEMA_NAME = ?
            """;

    private static final String TABLES = """
            SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE
            FROM %s.TABLES
            WHERE TABLE_SCHEMA = ?
            ORDER BY TABLE_NAME
            """;

    private static final String COLUMNS = """
            SELECT TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, DATA_TYPE,
                   CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE,
                   IS_NULLABLE, COLUMN_DEFAULT
            FROM %s.COLUMNS
            WHERE TABLE_SCHEMA = ?
            ORDER BY TABLE_NAME, ORDINAL_POSITION
            """;

    private static final String KEY_CONSTRAINTS = """
            SELECT tc.CONSTRAINT_NAME, tc.TABLE_NAME, tc.CONSTRAINT_TYPE,
                   kcu.COLUMN_NAME, kcu.ORDINAL_POSITION
            FROM %1$s.TABLE_CONSTRAINTS tc
            JOIN %1$s.KEY_COLUMN_USAGE kcu
              ON kcu.CONSTRAINT_NAME = tc.CONSTRAINT_NAME
             AND kcu.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA
             AND kcu.TABLE_NAME = tc.TABLE_NAME
            WHERE tc.TABLE_SCHEMA = ?
            ORDER BY tc.TABLE_NAME, tc.CONSTRAINT_NAME, kcu.ORDINAL_POSITION
            """;

    /** Check constraints, which have no key columns, with their expressions. */
    private static final String CHECK_CONSTRAINTS = """
            SELECT tc.CONSTRAINT_NAME, tc.TABLE_NAME, cc.CHECK_CLAUSE
            FROM %1$s.TABLE_CONSTRAINTS tc
            JOIN %1$s.CHECK_CONSTRAINTS cc
              ON cc.CONSTRAINT_NAME = tc.CONSTRAINT_NAME
             AND cc.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA %2$s
            WHERE tc.TABLE_SCHEMA = ? AND tc.CONSTRAINT_TYPE = ?
            ORDER BY tc.TABLE_NAME, tc.CONSTRAINT_NAME
            """;

    /** PostgreSQL names a check per table only, and its CHECK_CONSTRAINTS view has no table, so
     *  the expression is read from its catalog by table. */
    private static final String CHECK_CONSTRAINTS_POSTGRESQL = """
            SELECT tc.CONSTRAINT_NAME, tc.TABLE_NAME, SUBSTRING(pg_get_constraintdef(c.oid) FROM 7) AS CHECK_CLAUSE
            FROM %1$s.TABLE_CONSTRAINTS tc
            JOIN pg_namespace n ON n.nspname = tc.TABLE_SCHEMA
            JOIN pg_class t ON t.relnamespace = n.oid AND t.relname = tc.TABLE_NAME
            JOIN pg_constraint c ON c.conrelid = t.oid AND c.conname = tc.CONSTRAINT_NAME
            WHERE tc.TABLE_SCHEMA = ? AND tc.CONSTRAINT_TYPE = ?
            ORDER BY tc.TABLE_NAME, tc.CONSTRAINT_NAME
            """;

    /**
     * The referenced side of each foreign key, read in full by ordinal position so that
     * multi-column keys keep their column order.
     */
    private static final String FOREIGN_KEY_TARGETS = """
            SELECT rc.CONSTRAINT_NAME, fk.TABLE_NAME AS FK_TABLE, fk.CONSTRAINT_TYPE,
                   kcu.TABLE_SCHEMA, kcu.TABLE_NAME, kcu.COLUMN_NAME, kcu.ORDINAL_POSITION
            FROM %1$s.REFERENTIAL_CONSTRAINTS rc
            JOIN %1$s.TABLE_CONSTRAINTS fk
              ON fk.CONSTRAINT_NAME = rc.CONSTRAINT_NAME
             AND fk.CONSTRAINT_SCHEMA = rc.CONSTRAINT_SCHEMA
            JOIN %1$s.KEY_COLUMN_USAGE kcu
              ON kcu.CONSTRAINT_NAME = rc.UNIQUE_CONSTRAINT_NAME
             AND kcu.CONSTRAINT_SCHEMA = rc.UNIQUE_CONSTRAINT_SCHEMA %2$s
            WHERE rc.CONSTRAINT_SCHEMA = ?
            ORDER BY rc.CONSTRAINT_NAME, kcu.ORDINAL_POSITION
            """;

    /** PostgreSQL names a foreign key per table only, and its REFERENTIAL_CONSTRAINTS view has no
     *  table, so the referenced side is read from its catalog by table. */
    private static final String FOREIGN_KEY_TARGETS_POSTGRESQL = """
            SELECT fk.CONSTRAINT_NAME, fk.TABLE_NAME AS FK_TABLE, fk.CONSTRAINT_TYPE,
                   rn.nspname AS TABLE_SCHEMA, rt.relname AS TABLE_NAME, a.attname AS COLUMN_NAME
            FROM %1$s.TABLE_CONSTRAINTS fk
            JOIN pg_namespace n ON n.nspname = fk.TABLE_SCHEMA
            JOIN pg_class t ON t.relnamespace = n.oid AND t.relname = fk.TABLE_NAME
            JOIN pg_constraint c ON c.conrelid = t.oid AND c.conname = fk.CONSTRAINT_NAME
            JOIN pg_class rt ON rt.oid = c.confrelid
            JOIN pg_namespace rn ON rn.oid = rt.relnamespace
            CROSS JOIN LATERAL unnest(c.confkey) WITH ORDINALITY AS k(attnum, position)
            JOIN pg_attribute a ON a.attrelid = c.confrelid AND a.attnum = k.attnum
            WHERE fk.TABLE_SCHEMA = ?
            ORDER BY fk.CONSTRAINT_NAME, k.position
            """;

    private static final String ROUTINES = """
            SELECT ROUTINE_SCHEMA, ROUTINE_NAME, ROUTINE_TYPE, DATA_TYPE
            FROM %s.ROUTINES
            WHERE ROUTINE_SCHEMA = ?
            ORDER BY ROUTINE_NAME
            """;

    /**
     * Row counts for SQL Server. Unlike the other queries in this reader these are
     * not portable - they come from that engine's own catalogue.
     *
     * <p>Only heap or clustered rows are counted (index 0 or 1), i.e. table data
     * without non-clustered index copies.
     */
    private static final String ROW_COUNTS_SQLSERVER = """
            SELECT t.name AS TABLE_NAME, SUM(p.row_count) AS [TABLE_ROWS]
            FROM %1$ssys.tables t
            JOIN %1$ssys.schemas s ON s.schema_id = t.schema_id
            JOIN %1$ssys.dm_db_partition_stats p ON p.object_id = t.object_id
            WHERE s.name = ? AND p.index_id IN (0, 1)
            GROUP BY t.name
            """;

    /**
     * The same count over the {@code sys.partitions} catalogue view, for engines
     * that refuse the {@code dm_db_partition_stats} form.
     */
    private static final String ROW_COUNTS_SQLSERVER_PARTITIONS = """
            SELECT t.name AS TABLE_NAME, SUM(p.[rows]) AS [TABLE_ROWS]
            FROM %1$ssys.tables t
            JOIN %1$ssys.schemas s ON s.schema_id = t.schema_id
            JOIN %1$ssys.partitions p ON p.object_id = t.object_id
            WHERE s.name = ? AND p.index_id IN (0, 1)
            GROUP BY t.name
            """;

    /**
     * The legacy compatibility catalogue, without the {@code sys.} prefix and without
     * a database qualifier. The row count is taken from the heap or clustered row of
     * {@code sysindexes}.
     */
    private static final String ROW_COUNTS_SQLSERVER_SYSINDEXES = """
            SELECT o.name AS TABLE_NAME, MAX(i.[rows]) AS [TABLE_ROWS]
            FROM sysobjects o
            JOIN sysindexes i ON i.id = o.id
            JOIN sysusers u ON u.uid = o.uid
            WHERE u.name = ? AND o.xtype = 'U' AND i.indid IN (0, 1)
            GROUP BY o.name
            """;

    private final JdbcMetadataReader fallback;
    private final DatabaseFamily family;

    /** The fallback answers catalogs and indexes, which these views do not cover. */
    public InformationSchemaReader(JdbcMetadataReader fallback, DatabaseFamily family) {
        this.fallback = Objects.requireNonNull(fallback, "fallback");
        // A null family falls back to GENERIC, which turns off catalog qualification and row
        // counts.
        this.family = family == null ? DatabaseFamily.GENERIC : family;
    }

    /**
     * Only SQL Server with a plain-identifier catalog gets a qualified prefix, e.g. catalog
     * "Sales" gives "Sales.INFORMATION_SCHEMA". Every other case reads the views of the
     * connection's current database.
     */
    private String schemaViews(String catalog) {
        if (family == DatabaseFamily.SQLSERVER && catalog != null && !catalog.isBlank()
                && isPlainIdentifier(catalog)) {
            return catalog + ".INFORMATION_SCHEMA";
        }
        return "INFORMATION_SCHEMA";
    }

    /**
     * The name goes into the statement text rather than a bind parameter - an
     * identifier cannot be bound - so it is constrained to plain identifier
     * characters instead of quoted.
     */
    private String database(String catalog) {
        if (family == DatabaseFamily.SQLSERVER && catalog != null && !catalog.isBlank()
                && isPlainIdentifier(catalog)) {
            return catalog;
        }
        return "";
    }

    /**
     * Letters and digits are tested with Character.isLetterOrDigit, so non-ASCII letters pass,
     * while dots, spaces, quotes and brackets fail. An empty name is rejected.
     */
    private static boolean isPlainIdentifier(String name) {
        for (var i = 0; i < name.length(); i++) {
            var character = name.charAt(i);
            if (!Character.isLetterOrDigit(character) && character != '_') {
                return false;
            }
        }
        return !name.isEmpty();
    }

    private boolean isMySql() {
        return family == DatabaseFamily.MYSQL || family == DatabaseFamily.MARIADB;
    }

    @Override public String displayName() { return "System catalog (INFORMATION_SCHEMA)"; }
    @Override public MetadataStrategy strategy() { return MetadataStrategy.SYSTEM_CATALOG; }

    @Override
    public List<CatalogInfo> catalogs(Connection connection) throws SQLException {
        // INFORMATION_SCHEMA has no catalog listing of its own; reuse the JDBC answer.
        return fallback.catalogs(connection);
    }

    @Override
    public List<SchemaInfo> schemas(Connection connection, String catalog) throws SQLException {
        var schemas = new ArrayList<SchemaInfo>();
        try (var statement = connection.prepareStatement(
                (isMySql() ? SCHEMAS_MYSQL : SCHEMAS).formatted(schemaViews(catalog)))) {
            if (isMySql()) {
                statement.setString(1, catalog);
            }
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    schemas.add(new SchemaInfo(rows.getString("CATALOG_NAME"),
                            rows.getString("SCHEMA_NAME"), rows.getString("SCHEMA_OWNER")));
                }
            }
        }
        return List.copyOf(schemas);
    }

    @Override
    public List<TableInfo> tables(Connection connection, String catalog, String schema) throws SQLException {
        // Insertion order keeps the view's TABLE_NAME ordering. A repeated name replaces the
        // earlier entry but keeps its position.
        var tables = new LinkedHashMap<String, TableInfo>();
        try (var statement = connection.prepareStatement(TABLES.formatted(schemaViews(catalog)))) {
            statement.setString(1, schema);
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    var name = rows.getString("TABLE_NAME");
                    tables.put(name, new TableInfo(
                            new ObjectName(rows.getString("TABLE_CATALOG"), rows.getString("TABLE_SCHEMA"), name),
                            tableType(rows.getString("TABLE_TYPE")), "", List.of(), null));
                }
            }
        }

        // With no tables, the column and row-count queries are skipped entirely.
        if (tables.isEmpty()) {
            return List.of();
        }

        var columns = new LinkedHashMap<String, List<ColumnInfo>>();
        try (var statement = connection.prepareStatement(COLUMNS.formatted(schemaViews(catalog)))) {
            statement.setString(1, schema);
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Columns arrive sorted by table and ORDINAL_POSITION, so each table's list is
                    // already in column order.
                    columns.computeIfAbsent(rows.getString("TABLE_NAME"), ignored -> new ArrayList<>())
                            .add(readColumn(rows));
                }
            }
        }

        var rowCounts = rowCounts(connection, catalog, schema);

        var result = new ArrayList<TableInfo>(tables.size());
        // A table with no column rows gets an empty list. A table missing from the counts gets a
        // null row count, not zero.
        tables.forEach((name, table) -> result.add(new TableInfo(table.name(), table.type(), table.comment(),
                columns.getOrDefault(name, List.of()), rowCounts.get(name))));
        return List.copyOf(result);
    }

    /**
     * Row counts for SQL Server, trying the catalogue queries in order and taking the
     * first that runs and returns rows. A refused statement moves on to the next one;
     * if none answers, the result is empty and the tree shows columns instead. Other
     * engines get no counts from here.
     */
    private Map<String, Long> rowCounts(Connection connection, String catalog, String schema) {
        if (family != DatabaseFamily.SQLSERVER) {
            return Map.of();
        }
        var database = database(catalog);
        // For example, "Sales" becomes "Sales.", which turns the %1$s prefix into
        // "Sales.sys.tables". With no database the prefix is empty and the sys views of the
        // current database are used.
        var qualifier = database.isEmpty() ? "" : database + ".";
        // Messages of refused statements, logged only if no query yields counts.
        var refusals = new ArrayList<String>();
        for (var sql : List.of(ROW_COUNTS_SQLSERVER,
                ROW_COUNTS_SQLSERVER_PARTITIONS,
                ROW_COUNTS_SQLSERVER_SYSINDEXES)) {
            // The legacy catalogue query cannot be qualified with a database name.
            if (sql.equals(ROW_COUNTS_SQLSERVER_SYSINDEXES) && !qualifier.isEmpty()) {
                continue;
            }
            var counts = new LinkedHashMap<String, Long>();
            try (var statement = connection.prepareStatement(sql.formatted(qualifier))) {
                statement.setString(1, schema);
                try (var rows = statement.executeQuery()) {
                    while (rows.next()) {
                        // A NULL sum is read as 0 by getLong.
                        counts.put(rows.getString("TABLE_NAME"), rows.getLong("TABLE_ROWS"));
                    }
                }
            } catch (SQLException exception) {
                // A refused statement does not abort the listing; the next query form is tried.
                refusals.add(exception.getMessage());
                continue;
            }
            // A query that runs but returns no rows also moves on to the next form.
            if (!counts.isEmpty()) {
                return counts;
            }
        }
        if (!refusals.isEmpty()) {
            LOG.debug("No row counts for schema {}; the tree will show columns instead: {}",
                    schema, refusals);
        }
        return Map.of();
    }

    @Override
    public List<IndexInfo> indexes(Connection connection, String catalog, String schema) throws SQLException {
        // These views do not expose indexes, so the JDBC reader answers here. On MySQL and MariaDB
        // the schema is the database, which JDBC calls the catalog.
        return fallback.indexes(connection, isMySql() ? schema : catalog, schema);
    }

    @Override
    public List<ConstraintInfo> constraints(Connection connection, String catalog, String schema)
            throws SQLException {
        // Grouping by table, name and type keeps same-named constraints on different tables apart.
        // KEY_CONSTRAINTS' ordering keeps each constraint's columns in ordinal order.
        var columnsByConstraint = new LinkedHashMap<ConstraintKey, List<String>>();
        try (var statement = connection.prepareStatement(KEY_CONSTRAINTS.formatted(schemaViews(catalog)))) {
            statement.setString(1, schema);
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    var key = new ConstraintKey(rows.getString("TABLE_NAME"),
                            rows.getString("CONSTRAINT_NAME"), rows.getString("CONSTRAINT_TYPE"));
                    columnsByConstraint.computeIfAbsent(key, ignored -> new ArrayList<>())
                            .add(rows.getString("COLUMN_NAME"));
                }
            }
        }

        // Foreign-key targets are read by ordinal position; if the query fails, foreign
        // keys are reported without their targets.
        var referencedTable = new LinkedHashMap<ConstraintKey, ObjectName>();
        var referencedColumns = new LinkedHashMap<ConstraintKey, List<String>>();
        // MySQL and MariaDB name every primary key PRIMARY, so there the referenced key is also
        // matched on its table.
        try (var statement = connection.prepareStatement((family == DatabaseFamily.POSTGRESQL
                ? FOREIGN_KEY_TARGETS_POSTGRESQL : FOREIGN_KEY_TARGETS).formatted(schemaViews(catalog),
                isMySql() ? "AND kcu.TABLE_NAME = rc.REFERENCED_TABLE_NAME" : ""))) {
            statement.setString(1, schema);
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Keyed as the key columns are, so same-named keys of two tables stay apart.
                    var key = new ConstraintKey(rows.getString("FK_TABLE"),
                            rows.getString("CONSTRAINT_NAME"), rows.getString("CONSTRAINT_TYPE"));
                    // Every row of one constraint names the same referenced table, so only the
                    // first is kept. Its catalog is left empty.
                    referencedTable.putIfAbsent(key, new ObjectName("",
                            rows.getString("TABLE_SCHEMA"), rows.getString("TABLE_NAME")));
                    referencedColumns.computeIfAbsent(key, ignored -> new ArrayList<>())
                            .add(rows.getString("COLUMN_NAME"));
                }
            }
        } catch (SQLException exception) {
            LOG.debug("Cannot read foreign key targets in schema {}", schema, exception);
        }

        var constraints = new ArrayList<ConstraintInfo>(columnsByConstraint.size());
        columnsByConstraint.forEach((key, columns) -> {
            var type = constraintType(key.type());
            // The constrained table takes the requested catalog and schema, not values from the
            // row.
            var table = new ObjectName(catalog, schema, key.table());
            constraints.add(new ConstraintInfo(table, key.name(), type, columns,
                    type == ConstraintInfo.ConstraintType.FOREIGN_KEY ? referencedTable.get(key) : null,
                    type == ConstraintInfo.ConstraintType.FOREIGN_KEY
                            ? referencedColumns.getOrDefault(key, List.of()) : List.of(),
                    ""));
        });

        // MariaDB names each table's unnamed checks CONSTRAINT_1 and on, so there they are also
        // matched on their table.
        try (var statement = connection.prepareStatement((family == DatabaseFamily.POSTGRESQL
                ? CHECK_CONSTRAINTS_POSTGRESQL : CHECK_CONSTRAINTS).formatted(schemaViews(catalog),
                family == DatabaseFamily.MARIADB ? "AND cc.TABLE_NAME = tc.TABLE_NAME" : ""))) {
            statement.setString(1, schema);
            statement.setString(2, "CHECK");
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    var name = rows.getString("CONSTRAINT_NAME");
                    // PostgreSQL lists each NOT NULL column as a check named like
                    // 2200_16385_1_not_null; the column's own NOT NULL already says it.
                    if (!name.matches("\\d+_\\d+_\\d+_not_null")) {
                        var table = new ObjectName(catalog, schema, rows.getString("TABLE_NAME"));
                        constraints.add(new ConstraintInfo(table, name, ConstraintInfo.ConstraintType.CHECK,
                                List.of(), null, List.of(), rows.getString("CHECK_CLAUSE")));
                    }
                }
            }
        } catch (SQLException exception) {
            LOG.debug("Cannot read check constraints in schema {}", schema, exception);
        }
        return List.copyOf(constraints);
    }

    @Override
    public List<RoutineInfo> routines(Connection connection, String catalog, String schema) throws SQLException {
        var routines = new ArrayList<RoutineInfo>();
        try (var statement = connection.prepareStatement(ROUTINES.formatted(schemaViews(catalog)))) {
            statement.setString(1, schema);
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Any ROUTINE_TYPE other than FUNCTION, including null, is treated as a
                    // procedure, and only functions carry a return type.
                    var function = "FUNCTION".equalsIgnoreCase(rows.getString("ROUTINE_TYPE"));
                    routines.add(new RoutineInfo(
                            new ObjectName(catalog, rows.getString("ROUTINE_SCHEMA"),
                                    rows.getString("ROUTINE_NAME")),
                            function ? ObjectType.FUNCTION : ObjectType.PROCEDURE,
                            function ? nullToEmpty(rows.getString("DATA_TYPE")) : "", ""));
                }
            }
        }
        return List.copyOf(routines);
    }

    private static ColumnInfo readColumn(ResultSet rows) throws SQLException {
        var typeName = rows.getString("DATA_TYPE");
        // getLong yields 0 for SQL NULL, so a column without a character length falls back to its
        // numeric precision. For example, VARCHAR(40) gives 40 and NUMERIC(10,2) gives 10. H2 gives
        // a large object 9223372036854775807, past any int: it counts as no length at all.
        var length = rows.getLong("CHARACTER_MAXIMUM_LENGTH");
        // Only exact decimal types take their precision: PostgreSQL counts that of INTEGER or
        // DOUBLE PRECISION in bits, which would read as integer(32).
        var precision = TypeMapping.takesPrecision(typeName) ? rows.getInt("NUMERIC_PRECISION") : 0;
        return new ColumnInfo(
                rows.getString("COLUMN_NAME"),
                rows.getInt("ORDINAL_POSITION"),
                typeName,
                SqlTypeNames.toJdbcType(typeName),
                length > 0 && length <= Integer.MAX_VALUE ? (int) length : precision,
                rows.getInt("NUMERIC_SCALE"),
                "YES".equalsIgnoreCase(rows.getString("IS_NULLABLE")),
                nullToEmpty(rows.getString("COLUMN_DEFAULT")),
                false,
                "");
    }

    private static ObjectType tableType(String type) {
        if (type == null) {
            return ObjectType.TABLE;
        }
        var normalised = type.toUpperCase(Locale.ROOT);
        // VIEW is tested first so "SYSTEM VIEW" maps to VIEW, not SYSTEM_TABLE. "BASE TABLE" and
        // null map to TABLE.
        if (normalised.contains("VIEW")) {
            return ObjectType.VIEW;
        }
        if (normalised.startsWith("SYSTEM")) {
            return ObjectType.SYSTEM_TABLE;
        }
        return ObjectType.TABLE;
    }

    private static ConstraintInfo.ConstraintType constraintType(String type) {
        // PRIMARY KEY, FOREIGN KEY and CHECK are matched exactly after upper-casing. Anything
        // else, null included, is reported as UNIQUE.
        var normalised = type == null ? "" : type.toUpperCase(Locale.ROOT);
        return switch (normalised) {
            case "PRIMARY KEY" -> ConstraintInfo.ConstraintType.PRIMARY_KEY;
            case "FOREIGN KEY" -> ConstraintInfo.ConstraintType.FOREIGN_KEY;
            case "CHECK" -> ConstraintInfo.ConstraintType.CHECK;
            default -> ConstraintInfo.ConstraintType.UNIQUE;
        };
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Maps the SQL type keywords these views report onto {@link java.sql.Types}. An
     * unknown type is reported as {@code OTHER} rather than guessed.
     */
    static final class SqlTypeNames {

        private SqlTypeNames() {
        }

        static int toJdbcType(String typeName) {
            if (typeName == null) {
                return Types.OTHER;
            }
            // Locale.ROOT keeps upper-casing independent of the default locale, so names match
            // case-insensitively everywhere. Multi-word names must match with single spaces.
            return switch (typeName.toUpperCase(Locale.ROOT)) {
                case "CHARACTER", "CHAR", "NCHAR", "BPCHAR" -> Types.CHAR;
                case "CHARACTER VARYING", "VARCHAR", "NVARCHAR", "VARCHAR2", "TEXT" -> Types.VARCHAR;
                case "CLOB", "NCLOB", "LONGTEXT" -> Types.CLOB;
                case "SMALLINT" -> Types.SMALLINT;
                case "TINYINT" -> Types.TINYINT;
                case "INTEGER", "INT", "INT4", "SERIAL" -> Types.INTEGER;
                case "BIGINT", "INT8", "BIGSERIAL" -> Types.BIGINT;
                case "DECIMAL", "NUMERIC", "NUMBER", "MONEY" -> Types.DECIMAL;
                case "REAL", "FLOAT4" -> Types.REAL;
                case "DOUBLE PRECISION", "DOUBLE", "FLOAT", "FLOAT8" -> Types.DOUBLE;
                // BIT is reported as BOOLEAN regardless of its declared length.
                case "BOOLEAN", "BOOL", "BIT" -> Types.BOOLEAN;
                case "DATE" -> Types.DATE;
                case "TIME", "TIME WITHOUT TIME ZONE" -> Types.TIME;
                case "TIMESTAMP", "DATETIME", "TIMESTAMP WITHOUT TIME ZONE" -> Types.TIMESTAMP;
                case "TIMESTAMP WITH TIME ZONE", "TIMESTAMPTZ" -> Types.TIMESTAMP_WITH_TIMEZONE;
                case "BINARY", "BINARY VARYING", "VARBINARY", "BYTEA" -> Types.VARBINARY;
                case "BLOB", "LONGBLOB", "IMAGE" -> Types.BLOB;
                case "UUID" -> Types.OTHER;
                default -> Types.OTHER;
            };
        }
    }
}
