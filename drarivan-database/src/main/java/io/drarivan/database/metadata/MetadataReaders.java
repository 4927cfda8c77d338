/*
 * Chooses a MetadataReader for a database family and a requested strategy. JDBC_API always yields
 * a plain JdbcMetadataReader; any other strategy yields a catalog reader for DB2 or the
 * INFORMATION_SCHEMA families and falls back to the JDBC reader otherwise. Each catalog reader
 * receives the JDBC reader as its fallback.
 */
package io.drarivan.database.metadata;

import io.drarivan.database.dialect.DatabaseFamily;

import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates {@linkplain MetadataReader metadata readers}. Families without a system catalog reader are
 * introspected through the JDBC API.
 */
public final class MetadataReaders {

    private static final Logger LOG = LoggerFactory.getLogger(MetadataReaders.class);

    /** Products whose catalogs follow the SQL standard {@code INFORMATION_SCHEMA}. */
    private static final Set<DatabaseFamily> INFORMATION_SCHEMA_PRODUCTS = EnumSet.of(
        DatabaseFamily.SQLSERVER, DatabaseFamily.MYSQL, DatabaseFamily.MARIADB,
        DatabaseFamily.POSTGRESQL, DatabaseFamily.H2);

    private MetadataReaders() {
    }

    public static MetadataReader forProduct(final DatabaseFamily family, final MetadataStrategy strategy) {
        // A new reader is created on each call and is either returned directly or handed to a
        // catalog reader as its fallback.
        final JdbcMetadataReader jdbc = new JdbcMetadataReader();
        if (strategy == MetadataStrategy.JDBC_API) {
            return jdbc;
        }
        final MetadataReader catalogReader = catalogReaderFor(family, jdbc);
        if (catalogReader != null) {
            return catalogReader;
        }
        // A warning is logged only for an explicit SYSTEM_CATALOG request; other strategies fall
        // back without one.
        if (strategy == MetadataStrategy.SYSTEM_CATALOG) {
            LOG.warn("No system catalog reader for {}; using the JDBC API instead", family.displayName());
        }
        return jdbc;
    }

    /** Whether a family has a system catalog reader at all. */
    public static boolean hasCatalogReader(final DatabaseFamily family) {
        // Must agree with catalogReaderFor, which tests the same two conditions.
        return family == DatabaseFamily.DB2 || INFORMATION_SCHEMA_PRODUCTS.contains(family);
    }

    private static MetadataReader catalogReaderFor(final DatabaseFamily family, final JdbcMetadataReader fallback) {
        if (family == DatabaseFamily.DB2) {
            return new Db2CatalogReader(fallback);
        }
        if (INFORMATION_SCHEMA_PRODUCTS.contains(family)) {
            return new InformationSchemaReader(fallback, family);
        }
        return null;
    }
}
