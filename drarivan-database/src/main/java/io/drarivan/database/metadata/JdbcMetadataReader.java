/*
 * Reads catalogs, schemas, tables with their columns, indexes, primary and foreign keys,
 * procedures and functions through the DatabaseMetaData calls of a connection the caller supplies,
 * and turns each result set row into the package's info records. Index and constraint reads first
 * list tables through tableNames and then query each table. Columns come from one bulk call and
 * are joined to their tables by ObjectName. Catalog, schema, index, key and routine reads log
 * driver failures and LinkageErrors and carry on, but the getTables and getColumns calls let
 * SQLException propagate. Empty catalog or schema arguments become null so the driver does not
 * narrow by them, and every public list returned is an unmodifiable copy.
 */
package io.drarivan.database.metadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads metadata through the standard JDBC {@link DatabaseMetaData} API. Where a driver does not report
 * a kind of object, that part degrades to an empty result rather than failing.
 */
public final class JdbcMetadataReader implements MetadataReader {

    private static final Logger LOG = LoggerFactory.getLogger(JdbcMetadataReader.class);

    /**
     * Only these types are requested from getTables, and tableType maps each reported type back to
     * an ObjectType; objects of any other type never appear in tables, indexes or constraints.
     */
    private static final String[] TABLE_TYPES = {"TABLE", "VIEW", "SYSTEM TABLE"};

    @Override public String displayName() { return MetadataStrategy.JDBC_API.displayName(); }

    @Override public MetadataStrategy strategy() { return MetadataStrategy.JDBC_API; }

    @Override
    public List<CatalogInfo> catalogs(final Connection connection) throws SQLException {
        final List<CatalogInfo> catalogs = new ArrayList<>();
        // A failure in getMetaData, getCatalogs or any row read is caught below, so the method
        // returns the catalogs gathered up to that point, possibly none, instead of throwing.
        try (ResultSet rs = connection.getMetaData().getCatalogs()) {
            while (rs.next()) {
                final String name = rs.getString("TABLE_CAT");
                // Null or blank names are skipped so every CatalogInfo has a usable name.
                if (name != null && !name.isBlank()) {
                    catalogs.add(new CatalogInfo(name));
                }
            }
        } catch (final SQLException | LinkageError e) {
            LOG.debug("Driver does not report catalogs", e);
        }
        return List.copyOf(catalogs);
    }

    @Override
    public List<SchemaInfo> schemas(final Connection connection, final String catalog) throws SQLException {
        final List<SchemaInfo> schemas = new ArrayList<>();
        // A null schema pattern asks for every schema, and emptyToNull makes an empty catalog mean
        // no catalog filter as well.
        try (ResultSet rs = connection.getMetaData().getSchemas(emptyToNull(catalog), null)) {
            while (rs.next()) {
                final String name = rs.getString("TABLE_SCHEM");
                if (name != null && !name.isBlank()) {
                    // text() turns a missing or null TABLE_CATALOG into an empty string, so a
                    // driver without that column still yields schemas.
                    schemas.add(new SchemaInfo(text(rs, "TABLE_CATALOG"), name, ""));
                }
            }
        } catch (final SQLException | LinkageError e) {
            LOG.debug("Driver does not report schemas", e);
        }
        return List.copyOf(schemas);
    }

    @Override
    public List<TableInfo> tables(final Connection connection, final String catalog, final String schema) throws SQLException {
        final DatabaseMetaData metaData = connection.getMetaData();
        final Map<ObjectName, TableInfo> tables = new LinkedHashMap<>();
        // Tables are keyed by catalog, schema and name, so each column row must carry the same
        // spelling of these that getTables returned.
        for (final TableInfo table : tableNames(connection, catalog, schema)) {
            tables.put(table.name(), table);
        }
        final Map<ObjectName, List<ColumnInfo>> columnsByTable = new LinkedHashMap<>();
        // One getColumns call with % patterns fetches the columns of every table in scope at once,
        // rather than one query per table; this read is not caught, so a driver failure here
        // throws SQLException to the caller.
        try (ResultSet rs = metaData.getColumns(emptyToNull(catalog), emptyToNull(schema), "%", "%")) {
            while (rs.next()) {
                final ObjectName table = new ObjectName(text(rs, "TABLE_CAT"), text(rs, "TABLE_SCHEM"), rs.getString("TABLE_NAME"));
                // Columns of objects that getTables did not list, such as types outside
                // TABLE_TYPES, are grouped here but never looked up below, so they are dropped.
                columnsByTable.computeIfAbsent(table, k -> new ArrayList<>()).add(readColumn(rs));
            }
        }
        final List<TableInfo> result = new ArrayList<>(tables.size());
        for (final Map.Entry<ObjectName, TableInfo> entry : tables.entrySet()) {
            // A table with no column rows gets an empty list; the copy is needed because the
            // immutable List.of() default could not be sorted in place.
            final List<ColumnInfo> columns = new ArrayList<>(columnsByTable.getOrDefault(entry.getKey(), List.of()));
            // Columns are ordered by ORDINAL_POSITION whatever order the driver returned them in,
            // e.g. positions 3, 1, 2 become 1, 2, 3.
            columns.sort((a, b) -> Integer.compare(a.position(), b.position()));
            result.add(entry.getValue().withColumns(columns));
        }
        return List.copyOf(result);
    }

    /**
     * Lists the tables and views of a catalog and schema with no columns yet; tables, indexes and
     * constraints each start from this list, so each issues its own getTables call, and a
     * SQLException from the driver is not caught here.
     */
    private List<TableInfo> tableNames(final Connection connection, final String catalog, final String schema) throws SQLException {
        final List<TableInfo> tables = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData()
            .getTables(emptyToNull(catalog), emptyToNull(schema), "%", TABLE_TYPES)) {
            while (rs.next()) {
                // Catalog, schema and remarks go through text(), so absent values become empty
                // strings, while the table name is read directly.
                tables.add(new TableInfo(
                    new ObjectName(text(rs, "TABLE_CAT"), text(rs, "TABLE_SCHEM"), rs.getString("TABLE_NAME")),
                    tableType(text(rs, "TABLE_TYPE")),
                    text(rs, "REMARKS"),
                    List.of(), null));
            }
        }
        return List.copyOf(tables);
    }

    @Override
    public List<IndexInfo> indexes(final Connection connection, final String catalog, final String schema) throws SQLException {
        final DatabaseMetaData metaData = connection.getMetaData();
        final List<IndexInfo> indexes = new ArrayList<>();
        // Indexes are read one table at a time because getIndexInfo takes an exact table name
        // rather than a pattern.
        for (final TableInfo table : tableNames(connection, catalog, schema)) {
            final Map<String, List<String>> columnsByIndex = new LinkedHashMap<>();
            final Map<String, Boolean> uniqueByIndex = new LinkedHashMap<>();
            // unique=false asks for every index, not only unique ones, and approximate=true lets
            // the driver return estimated values; the catalog and schema passed are the ones
            // getTables reported for this table, not the caller's arguments.
            try (ResultSet rs = metaData.getIndexInfo(emptyToNull(table.name().catalog()),
                emptyToNull(table.name().schema()), table.name().name(), false, true)) {
                while (rs.next()) {
                    final String indexName = rs.getString("INDEX_NAME");
                    final String column = rs.getString("COLUMN_NAME");
                    // Rows without an index name or column, such as the table statistic rows JDBC
                    // allows, describe no index column and are skipped.
                    if (indexName == null || column == null) {
                        continue;
                    }
                    // Columns are appended in row order, which JDBC defines by index name and then
                    // ORDINAL_POSITION, so each list follows the index key order.
                    columnsByIndex.computeIfAbsent(indexName, k -> new ArrayList<>()).add(column);
                    // Uniqueness is taken from the first row of each index; NON_UNIQUE false means
                    // unique, hence the negation.
                    uniqueByIndex.putIfAbsent(indexName, !rs.getBoolean("NON_UNIQUE"));
                }
            } catch (final SQLException | LinkageError e) {
                LOG.debug("Cannot read indexes of {}", table.name(), e);
                // A failure on one table skips only that table's indexes; indexes already gathered
                // from earlier tables are kept.
                continue;
            }
            // uniqueByIndex gets a key whenever columnsByIndex does, so the false default is only
            // a guard.
            columnsByIndex.forEach((indexName, columns) -> indexes.add(new IndexInfo(
                table.name(), indexName,
                Boolean.TRUE.equals(uniqueByIndex.getOrDefault(indexName, false)),
                columns, "")));
        }
        return List.copyOf(indexes);
    }

    @Override
    public List<ConstraintInfo> constraints(final Connection connection, final String catalog, final String schema) throws SQLException {
        final DatabaseMetaData metaData = connection.getMetaData();
        final List<ConstraintInfo> constraints = new ArrayList<>();
        // Each table contributes its primary key, when it has one, followed by its foreign keys;
        // failures in those reads are handled per table, but a failing getTables call still
        // throws.
        for (final TableInfo table : tableNames(connection, catalog, schema)) {
            // The catalog and schema come from the getTables row, so keys are looked up under the
            // exact spelling the driver used.
            readPrimaryKey(metaData, table.name().catalog(), table.name().schema(), table).ifPresent(constraints::add);
            constraints.addAll(readForeignKeys(metaData, table.name().catalog(), table.name().schema(), table));
        }
        return List.copyOf(constraints);
    }

    @Override
    public List<RoutineInfo> routines(final Connection connection, final String catalog, final String schema) throws SQLException {
        final DatabaseMetaData metaData = connection.getMetaData();
        final List<RoutineInfo> routines = new ArrayList<>();
        // Procedures and functions are read in separate try blocks so a driver lacking one call
        // still reports the other; results of the two calls are not merged, so one routine can
        // appear once as PROCEDURE and once as FUNCTION.
        try (ResultSet rs = metaData.getProcedures(emptyToNull(catalog), emptyToNull(schema), "%")) {
            while (rs.next()) {
                routines.add(new RoutineInfo(
                    new ObjectName(text(rs, "PROCEDURE_CAT"), text(rs, "PROCEDURE_SCHEM"), rs.getString("PROCEDURE_NAME")),
                    ObjectType.PROCEDURE, "", text(rs, "REMARKS")));
            }
        } catch (final SQLException | LinkageError e) {
            LOG.debug("Driver does not report procedures", e);
        }
        try (ResultSet rs = metaData.getFunctions(emptyToNull(catalog), emptyToNull(schema), "%")) {
            while (rs.next()) {
                routines.add(new RoutineInfo(
                    new ObjectName(text(rs, "FUNCTION_CAT"), text(rs, "FUNCTION_SCHEM"), rs.getString("FUNCTION_NAME")),
                    ObjectType.FUNCTION, "", text(rs, "REMARKS")));
            }
        } catch (final SQLException | LinkageError e) {
            LOG.debug("Driver does not report functions", e);
        }
        return List.copyOf(routines);
    }

    private Optional<ConstraintInfo> readPrimaryKey(final DatabaseMetaData metaData, final String catalog,
                                                    final String schema, final TableInfo table) {
        // A TreeMap keyed by KEY_SEQ orders the columns by their place in the key, since JDBC
        // sorts these rows by column name; rows (KEY_SEQ 2, B) then (1, A) give [A, B].
        final Map<Short, String> columns = new TreeMap<>();
        String name = "";
        try (ResultSet rs = metaData.getPrimaryKeys(emptyToNull(catalog), emptyToNull(schema), table.name().name())) {
            while (rs.next()) {
                columns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                // All rows of one primary key carry the same name, so keeping the last one read is
                // enough; a missing PK_NAME leaves it empty.
                name = text(rs, "PK_NAME");
            }
        } catch (final SQLException | LinkageError e) {
            LOG.debug("Cannot read primary key of {}", table.name(), e);
            // A failure reading the key is logged and treated as no primary key.
            return Optional.empty();
        }
        // A table without a primary key yields no constraint rather than one with no columns.
        if (columns.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(ConstraintInfo.primaryKey(table.name(), name, List.copyOf(columns.values())));
    }

    private List<ConstraintInfo> readForeignKeys(final DatabaseMetaData metaData, final String catalog,
                                                 final String schema, final TableInfo table) {
        // The three maps share the FK_NAME key and are filled from the same row, so for each key
        // the referencing and referenced column lists stay aligned by position, and LinkedHashMap
        // keeps the driver's row order.
        final Map<String, List<String>> columns = new LinkedHashMap<>();
        final Map<String, List<String>> referencedColumns = new LinkedHashMap<>();
        final Map<String, ObjectName> referencedTables = new LinkedHashMap<>();
        try (ResultSet rs = metaData.getImportedKeys(emptyToNull(catalog), emptyToNull(schema), table.name().name())) {
            while (rs.next()) {
                // text() maps a null FK_NAME to an empty string, so all rows without a name fall
                // under one key and become one constraint.
                final String name = text(rs, "FK_NAME");
                columns.computeIfAbsent(name, k -> new ArrayList<>()).add(rs.getString("FKCOLUMN_NAME"));
                referencedColumns.computeIfAbsent(name, k -> new ArrayList<>()).add(rs.getString("PKCOLUMN_NAME"));
                // The referenced table is taken from the first row of each key.
                referencedTables.putIfAbsent(name, new ObjectName(
                    text(rs, "PKTABLE_CAT"), text(rs, "PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME")));
            }
        } catch (final SQLException | LinkageError e) {
            LOG.debug("Cannot read foreign keys of {}", table.name(), e);
            // On a failure the table contributes no foreign keys, not a partial set.
            return List.of();
        }
        final List<ConstraintInfo> out = new ArrayList<>(columns.size());
        columns.forEach((name, cols) -> out.add(new ConstraintInfo(
            table.name(), name, ConstraintInfo.ConstraintType.FOREIGN_KEY, cols,
            referencedTables.get(name), referencedColumns.get(name), "")));
        return out;
    }

    /**
     * Reads the current row of a getColumns result. getInt returns 0 for SQL NULL, so a missing
     * size or DECIMAL_DIGITS reports 0; nullable and auto-increment are true only for the text YES
     * in any case, so NO, empty or an unreported value all count as false.
     */
    private static ColumnInfo readColumn(final ResultSet rs) throws SQLException {
        return new ColumnInfo(
            rs.getString("COLUMN_NAME"),
            rs.getInt("ORDINAL_POSITION"),
            text(rs, "TYPE_NAME"),
            rs.getInt("DATA_TYPE"),
            rs.getInt("COLUMN_SIZE"),
            rs.getInt("DECIMAL_DIGITS"),
            "YES".equalsIgnoreCase(text(rs, "IS_NULLABLE")),
            text(rs, "COLUMN_DEF"),
            "YES".equalsIgnoreCase(text(rs, "IS_AUTOINCREMENT")),
            text(rs, "REMARKS"));
    }

    private static ObjectType tableType(final String jdbcType) {
        if (jdbcType == null) {
            return ObjectType.TABLE;
        }
        final String normalised = jdbcType.toUpperCase(Locale.ROOT);
        // Upper-casing with Locale.ROOT avoids locale-specific case rules; VIEW is tested before
        // SYSTEM, so 'SYSTEM VIEW' and 'MATERIALIZED VIEW' map to VIEW, 'SYSTEM TABLE' to
        // SYSTEM_TABLE, and any other text, including empty, to TABLE.
        if (normalised.contains("VIEW")) {
            return ObjectType.VIEW;
        }
        if (normalised.startsWith("SYSTEM")) {
            return ObjectType.SYSTEM_TABLE;
        }
        return ObjectType.TABLE;
    }

    /** Reads a string column tolerant of drivers that throw on columns they lack; blank when null. */
    private static String text(final ResultSet rs, final String column) {
        try {
            final String value = rs.getString(column);
            return value == null ? "" : value;
        } catch (final SQLException | RuntimeException | LinkageError e) {
            return "";
        }
    }

    private static String emptyToNull(final String value) {
        // JDBC treats an empty catalog or schema as matching objects without one but null as no
        // filter, so converting here makes an empty argument mean no filter.
        return value == null || value.isEmpty() ? null : value;
    }
}
