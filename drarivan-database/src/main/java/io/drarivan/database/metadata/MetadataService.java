/*
 * Borrows a connection from a DatabaseSession, picks a reader from the profile's or the global
 * metadata strategy, and returns catalogs, schemas or a full SchemaContents aggregate. Catalog and
 * schema lists are read on every call, while schema aggregates are cached in a map from profile id
 * to a 'catalog/schema' key. Entries leave the cache on explicit invalidation, when a
 * ConnectionClosed event arrives for the profile, or when stop() clears everything. Any
 * SQLException from a reader is rethrown as DatabaseException naming the part and the reader.
 */
package io.drarivan.database.metadata;

import io.drarivan.core.event.EventBus;
import io.drarivan.core.lifecycle.Lifecycle;
import io.drarivan.database.DatabaseException;
import io.drarivan.database.connection.ConnectionEvents;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.settings.SettingsService;
import io.drarivan.utils.Stopwatch;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and caches schema metadata, with one cache per connection profile.
 *
 * <p>A connection's cache is dropped when the connection closes; single schemas are dropped on an
 * explicit invalidation.
 */
public final class MetadataService implements Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(MetadataService.class);

    /** Reads slower than this are logged at info with a breakdown by part. */
    private static final long SLOW_SCHEMA_MILLIS = 2000;

    private final SettingsService settings;

    /** Profile id -> schema key -> cached contents. */
    private final Map<String, Map<String, SchemaContents>> cache = new ConcurrentHashMap<>();

    public MetadataService(final SettingsService settings, final EventBus events) {
        this.settings = Objects.requireNonNull(settings, "settings");
        // Subscribing here ties the cache to the connection, so a closed event drops every cached
        // schema of that profile.
        Objects.requireNonNull(events, "events").subscribe(ConnectionEvents.ConnectionClosed.class,
            event -> invalidate(event.profileId()));
    }

    /** The reader suiting the connection's product and configured strategy. */
    public MetadataReader readerFor(final DatabaseSession session) {
        // The reader is resolved on every call, so a changed strategy applies to the next read,
        // while cached schemas keep the reader name they were read with.
        return MetadataReaders.forProduct(session.family(), strategyFor(session.profile()));
    }

    public MetadataStrategy strategyFor(final ConnectionProfile profile) {
        if (profile.getMetadataStrategy() != null) {
            return profile.getMetadataStrategy();
        }
        // The profile's own strategy wins; otherwise the global setting is parsed by enum name,
        // which is case-sensitive, so a null, misspelled or lower-case value such as 'jdbc_api'
        // falls back to AUTOMATIC.
        final String configured = settings.settings().getConnection().getMetadataStrategy();
        try {
            return MetadataStrategy.valueOf(configured);
        } catch (final IllegalArgumentException | NullPointerException e) {
            return MetadataStrategy.AUTOMATIC;
        }
    }

    public List<CatalogInfo> catalogs(final DatabaseSession session) {
        return read(session, "catalogs", (reader, connection) -> reader.catalogs(connection));
    }

    public List<SchemaInfo> schemas(final DatabaseSession session, final String catalog) {
        return read(session, "schemas", (reader, connection) -> reader.schemas(connection, catalog));
    }

    /** The complete aggregate of one schema, cached per connection until invalidated. */
    public SchemaContents schema(final DatabaseSession session, final String catalog, final String schema) {
        // Both levels use ConcurrentHashMap.computeIfAbsent, so concurrent callers asking for the
        // same schema wait for one load; if loadSchema throws, nothing is cached and the next call
        // retries. A null catalog becomes the text 'null' in the key.
        return cache.computeIfAbsent(session.profileId(), key -> new ConcurrentHashMap<>())
            .computeIfAbsent(catalog + "/" + schema, key -> loadSchema(session, catalog, schema));
    }

    public void invalidate(final String profileId, final String catalog, final String schema) {
        final Map<String, SchemaContents> sessionCache = cache.get(profileId);
        if (sessionCache != null) {
            // The key must be built exactly as in schema(), or the entry stays cached.
            sessionCache.remove(catalog + "/" + schema);
        }
    }

    public void invalidate(final String profileId) {
        if (cache.remove(profileId) != null) {
            LOG.debug("Dropped cached metadata of connection {}", profileId);
        }
    }

    /** Number of schemas currently cached for a connection. */
    public int cachedSchemaCount(final String profileId) {
        final Map<String, SchemaContents> sessionCache = cache.get(profileId);
        return sessionCache == null ? 0 : sessionCache.size();
    }

    @Override
    public void stop() {
        cache.clear();
    }

    private SchemaContents loadSchema(final DatabaseSession session, final String catalog, final String schema) {
        // All parts of one load share a single borrowed connection, which try-with-resources
        // closes when the load ends or fails.
        final MetadataReader reader = readerFor(session);
        final Stopwatch elapsed = Stopwatch.start();
        final Parts parts = new Parts();
        try (Connection connection = session.borrow()) {
            // Arguments are evaluated left to right, so the parts run and are timed in this order,
            // and synonyms are not part of the aggregate; any part that throws SQLException
            // abandons the whole load.
            final SchemaContents contents = new SchemaContents(catalog, schema,
                parts.timed("tables", () -> reader.tables(connection, catalog, schema)),
                parts.timed("indexes", () -> reader.indexes(connection, catalog, schema)),
                parts.timed("constraints", () -> reader.constraints(connection, catalog, schema)),
                parts.timed("routines", () -> reader.routines(connection, catalog, schema)),
                parts.timed("sequences", () -> reader.sequences(connection, catalog, schema)),
                parts.timed("triggers", () -> reader.triggers(connection, catalog, schema)),
                reader.displayName());
            LOG.info("Read schema {} of '{}' via {}: {} object(s) in {}",
                schema, session.profile().displayName(), reader.displayName(),
                contents.objectCount(), elapsed.stop().format());
            if (elapsed.elapsedMillis() >= SLOW_SCHEMA_MILLIS) {
                LOG.info("Schema {} took {} - by part: {}", schema, elapsed.format(), parts.breakdown());
            } else {
                LOG.debug("Schema {} by part: {}", schema, parts.breakdown());
            }
            return contents;
        } catch (final SQLException e) {
            // Only SQLException is wrapped here; runtime exceptions from a reader pass through
            // unchanged.
            throw new DatabaseException("Cannot read schema " + schema + " using " + reader.displayName()
                + ": " + e.getMessage(), e);
        }
    }

    /** Times the parts of a schema read, in the order they ran. */
    private static final class Parts {
        private final Map<String, Long> millis = new LinkedHashMap<>();

        <T> T timed(final String what, final Part<T> part) throws SQLException {
            final Stopwatch watch = Stopwatch.start();
            try {
                return part.read();
            } finally {
                // The time is recorded in finally, so a part that throws still has its duration
                // stored.
                millis.put(what, watch.stop().elapsedMillis());
            }
        }

        String breakdown() {
            final StringBuilder text = new StringBuilder();
            millis.forEach((what, took) ->
                text.append(text.isEmpty() ? "" : ", ").append(what).append(' ').append(took).append(" ms"));
            return text.toString();
        }
    }

    /**
     * Part and MetadataQuery exist because the standard functional interfaces cannot throw the
     * checked SQLException that reader calls declare.
     */
    @FunctionalInterface
    private interface Part<T> {
        T read() throws SQLException;
    }

    @FunctionalInterface
    private interface MetadataQuery<T> {
        T run(MetadataReader reader, Connection connection) throws SQLException;
    }

    /**
     * The uncached path behind catalogs and schemas: it resolves the reader, borrows a connection
     * for this one query and wraps SQLException with the name of the part.
     */
    private <T> T read(final DatabaseSession session, final String what, final MetadataQuery<T> query) {
        final MetadataReader reader = readerFor(session);
        try (Connection connection = session.borrow()) {
            return query.run(reader, connection);
        } catch (final SQLException e) {
            throw new DatabaseException("Cannot read " + what + " using "
                + reader.displayName() + ": " + e.getMessage(), e);
        }
    }
}
