package io.drarivan.database.exec;

import io.drarivan.database.DatabaseException;
import io.drarivan.utils.Closeables;
import io.drarivan.utils.HumanReadable;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An open cursor over a query result, from which pages are pulled on demand.
 */
public final class ResultCursor implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(ResultCursor.class);

    /** Text up to this length is read inline; longer text is replaced by a marker. */
    private static final int INLINE_TEXT_LIMIT = 64 * 1024;

    private final Connection connection;
    private final Statement statement;
    private final ResultSet resultSet;
    private final List<ColumnDescriptor> columns;
    private final int columnCount;

    /**
     * Counts rows handed out in pages. The lookahead row is counted only when a page returns it.
     */
    private long rowsRead;
    private boolean exhausted;
    private boolean closed;

    /** The first row beyond the current page, read ahead so that "has more" is exact. */
    private Object[] lookahead;

    /** For cursors over rows already in memory. */
    private final List<Object[]> held;

    /**
     * The cursor owns the connection, statement and result set, and closes all three together.
     */
    ResultCursor(Connection connection, Statement statement, ResultSet resultSet) throws SQLException {
        this.connection = connection;
        this.statement  = statement;
        this.resultSet  = resultSet;
        this.columns    = describe(resultSet.getMetaData());
        this.columnCount = columns.size();
        // A null held list marks a cursor backed by JDBC.
        this.held = null;
    }

    /**
     * Rows are held in memory. Closing touches no JDBC object.
     */
    private ResultCursor(List<ColumnDescriptor> columns, List<Object[]> held) {
        this.connection  = null;
        this.statement   = null;
        this.resultSet   = null;
        this.columns     = List.copyOf(columns);
        this.columnCount = columns.size();
        this.held        = List.copyOf(held);
    }

    /** A cursor over rows already in memory. */
    public static ResultCursor of(List<ColumnDescriptor> columns, List<Object[]> rows) {
        return new ResultCursor(columns, rows);
    }

    public List<ColumnDescriptor> columns() {
        return columns;
    }

    public long rowsRead() {
        return rowsRead;
    }

    /** True once the last row has been returned. */
    public boolean isExhausted() {
        return exhausted;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Reads the next page of at most {@code pageSize} rows.
     *
     * <p>The cursor is closed automatically as soon as the final page is read.
     */
    public ResultPage nextPage(int pageSize) {
        // Once nothing is pending, an empty page is returned whose first index is the number of
        // rows already read.
        if (lookahead == null && (closed || exhausted)) {
            return new ResultPage(List.of(), rowsRead, false);
        }
        // Held cursors never set a lookahead row.
        if (held != null) {
            return heldPage(pageSize);
        }
        long firstIndex = rowsRead;
        // Capacity is capped at 1000 so a huge page size does not preallocate a huge list.
        List<Object[]> rows = new ArrayList<>(Math.min(pageSize, 1000));
        try {
            if (lookahead != null) {
                rows.add(lookahead);
                lookahead = null;
                rowsRead++;
            }
            // The size check comes first so no row is advanced past and then lost when the page is
            // already full.
            while (rows.size() < pageSize && resultSet.next()) {
                rows.add(readRow());
                rowsRead++;
            }
            // A full page only has more if one further row can actually be read.
            boolean hasMore = false;
            // With a page size of 200 and exactly 200 rows, this next() returns false. The cursor
            // is then exhausted on this page rather than on a further empty one.
            if (rows.size() == pageSize && resultSet.next()) {
                lookahead = readRow();
                hasMore = true;
            }
            if (hasMore == false) {
                exhausted = true;
                // The connection is released as soon as the last row is read.
                close();
            }
            return new ResultPage(rows, firstIndex, hasMore);
        }
        catch (SQLException e) {
            // The cursor is not closed on a read failure.
            throw new DatabaseException("Cannot read more rows: " + e.getMessage(), e);
        }
    }

    /** A page out of the rows already held. */
    private ResultPage heldPage(int pageSize) {
        int from = (int) rowsRead;
        int to = Math.min(held.size(), from + pageSize);
        // Copied so the page does not view the held list.
        List<Object[]> page = List.copyOf(held.subList(from, to));
        long firstIndex = rowsRead;
        rowsRead = to;
        boolean hasMore = to < held.size();
        // A held cursor becomes exhausted but stays not closed.
        if (hasMore == false) exhausted = true;
        return new ResultPage(page, firstIndex, hasMore);
    }

    private Object[] readRow() throws SQLException {
        Object[] row = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
            row[i] = readValue(i + 1);
        }
        return row;
    }

    private Object readValue(int columnIndex) throws SQLException {
        // columnIndex is 1-based as in JDBC, and columns is 0-based.
        int type = columns.get(columnIndex - 1).jdbcType();
        return switch (type) {
            // Only the length is read. BINARY and VARBINARY go through getObject instead.
            case Types.BLOB, Types.LONGVARBINARY -> {
                Blob blob = resultSet.getBlob(columnIndex);
                yield blob == null ? null : new BinaryValue(blob.length());
            }
            case Types.CLOB, Types.NCLOB -> {
                Clob clob = resultSet.getClob(columnIndex);
                if (clob == null) yield null;
                if (clob.length() <= INLINE_TEXT_LIMIT) {
                    // getSubString counts from position 1.
                    yield clob.getSubString(1, (int) clob.length());
                }
                yield new TextValue(clob.length());
            }
            default -> {
                Object value = resultSet.getObject(columnIndex);
                // A driver may hand a Blob for a column it reports as VARBINARY; its bytes are read
                // like those of the other binary types.
                yield value instanceof Blob blob ? blob.getBytes(1, (int) blob.length()) : value;
            }
        };
    }

    /** A marker for a binary value that is not read. */
    public record BinaryValue(long length) {
        @Override
        public String toString() {
            return "[BLOB " + HumanReadable.bytes(length) + "]";
        }
    }

    /** A marker for a text value too long to read inline. */
    public record TextValue(long length) {
        @Override
        public String toString() {
            return "[CLOB " + HumanReadable.count(length) + " chars]";
        }
    }

    /** Closes the result set, the statement and the connection. */
    @Override
    public void close() {
        // Safe to call more than once. Only the first call closes anything.
        if (closed) return;
        closed = true;
        if (held != null) return;      // Nothing was opened for these
        Closeables.closeQuietly(resultSet, statement, connection);
        LOG.debug("Cursor closed after {} row(s)", rowsRead);
    }

    private static List<ColumnDescriptor> describe(ResultSetMetaData metaData) throws SQLException {
        int count = metaData.getColumnCount();
        List<ColumnDescriptor> columns = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            final int column = i;
            columns.add(new ColumnDescriptor(
                    text(() -> metaData.getColumnLabel(column)),
                    text(() -> metaData.getColumnName(column)),
                    text(() -> metaData.getSchemaName(column)),
                    text(() -> metaData.getTableName(column)),
                    text(() -> metaData.getColumnTypeName(column)),
                    metaData.getColumnType(column),
                    text(() -> metaData.getColumnClassName(column)),
                    metaData.isNullable(column) != ResultSetMetaData.columnNoNulls,
                    number(() -> metaData.getPrecision(column)),
                    number(() -> metaData.getScale(column))));
        }
        return List.copyOf(columns);
    }

    /** Precision and scale default to zero rather than failing the describe for the whole query. */
    private static int number(NumberSupplier supplier) {
        try {
            return supplier.get();
        }
        catch (SQLException | RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /** Metadata text, empty when the driver returns null or fails. */
    private static String text(TextSupplier supplier) {
        try {
            String value = supplier.get();
            return value == null ? "" : value;
        }
        catch (SQLException | RuntimeException | LinkageError e) {
            return "";
        }
    }

    @FunctionalInterface
    private interface NumberSupplier {
        int get() throws SQLException;
    }

    @FunctionalInterface
    private interface TextSupplier {
        String get() throws SQLException;
    }
}
