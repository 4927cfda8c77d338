package io.drarivan.database.metadata;

import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.utils.Closeables;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads when an object was created and last changed, through product-specific catalog queries.
 */
public final class ObjectDates {

    private static final Logger LOG = LoggerFactory.getLogger(ObjectDates.class);

    /**
     * When an object was created and when it was last changed, as text. Empty when the catalog did not
     * say.
     */
    public record Dates(String created, String changed) {

        /**
         * Nulls become "" so isKnown and callers never see null.
         */
        public Dates {
            created = created == null ? "" : created;
            changed = changed == null ? "" : changed;
        }

        public static Dates unknown() {
            return new Dates("", "");
        }

        /** Whether either date is known. */
        public boolean isKnown() {
            // One known date is enough to count as known.
            return !created.isBlank() || !changed.isBlank();
        }
    }

    private ObjectDates() {
    }

    /**
     * Read the create and change dates of one object, or {@linkplain Dates#unknown() unknown} when the
     * family has no query for them or the queries find nothing.
     */
    public static Dates read(final DatabaseSession session, final String catalog, final String schema,
                             final String name) {
        final Optional<ObjectDatesQuery.Query> query = ObjectDatesQuery.forObject(
            session.family(), schema, name);
        if (query.isEmpty()) {
            return Dates.unknown();
        }
        final Dates dates = ask(session, catalog, query.get().sql());
        if (dates.isKnown()) {
            return dates;
        }
        // When the first query finds no dates, the family's mainframe fallback query is tried.
        return ObjectDatesQuery.mainframeFallback(session.family(), schema, name)
            .map(fallback -> ask(session, catalog, fallback.sql()))
            .orElse(Dates.unknown());
    }

    /** Run one query on a borrowed connection, switched to the catalog when one is given, and map its first row. */
    private static Dates ask(final DatabaseSession session, final String catalog, final String sql) {
        // The connection is declared outside the try so the finally block can close it after a
        // failure in setCatalog or the query.
        Connection connection = null;
        try {
            connection = session.borrow();
            if (catalog != null && !catalog.isBlank()) {
                try {
                    // A refused catalog switch is only logged. The query still runs in the
                    // connection's current catalog.
                    connection.setCatalog(catalog);
                } catch (final SQLException e) {
                    LOG.debug("The driver would not switch catalog to {}", catalog, e);
                }
            }
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery(sql)) {
                // Only the first row is read. Any further rows are ignored.
                if (!rows.next()) {
                    return Dates.unknown();
                }
                return new Dates(text(rows, "CREATED"), text(rows, "CHANGED"));
            }
        } catch (final SQLException | RuntimeException e) {
            LOG.debug("Cannot read the dates of an object: {}", e.getMessage());
            return Dates.unknown();
        } finally {
            Closeables.closeQuietly(connection);
        }
    }

    /** A column as text, blank when absent or unreadable. */
    private static String text(final ResultSet rows, final String column) {
        try {
            // getObject with String.valueOf accepts whatever type the driver returns for a date
            // and yields its text form.
            final Object value = rows.getObject(column);
            return value == null ? "" : String.valueOf(value);
        } catch (final SQLException e) {
            return "";
        }
    }
}
