package io.drarivan.database.metadata;

import io.drarivan.database.DatabaseException;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.utils.Closeables;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a {@link SourceQuery} against a session and returns the stored
 * definition it describes.
 *
 * <p>The connection is borrowed from the {@link DatabaseSession}. Large
 * objects are streamed rather than read as a single string.
 */
public final class SourceText {

    private static final Logger LOG = LoggerFactory.getLogger(SourceText.class);

    /**
     * A ceiling on how much source is read for one object, so a huge catalog
     * row cannot exhaust the heap.
     */
    private static final int MAX_CHARACTERS = 8 * 1024 * 1024;

    private SourceText() {
    }

    /**
     * Reads the source {@code query} describes.
     *
     * <p>An optional {@code catalog} is set on the connection before the query
     * runs; a driver refusing the switch is ignored.
     */
    public static String read(DatabaseSession session, String catalog, SourceQuery.Query query) {
        // These start as null so the finally block can close whatever was opened before a failure.
        Connection connection = null;
        Statement statement = null;
        ResultSet rows = null;
        try {
            connection = session.borrow();
            // The catalog is switched before the statement is created, so the query runs in it.
            applyCatalog(connection, catalog);
            statement = connection.createStatement();
            rows = statement.executeQuery(query.sql());
            StringBuilder text = new StringBuilder();
            // MAX_CHARACTERS is 8 * 1024 * 1024 = 8,388,608. The check runs before each row, so
            // the text can exceed it by one row.
            while (rows.next() && text.length() < MAX_CHARACTERS) {
                append(text, rows, query.shape());
            }
            // stripTrailing removes the final newline that LINES appends, along with any trailing
            // blanks in the source.
            String source = text.toString().stripTrailing();
            LOG.debug("Read {} character(s) of source with: {}", source.length(), query.sql());
            return source;
        } catch (SQLException e) {
            // Both failures carry the SQL, so the message can show which statement was refused.
            throw new DatabaseException("Cannot read the source: " + e.getMessage(), e, query.sql());
        } catch (IOException e) {
            throw new DatabaseException("Cannot read the source text: " + e.getMessage(), e, query.sql());
        } finally {
            Closeables.closeQuietly(rows, statement, connection);
        }
    }

    private static void append(StringBuilder text, ResultSet rows, SourceQuery.Shape shape)
            throws SQLException, IOException {
        // A single-value answer with several columns carries the text in its
        // second column (the first names the object); otherwise read the first.
        int column = rows.getMetaData().getColumnCount() > 1 && shape == SourceQuery.Shape.SINGLE_VALUE
                ? 2 : 1;
        String value = characters(rows, column);
        // A null value adds nothing, not even a line break.
        if (value == null) {
            return;
        }
        text.append(value);
        // Rows that already end in a newline get no second one, so lines are not doubled.
        if (shape == SourceQuery.Shape.LINES && !value.endsWith("\n")) {
            text.append('\n');
        }
    }

    private static String characters(ResultSet rows, int column) throws SQLException, IOException {
        int type = rows.getMetaData().getColumnType(column);
        // Only character large-object and long types are streamed; every other type is read with
        // getString.
        boolean isLargeObject = type == Types.CLOB
                || type == Types.NCLOB
                || type == Types.LONGVARCHAR
                || type == Types.LONGNVARCHAR;
        if (!isLargeObject) {
            return rows.getString(column);
        }
        try (Reader reader = rows.getCharacterStream(column)) {
            if (reader == null) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8 * 1024];
            int read;
            // The limit is checked before each 8 KiB chunk, so one value can exceed 8,388,608
            // characters by up to one buffer.
            while ((read = reader.read(buffer)) >= 0 && text.length() < MAX_CHARACTERS) {
                text.append(buffer, 0, read);
            }
            return text.toString();
        }
    }

    /** Best effort: an engine that rejects the switch keeps its current catalog. */
    private static void applyCatalog(Connection connection, String catalog) {
        if (catalog == null || catalog.isBlank()) {
            return;
        }
        try {
            // RuntimeException and LinkageError are swallowed too, so no failure of the switch
            // stops the read.
            connection.setCatalog(catalog);
        } catch (SQLException | RuntimeException | LinkageError ignored) {
            // Ignored: the query runs in the current catalog.
        }
    }
}
