package io.drarivan.database.safety;

import io.drarivan.core.DrarivanException;
import io.drarivan.core.config.AppPaths;
import io.drarivan.database.DatabaseException;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dml.DmlGenerator;
import io.drarivan.database.exec.ColumnDescriptor;
import io.drarivan.utils.Closeables;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Runs a modifying statement with up to two guards around it.
///
/// - Protection against accidents: the rows the statement changes are counted, and more rows than expected means
///   the statement is refused, or rolled back when it could only be counted by running it in a transaction.
///
/// - Undo: before anything changes, the rows the statement will change are written to an undo script.
///
///   The file is written only when the row count is within the configured limit; above it the caller is asked
///   whether the statement should run without undo.
public final class GuardedExecution {

    private static final Logger LOG = LoggerFactory.getLogger(GuardedExecution.class);

    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final AppPaths paths;

    /// What of the two guards may apply to one statement.
    ///
    /// @param protectAgainstAccidents refusing or rolling back above [#expectedRows()]
    /// @param expectedRows            the row count accepted without question
    /// @param undoRowLimit            the largest count whose rows are stored; {@code 0} turns undo off
    public record Policy(boolean protectAgainstAccidents, int expectedRows, int undoRowLimit) {

        /// @return whether the statement is written to undo at all
        public boolean writesUndo() {
            // Any limit of zero or below turns undo off.
            return undoRowLimit > 0;
        }

        /// @return whether either guard applies
        public boolean isActive() {
            return protectAgainstAccidents || writesUndo();
        }
    }

    /// What running the statement came to.
    ///
    /// @param rowsAffected the rows the database reported
    /// @param rolledBack   whether the change was discarded
    /// @param undoFile     where the undo script was written, or `null` when no file was written
    /// @param undoRows     the rows written to the undo script; zero when none was written
    public record Outcome(int rowsAffected, boolean rolledBack, Path undoFile, int undoRows) {
    }

    /// @param paths where the undo scripts are written
    public GuardedExecution(AppPaths paths) {
        this.paths = paths;
    }

    /// Runs a statement under `policy`, refusing to run it without undo when its rows are over the undo limit.
    public Outcome run(DatabaseSession session, String catalog, String sql, Policy policy) {
        // Without a confirmation, a statement over the undo limit is refused rather than run
        // without undo.
        return run(session, catalog, sql, policy, Confirmation.REFUSE);
    }

    /// Runs a statement under `policy`.
    ///
    /// @param confirmation asked whether a statement that would change more rows than the undo limit should run
    ///                     all the same, without undo
    /// @throws DrarivanException when the statement would change more rows than the policy accepts
    public Outcome run(DatabaseSession session, String catalog, String sql, Policy policy, Confirmation confirmation) {
        // A statement ModifyingStatement understands takes the undo path first, and INSERT is
        // tried only when it does not. Anything else, and every statement when undo is off, runs
        // inside a transaction; statement may then be null.
        ModifyingStatement statement = ModifyingStatement.parse(sql).orElse(null);
        if (policy.writesUndo() && statement != null) {
            return withUndo(session, catalog, sql, statement, policy, confirmation);
        }
        if (policy.writesUndo()) {
            InsertStatement insert = InsertStatement.parse(sql).orElse(null);
            if (insert != null) {
                return withInsertUndo(session, catalog, sql, insert, policy, confirmation);
            }
        }
        return withRollback(session, catalog, sql, policy, statement);
    }

    /// Counts the rows the statement will change, writes their current values to the undo script, then runs it.
    ///
    /// > [!NOTE]
    /// > The undo is written before the statement runs, because undoing afterwards needs a row's old values, and a row the statement deletes is already gone.
    private Outcome withUndo(DatabaseSession session, String catalog, String sql, ModifyingStatement statement,
                             Policy policy, Confirmation confirmation) {
        Connection connection = null;
        try {
            connection = session.borrow();
            applyCatalog(connection, catalog);
            int rowCount = countAffected(connection, statement);
            // The accident check comes before the undo limit, so a statement over expectedRows is
            // refused even when the caller would accept running it without undo. Nothing has run
            // yet, hence rolledBack false. With expectedRows 10, a count of 11 is refused and a
            // count of 10 passes.
            if (policy.protectAgainstAccidents && rowCount > policy.expectedRows) {
                throw refusal(rowCount, policy, statement, false);
            }
            // With undoRowLimit 500, a count of 501 asks the confirmation, and a count of 500 is
            // written to undo.
            if (rowCount > policy.undoRowLimit) {
                if (!confirmation.runWithoutUndo(rowCount, policy.undoRowLimit)) {
                    throw new DrarivanException("Not run: " + rowCount + " row(s) would change and no undo would be written.");
                }
                // This runs on the same connection and catalog the count used.
                return justRun(connection, sql, policy);
            }

            // The count only goes into the header. undo.rows() is the number of rows the select
            // actually returned, and it is reported separately from what executeUpdate reports.
            Path undoPath = undoFile(session);
            long undoStart = sizeOf(undoPath);
            Undo undo;
            try {
                undo = writeUndo(session, statement, connection, rowCount, sql);
            } catch (IOException | SQLException | RuntimeException e) {
                if (Files.exists(undoPath)) {
                    try (FileChannel file = FileChannel.open(undoPath, StandardOpenOption.WRITE)) {
                        file.truncate(undoStart);
                    }
                }
                throw e;
            }
            int affected = runAfterUndo(connection, sql, undo.file(), undoStart);
            LOG.info("{} row(s) changed with an undo of {} row(s) in {}", affected, undo.rows(), undo.file());
            return new Outcome(affected, false, undo.file(), undo.rows());
        } catch (SQLException e) {
            throw new DatabaseException("Cannot run the statement safely: " + e.getMessage(), e, sql);
        } catch (IOException e) {
            // the undo is written before the statement runs, so the database was never touched
            throw new DrarivanException("The undo could not be written, so the statement was not run: " + e.getMessage(), e);
        } finally {
            Closeables.closeQuietly(connection);
        }
    }

    /// Runs an `INSERT` with an undo of one `DELETE` per added row, addressed by the table's primary key.
    ///
    /// When the rows cannot be counted, or their key values cannot be told before the statement runs, it is run
    /// under [#withRollback] instead, on a connection of its own.
    private Outcome withInsertUndo(DatabaseSession session, String catalog, String sql, InsertStatement insert,
                                   Policy policy, Confirmation confirmation) {
        Connection connection = null;
        // Breaking out of this block runs the finally below first, so the borrowed connection is
        // closed before withRollback borrows another. No statement is passed on, so a refusal
        // there reads "The statement".
        withoutUndo:
        {
            try {
                connection = session.borrow();
                applyCatalog(connection, catalog);
                // A VALUES list is counted from its tuples, and a query by wrapping it in
                // COUNT(*). When counting fails, null sends the statement to the rollback path.
                Integer counted = countInserted(connection, insert);
                if (counted == null) {
                    // the rows could not be counted beforehand
                    break withoutUndo;
                }
                int rowCount = counted;
                if (policy.protectAgainstAccidents && rowCount > policy.expectedRows) {
                    throw refusal(rowCount, policy, "INSERT INTO " + insert.table(), false, false);
                }
                if (rowCount > policy.undoRowLimit) {
                    if (!confirmation.runWithoutUndo(rowCount, policy.undoRowLimit)) {
                        throw new DrarivanException("Not run: " + rowCount + " row(s) would be added and no undo would be written.");
                    }
                    return justRun(connection, sql, policy);
                }

                List<ColumnDescriptor> columns = describe(connection, insert.table());
                List<String> key = primaryKey(connection, insert.table());
                List<Object[]> rows = insertedRows(connection, insert, columns, key, rowCount);
                if (rows == null) {
                    LOG.info("No undo for the INSERT into {}: its rows cannot be identified afterwards", insert.table());
                    break withoutUndo;
                }
                // The file is written before the INSERT runs, so an IOException here means the
                // INSERT never runs.
                long undoStart = sizeOf(undoFile(session));
                Path undoFile = writeInsertUndo(session, insert, columns, key, rows, sql);

                int affected = runAfterUndo(connection, sql, undoFile, undoStart);
                LOG.info("{} row(s) added with an undo of {} DELETE(s) in {}", affected, rows.size(), undoFile);
                return new Outcome(affected, false, undoFile, rows.size());
            } catch (SQLException e) {
                throw new DatabaseException("Cannot run the statement safely: " + e.getMessage(), e, sql);
            } catch (IOException e) {
                throw new DrarivanException("The undo could not be written, so the statement was not run: " + e.getMessage(), e);
            } finally {
                Closeables.closeQuietly(connection);
            }
        }
        return withRollback(session, catalog, sql, policy, null);
    }

    /// Runs a statement whose undo was just appended to `undoFile`, and cuts the file back to `undoStart` when the
    /// statement fails, so only statements that ran leave undo entries.
    private static int runAfterUndo(Connection connection, String sql, Path undoFile, long undoStart)
            throws SQLException, IOException {
        try (Statement runner = connection.createStatement()) {
            return runner.executeUpdate(sql);
        } catch (SQLException e) {
            try (FileChannel file = FileChannel.open(undoFile, StandardOpenOption.WRITE)) {
                file.truncate(undoStart);
            }
            throw e;
        }
    }

    private static long sizeOf(Path file) throws IOException {
        return Files.exists(file) ? Files.size(file) : 0;
    }

    /// Runs a statement whose rows are over the undo limit, without writing an undo.
    private static Outcome justRun(Connection connection, String sql, Policy policy) throws SQLException {
        try (Statement runner = connection.createStatement()) {
            int affected = runner.executeUpdate(sql);
            LOG.info("{} row(s) changed with no undo: over the limit of {}", affected, policy.undoRowLimit);
            return new Outcome(affected, false, null, 0);
        }
    }

    /// The rows an `INSERT` would add, or `null` when they cannot be counted.
    private static Integer countInserted(Connection connection, InsertStatement insert) {
        if (!insert.fromQuery()) {
            return insert.values().size();
        }
        try (Statement query = connection.createStatement();
             ResultSet result = query.executeQuery(insert.countAffected())) {
            // An empty result counts as zero.
            return result.next() ? result.getInt(1) : 0;
        } catch (SQLException e) {
            LOG.debug("Cannot count the rows an INSERT would add", e);
            return null;
        }
    }

    /// The columns of a table, through the metadata of a query that matches nothing.
    private static List<ColumnDescriptor> describe(Connection connection, String table) throws SQLException {
        List<ColumnDescriptor> columns = new ArrayList<>();
        try (Statement query = connection.createStatement();
             ResultSet result = query.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
            ResultSetMetaData metaData = result.getMetaData();
            for (int next = 1; next <= metaData.getColumnCount(); next++) {
                columns.add(new ColumnDescriptor(metaData.getColumnLabel(next), metaData.getColumnName(next), "", table,
                        metaData.getColumnTypeName(next), metaData.getColumnType(next), "",
                        metaData.isNullable(next) != ResultSetMetaData.columnNoNulls));
            }
        }
        return columns;
    }

    /// The columns of the table's primary key, in their order in the key.
    ///
    /// Empty when none of the spellings of its name has a primary key the database reports.
    private static List<String> primaryKey(Connection connection, String table) {
        String[] parts = table.split("\\.");
        String name = parts[parts.length - 1];
        String schema = parts.length > 1 ? parts[parts.length - 2] : null;
        // Metadata lookups compare the name as stored, so three spellings are tried, stopping at
        // the first one with a key. For sales.Orders the schema is sales, and Orders, ORDERS and
        // orders are tried in turn. The schema is only tried as written.
        for (String spelling : new String[]{name, name.toUpperCase(Locale.ROOT), name.toLowerCase(Locale.ROOT)}) {
            List<String> key = primaryKeyOf(connection, schema, spelling);
            if (!key.isEmpty()) {
                return key;
            }
        }
        return List.of();
    }

    private static List<String> primaryKeyOf(Connection connection, String schema, String table) {
        SortedMap<Short, String> ordered = new TreeMap<>();
        // JDBC returns primary-key columns ordered by COLUMN_NAME, not by their place in the key.
        // Keying on KEY_SEQ restores key order: a key (b, a) that is read as a, b comes out as b,
        // a.
        try (ResultSet keys = connection.getMetaData().getPrimaryKeys(connection.getCatalog(), schema, table)) {
            while (keys.next()) {
                ordered.put(keys.getShort("KEY_SEQ"), keys.getString("COLUMN_NAME"));
            }
        } catch (SQLException | RuntimeException | LinkageError e) {
            // a driver that cannot say is treated exactly as one that says there is no key
            LOG.debug("Cannot read the primary key of {}", table, e);
        }
        return new ArrayList<>(ordered.values());
    }

    /// The key values of each row the `INSERT` would add, or `null` when the primary key cannot be told before the row exists.
    ///
    /// Each key column has to be among the columns the statement writes and among the table's columns.
    private static List<Object[]> insertedRows(Connection connection, InsertStatement insert,
                                               List<ColumnDescriptor> columns, List<String> key, int limit) throws SQLException {
        // Without a key no DELETE could address an added row, so the INSERT goes on to run without
        // undo.
        if (key.isEmpty() || columns.isEmpty()) {
            return null;
        }
        // With no column list, the values are taken in table order, so a tuple lines up with the
        // columns describe read.
        List<String> targets = insert.columns().isEmpty()
                ? columns.stream().map(ColumnDescriptor::name).toList()
                : insert.columns();
        // source is each key column's position among the written values, or among the query's
        // columns. target is its position among the table's columns, which is the layout of the
        // row array given to the generator. Names match regardless of case.
        int[] source = new int[key.size()];
        int[] target = new int[key.size()];
        for (int next = 0; next < key.size(); next++) {
            source[next] = indexOf(targets, key.get(next));
            target[next] = indexOf(columns.stream().map(ColumnDescriptor::name).toList(), key.get(next));
            if (source[next] < 0 || target[next] < 0) {
                // a key column the statement does not write gets its value from the database
                return null;
            }
        }
        return insert.fromQuery()
                ? keysFromQuery(connection, insert, columns.size(), source, target, limit)
                : keysFromValues(insert, columns.size(), source, target);
    }

    private static List<Object[]> keysFromValues(InsertStatement insert, int width, int[] source, int[] target) {
        List<Object[]> rows = new ArrayList<>(insert.values().size());
        for (int row = 0; row < insert.values().size(); row++) {
            // Only the key positions are filled; every other column of the row stays null.
            Object[] values = new Object[width];
            for (int next = 0; next < source.length; next++) {
                // A tuple too short to reach the key's position yields null text, so literal is
                // empty and the whole undo is dropped, not just that row.
                Object value = InsertStatement.literal(insert.valueAt(row, source[next])).orElse(null);
                if (value == null) {
                    // a key that was not written as a literal was written as an expression, and two reads of it could differ
                    return null;
                }
                values[target[next]] = value;
            }
            rows.add(values);
        }
        return rows;
    }

    /// The key values of the rows an `INSERT ... SELECT` would add, read by running its select.
    ///
    /// @return `null` when a key value comes back as `null`
    private static List<Object[]> keysFromQuery(Connection connection, InsertStatement insert, int width,
                                                int[] source, int[] target, int limit) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (Statement query = connection.createStatement();
             ResultSet result = query.executeQuery(insert.query())) {
            // At most limit rows are read, limit being the count taken just before; rows past it
            // get no DELETE.
            while (result.next() && rows.size() < limit) {
                Object[] values = new Object[width];
                for (int next = 0; next < source.length; next++) {
                    // JDBC columns start at 1, and column n of the query feeds written column n,
                    // so source + 1 is the key's column in the result.
                    Object value = result.getObject(source[next] + 1);
                    if (value == null) {
                        return null;
                    }
                    values[target[next]] = value;
                }
                rows.add(values);
            }
        }
        return rows;
    }

    private static int indexOf(List<String> names, String name) {
        for (int index = 0; index < names.size(); index++) {
            if (names.get(index).equalsIgnoreCase(name)) {
                return index;
            }
        }
        return -1;
    }

    private Path writeInsertUndo(DatabaseSession session, InsertStatement insert, List<ColumnDescriptor> columns,
                                 List<String> key, List<Object[]> rows, String sql) throws IOException {
        // Each run appends its header, its DELETEs and a blank line to the connection's file for
        // the day, after whatever earlier runs wrote.
        Path file = undoFile(session);
        Files.createDirectories(file.getParent());
        DmlGenerator generator = new DmlGenerator(session.family(), insert.table(), columns, key);
        StringBuilder text = new StringBuilder(header(rows.size(), sql));
        for (Object[] row : rows) {
            text.append(generator.delete(row)).append('\n');
        }
        text.append('\n');
        Files.writeString(file, text.toString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return file;
    }

    private static String header(int rows, String sql) {
        // Every line of the statement gets a leading "-- ", so a multi-line statement stays a
        // comment: "UPDATE t\nSET a = 1" becomes "-- UPDATE t\n-- SET a = 1".
        return "-- " + LocalDateTime.now().format(TIMESTAMP) + "  undo for "
                + rows + " row(s)\n"
                + "-- " + sql.strip().replace("\n", "\n-- ") + '\n';
    }

    /// Runs the statement inside a transaction and keeps or throws away what it did.
    private Outcome withRollback(DatabaseSession session, String catalog, String sql, Policy policy,
                                 ModifyingStatement statement) {
        Connection connection = null;
        boolean restoreAutoCommit = false;
        try {
            connection = session.borrow();
            applyCatalog(connection, catalog);
            // The auto-commit mode the connection came with is put back in finally, before the
            // connection is closed.
            restoreAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try (Statement runner = connection.createStatement()) {
                int affected = runner.executeUpdate(sql);
                if (policy.protectAgainstAccidents && affected > policy.expectedRows) {
                    // The rollback happens here rather than in the catch below. The refusal thrown
                    // next is not an SQLException, so it skips the catch and goes straight to
                    // finally.
                    connection.rollback();
                    LOG.info("Rolled back: {} row(s) changed, {} expected", affected, policy.expectedRows);
                    throw refusal(affected, policy, statement, true);
                }
                connection.commit();
                return new Outcome(affected, false, null, 0);
            }
        } catch (SQLException e) {
            // Reached when the statement or the commit fails.
            rollbackQuietly(connection);
            throw new DatabaseException("Cannot run the statement safely: " + e.getMessage(), e, sql);
        } finally {
            restore(connection, restoreAutoCommit);
            Closeables.closeQuietly(connection);
        }
    }

    /// The rows a modifying statement changes, counted by running its count query.
    private static int countAffected(Connection connection, ModifyingStatement statement) throws SQLException {
        try (Statement query = connection.createStatement();
             ResultSet result = query.executeQuery(statement.countAffected())) {
            // An empty result counts as zero, which passes every limit.
            return result.next() ? result.getInt(1) : 0;
        }
    }

    private static DrarivanException refusal(int rows, Policy policy, ModifyingStatement statement, boolean rolledBack) {
        return refusal(rows, policy,
                statement == null ? "The statement" : statement.kind() + " on " + statement.table(),
                statement != null && statement.affectsEveryRow(), rolledBack);
    }

    private static DrarivanException refusal(int rows, Policy policy, String what, boolean everyRow, boolean rolledBack) {
        return new DrarivanException(what + " would change " + rows + " row(s), and at most "
                + policy.expectedRows + " was expected."
                + (rolledBack ? "\n\nIt ran inside a transaction and was rolled back; nothing was changed." : "\n\nNothing was run.")
                + (everyRow ? "\n\nThe statement has no WHERE clause, so it covers every row of the table." : "")
                + "\n\nRaise \"Expected rows affected\" in the query window if this is intended.");
    }

    private record Undo(Path file, int rows) {
    }

    /// Writes the statements that would bring the affected rows back, and says how many rows were written.
    ///
    /// Deleted rows are written as inserts; changed rows as updates addressed by the primary key, or by the columns
    /// that cannot be null when there is none.
    ///
    /// > [!NOTE]
    /// > Updates of a result with no such columns are written out as comments, since no update could address those rows.
    private Undo writeUndo(DatabaseSession session, ModifyingStatement statement, Connection connection,
                           int rowCount, String sql) throws IOException, SQLException {
        Path file = undoFile(session);
        Files.createDirectories(file.getParent());
        int written = 0;
        // The writer closes before the result and the query. Any IOException reaches withUndo
        // before the statement has run.
        try (Statement query = connection.createStatement();
             ResultSet result = query.executeQuery(statement.selectAffected());
             BufferedWriter out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            List<ColumnDescriptor> columns = describe(result, statement.table());
            // The table's primary key, or, when it has none, every column the select reports as
            // not nullable.
            List<String> key = primaryKey(connection, statement.table());
            key = key.isEmpty() ? keyColumns(columns) : key;
            DmlGenerator generator = new DmlGenerator(session.family(), statement.table(), columns, key);
            out.write(header(rowCount, sql));
            // A DELETE needs no key, since its rows come back as inserts. Only an UPDATE with no
            // key and no non-nullable column is written as comments.
            boolean asComments = statement.kind() == ModifyingStatement.Kind.UPDATE && key.isEmpty();
            if (asComments) {
                out.write("""
                        -- No primary key was returned, so an UPDATE cannot address these rows.
                        -- The values as they were:
                        """);
            }
            // One array is refilled for every row, and each row's text is written out before the
            // next fill.
            Object[] row = new Object[columns.size()];
            while (result.next()) {
                for (int index = 0; index < row.length; index++) {
                    row[index] = result.getObject(index + 1);
                }
                // Any kind other than DELETE is written as an update.
                String undoStatement = asComments
                        ? "--   " + Arrays.toString(row)
                        : statement.kind() == ModifyingStatement.Kind.DELETE
                        ? generator.insert(row)
                        : generator.update(row);
                out.write(undoStatement);
                out.write('\n');
                written++;
            }
            out.write('\n');
        }
        return new Undo(file, written);
    }

    private static List<ColumnDescriptor> describe(ResultSet result, String table) throws SQLException {
        List<ColumnDescriptor> columns = new ArrayList<>();
        ResultSetMetaData metaData = result.getMetaData();
        for (int next = 1; next <= metaData.getColumnCount(); next++) {
            columns.add(new ColumnDescriptor(metaData.getColumnLabel(next), metaData.getColumnName(next), "", table,
                    metaData.getColumnTypeName(next), metaData.getColumnType(next), "",
                    metaData.isNullable(next) != ResultSetMetaData.columnNoNulls));
        }
        return columns;
    }

    /// Where this connection's undo scripts live: one file per connection and day.
    public Path undoFile(DatabaseSession session) {
        // The name is the sanitized display name, an underscore, the current date as yyyyMMdd and
        // ".sql", so every run on one day appends to one file.
        return paths.undo().resolve(
                AppPaths.sanitize(session.profile().displayName()) + "_" + LocalDate.now().format(FILE_DATE) + ".sql");
    }

    /// The names that identify a row of a table without a primary key, taken from the columns the database cannot
    /// leave empty.
    private static List<String> keyColumns(List<ColumnDescriptor> columns) {
        List<String> key = new ArrayList<>();
        for (ColumnDescriptor column : columns) {
            // Only columns reported as columnNoNulls are used. columnNullableUnknown counts as
            // nullable and is left out.
            if (!column.nullable()) {
                key.add(column.name());
            }
        }
        return key;
    }

    private static void applyCatalog(Connection connection, String catalog) {
        // A null or blank catalog keeps the connection's current one. A failed switch is only
        // logged, and the statement then runs in whatever catalog the connection already had.
        if (catalog == null || catalog.isBlank()) {
            return;
        }
        try {
            connection.setCatalog(catalog);
        } catch (SQLException | RuntimeException | LinkageError e) {
            LOG.debug("Cannot switch to catalog {}", catalog, e);
        }
    }

    private static void rollbackQuietly(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException e) {
            LOG.warn("Cannot roll back after a failure", e);
        }
    }

    private static void restore(Connection connection, boolean autoCommit) {
        if (connection == null) {
            return;
        }
        try {
            connection.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            LOG.debug("Cannot restore auto-commit", e);
        }
    }

    /// What to do when a statement would change more rows than its undo could hold.
    ///
    /// It is asked before the statement runs, so the answer decides whether it runs without undo at all.
    @FunctionalInterface
    public interface Confirmation {

        /// Refuses outright.
        Confirmation REFUSE = (rows, undoRowLimit) -> false;

        /// @return whether the statement should run even though no undo will be written
        boolean runWithoutUndo(int rowCount, int undoRowLimit);
    }
}
