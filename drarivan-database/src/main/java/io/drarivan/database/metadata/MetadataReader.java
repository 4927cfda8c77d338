/*
 * Defines what a metadata reader offers over a connection the caller supplies: its display name
 * and strategy, the catalogs, the schemas within a catalog, and the tables, indexes, constraints
 * and routines of one catalog and schema. Sequences, triggers and synonyms have defaults that
 * return empty lists, so only readers that override them report those objects.
 */
package io.drarivan.database.metadata;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads schema structure from a live database connection. Each implementation corresponds to one
 * {@linkplain MetadataStrategy strategy}.
 */
public interface MetadataReader {

    String displayName();

    MetadataStrategy strategy();

    List<CatalogInfo> catalogs(Connection connection) throws SQLException;

    /**
     * JdbcMetadataReader treats a null or empty catalog here as no filter.
     */
    List<SchemaInfo> schemas(Connection connection, String catalog) throws SQLException;

    List<TableInfo> tables(Connection connection, String catalog, String schema) throws SQLException;

    List<IndexInfo> indexes(Connection connection, String catalog, String schema) throws SQLException;

    List<ConstraintInfo> constraints(Connection connection, String catalog, String schema) throws SQLException;

    List<RoutineInfo> routines(Connection connection, String catalog, String schema) throws SQLException;

    /** Readers without a catalog for sequences return an empty list. */
    default List<SequenceInfo> sequences(final Connection connection, final String catalog, final String schema) throws SQLException {
        return List.of();
    }

    default List<TriggerInfo> triggers(final Connection connection, final String catalog, final String schema) throws SQLException {
        return List.of();
    }

    default List<ObjectName> synonyms(final Connection connection, final String catalog, final String schema) throws SQLException {
        return List.of();
    }
}
