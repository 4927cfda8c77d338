package io.drarivan.database.metadata;

import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.utils.Closeables;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The driver's own report on a live connection, plus the engine's server
 * properties from the {@link ServerInfoQuery} it speaks.
 *
 * <p>Any statement the engine refuses lands in that section's note instead of
 * failing the whole inquiry.
 */
public final class ServerInfo {

    private static final Logger LOG = LoggerFactory.getLogger(ServerInfo.class);

    /**
     * One property group: an engine topic or the driver's own report
     * ("Connection"). {@code note} explains why a section is empty when the
     * engine refused or answered nothing.
     */
    public record Section(String title, List<String> columns, List<List<Object>> rows, String note) {

        public Section {
            columns = columns == null ? List.of() : List.copyOf(columns);
            rows = rows == null ? List.of() : List.copyOf(rows);
            note = note == null ? "" : note;
        }

        /** Whether the section holds one row of several columns. */
        public boolean isSingleSubject() {
            return rows.size() == 1 && columns.size() > 1;
        }

        public boolean isEmpty() {
            return rows.isEmpty();
        }
    }

    private ServerInfo() {
    }

    /**
     * The driver report for {@code session}, then every property group its
     * engine family speaks. Always returns at least the driver report:
     * borrowing the connection or reading its metadata failing is reported as a
     * note there, not thrown. Engines with nothing to ask return the driver
     * report alone. An empty or blank {@code scopeCatalog} leaves the
     * connection's catalog unchanged.
     */
    public static List<Section> read(DatabaseSession session, String scopeCatalog) {
        // The topics are looked up before any connection is borrowed, so a family with no topics
        // never borrows a second connection.
        List<ServerInfoQuery.Topic> topics = ServerInfoQuery.forFamily(session.family());
        List<Section> sections = new ArrayList<>();
        // The driver report always comes first and borrows its own connection, separate from the
        // one used below.
        sections.add(driverSection(session));
        if (topics.isEmpty()) {
            return List.copyOf(sections);
        }
        // This starts as null so the finally block still runs when borrow() throws before
        // assigning it.
        Connection connection = null;
        try {
            connection = session.borrow();
            // The catalog is switched once, before the first topic, so every topic runs in that
            // catalog.
            useCatalog(connection, scopeCatalog);
            for (ServerInfoQuery.Topic topic : topics) {
                sections.add(ask(connection, topic));
            }
        } catch (SQLException | RuntimeException e) {
            // One failure ends the remaining topics. The sections already gathered are kept, and a
            // single "Server Info" note is added after them.
            LOG.debug("Cannot read the server's properties", e);
            sections.add(new Section("Server Info", List.of(), List.of(),
                    "The connection could not be used: " + e.getMessage()));
        } finally {
            Closeables.closeQuietly(connection);
        }
        return List.copyOf(sections);
    }

    /**
     * Runs the alternatives in order and shows the first that answers with
     * data. A statement the engine refuses or answers with nothing gives the
     * next alternative its turn; only when every alternative fails does the
     * section carry a note.
     */
    private static Section ask(Connection connection, ServerInfoQuery.Topic topic) {
        List<String> refusals = new ArrayList<>();
        for (String sql : topic.statements()) {
            // Each alternative gets a fresh Statement, so a refused one cannot leave state behind
            // for the next.
            try (Statement statement = connection.createStatement()) {
                Section answer = runAndRead(statement, sql, topic.title());
                // null means the statement ran out of results without any data, and an empty
                // Section means the same.
                if (answer != null && !answer.isEmpty()) {
                    return answer;
                }
                // Drained without data: the next alternative's turn.
            } catch (SQLException | RuntimeException e) {
                refusals.add(e.getMessage());
            }
        }
        // With no refusals every alternative ran but returned no rows. Otherwise the messages are
        // joined in the order the statements were tried.
        return new Section(topic.title(), List.of(), List.of(),
                refusals.isEmpty()
                        ? "The server answered with nothing."
                        : "The server refused: " + String.join("; ", refusals));
    }

    /**
     * Executes {@code sql} and renders the first result that carries data,
     * walking multiple results until it finds one or runs out.
     */
    private static Section runAndRead(Statement statement, String sql, String title) throws SQLException {
        // execute() returns true when the first result is a ResultSet, and false when it is an
        // update count or nothing.
        boolean hasResultSet = statement.execute(sql);
        while (true) {
            if (hasResultSet) {
                try (ResultSet rows = statement.getResultSet()) {
                    Section answer = read(rows, title);
                    // An empty ResultSet is closed and skipped; a later result of the same
                    // statement may still hold data.
                    if (!answer.isEmpty()) {
                        return answer;
                    }
                }
            } else if (statement.getUpdateCount() < 0) {
                // Nothing left to drain.
                return null;
            }
            // getMoreResults() closes the current ResultSet before advancing. When it returns
            // false and getUpdateCount() is -1, there are no results left.
            hasResultSet = statement.getMoreResults();
        }
    }

    private static Section read(ResultSet rows, String title) throws SQLException {
        ResultSetMetaData shape = rows.getMetaData();
        int width = shape.getColumnCount();
        List<String> columns = new ArrayList<>(width);
        for (int index = 1; index <= width; index++) {
            String label = shape.getColumnLabel(index);
            // A blank label becomes its 1-based position, e.g. "Column 3". Other labels are
            // stripped.
            columns.add(label == null || label.isBlank() ? "Column " + index : label.strip());
        }
        List<List<Object>> values = new ArrayList<>();
        while (rows.next()) {
            List<Object> row = new ArrayList<>(width);
            for (int index = 1; index <= width; index++) {
                // getObject keeps the driver's value, null included. The row is an ArrayList
                // because List.of would reject a null.
                row.add(rows.getObject(index));
            }
            values.add(row);
        }
        return new Section(title, columns, values, "");
    }

    /**
     * The driver's self-report in one row, nulls rendered as empty cells.
     */
    private static Section driverSection(DatabaseSession session) {
        List<List<Object>> rows = new ArrayList<>();
        Connection connection = null;
        try {
            connection = session.borrow();
            DatabaseMetaData metaData = connection.getMetaData();
            // List.of throws on null, so every value goes through value() first.
            rows.add(List.of(
                    value(metaData.getDatabaseProductName()),
                    value(metaData.getDatabaseProductVersion()),
                    value(metaData.getDriverName()),
                    value(metaData.getDriverVersion()),
                    value(metaData.getURL()),
                    value(metaData.getUserName())));
        } catch (SQLException | RuntimeException | LinkageError e) {
            // LinkageError is caught too, so a driver class that fails to load still yields a note
            // instead of an error.
            LOG.debug("The driver would not describe itself", e);
            return new Section("Connection", List.of(), List.of(),
                    "The driver did not answer: " + e.getMessage());
        } finally {
            Closeables.closeQuietly(connection);
        }
        // These headings follow the order of the values in the row above.
        return new Section("Connection",
                List.of("Product", "Product Version", "Driver", "Driver Version", "URL", "User"),
                rows, "");
    }

    private static Object value(String text) {
        return text == null ? "" : text;
    }

    /**
     * Only SQLException is caught here. A RuntimeException from setCatalog reaches read()'s
     * handler and ends the remaining topics.
     */
    private static void useCatalog(Connection connection, String scopeCatalog) {
        if (scopeCatalog == null || scopeCatalog.isBlank()) {
            return;
        }
        try {
            connection.setCatalog(scopeCatalog);
        } catch (SQLException e) {
            // The catalog switch is best effort.
            LOG.debug("The driver would not switch catalog to {}", scopeCatalog, e);
        }
    }
}
