package io.drarivan.database.exec;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.database.DatabaseException;
import io.drarivan.database.connection.ConnectionTroubleshooter;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.utils.Closeables;
import io.drarivan.utils.Stopwatch;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a single statement and returns a {@link ExecutionResult} whose rows arrive lazily.
 *
 * <p>The executor decides the statement's outcome by ASKING THE DRIVER, not by guessing
 * from the SQL text.
 *
 * <p>The {@link Statement}, {@link ResultSet} and {@link Connection} must stay open until
 * their rows are read, so on success with rows ownership of all three transfers to the
 * returned {@link ResultCursor}. Otherwise the executor closes them itself.
 */
public final class StatementExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(StatementExecutor.class);

    private final SqlAuditLog auditLog;

    /** An executor with no audit log. */
    public StatementExecutor() {
        // With no audit log, audit() returns at once, so statements run unrecorded.
        this(null);
    }

    public StatementExecutor(SqlAuditLog auditLog) {
        this.auditLog = auditLog;
    }

    /** Runs {@code sql} without switching the connection's catalog. */
    public ExecutionResult execute(DatabaseSession session, String sql, ExecutionOptions options,
                                    TaskHandle<?> handle) {
        // A blank catalog makes applyCatalog return without touching the connection.
        return execute(session, "", sql, options, handle);
    }

    /** @param catalog catalog to switch to before running, or {@code ""} to leave it. */
    public ExecutionResult execute(DatabaseSession session, String catalog, String sql,
                                    ExecutionOptions options, TaskHandle<?> handle) {
        // Refuse a write before it is sent — see the method.
        refuseWriteOnReadOnly(session, sql);

        // This clock covers borrowing, the catalog switch and execute, and stops right after
        // execute so fetching the first page is timed on its own.
        Stopwatch clock = Stopwatch.start();
        Connection connection = null;
        Statement statement = null;
        // The finally block closes the statement and connection only while this stays false.
        boolean handedOver = false;

        try {
            connection = session.borrow();
            applyCatalog(connection, catalog);
            statement = connection.createStatement(
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            configure(statement, options);

            // This is registered before execute, so a cancel that arrives while the statement is
            // still running reaches the server.
            registerCancellation(statement, handle);

            if (!options.quiet()) {
                // Only the first 200 characters are logged, followed by an ellipsis.
                LOG.debug("Executing on '{}': {}", session.profile().displayName(),
                        sql.length() > 200 ? sql.substring(0, 200) + "…" : sql);
            }

            boolean hasResultSet = statement.execute(sql);
            clock.stop();

            List<String> warnings = collectWarnings(statement);

            if (hasResultSet) {
                ResultSet resultSet = statement.getResultSet();
                Stopwatch fetchClock = Stopwatch.start();
                ResultCursor cursor = new ResultCursor(connection, statement, resultSet);
                // If reading the first page throws, handedOver is still false, so the finally
                // block closes the statement (and with it the result set) and the connection.
                ResultPage firstPage = cursor.nextPage(options.pageSize());
                fetchClock.stop();

                // From here the cursor owns all three objects.
                handedOver = true;
                if (!options.quiet()) {
                    audit(session, catalog, sql, "rows returned", clock.elapsed(), null);
                }
                return new ExecutionResult(sql, SqlOutcome.ROWS, cursor, firstPage, 0L,
                        clock.elapsed(), fetchClock.elapsed(), warnings);
            }

            // A negative count means the driver reported neither rows nor an update count.
            long updateCount = updateCountOf(statement);
            SqlOutcome outcome = updateCount < 0 ? SqlOutcome.NO_RESULT : SqlOutcome.UPDATE_COUNT;
            if (!options.quiet()) {
                audit(session, catalog, sql,
                        updateCount < 0 ? "no result" : updateCount + " row(s) affected",
                        clock.elapsed(), null);
            }
            // Math.max turns the negative count of NO_RESULT into 0 rows affected.
            return new ExecutionResult(sql, outcome, null, ResultPage.empty(),
                    Math.max(updateCount, 0), clock.elapsed(), Duration.ZERO, warnings);

        } catch (SQLException e) {
            // Failures are audited even when the options are quiet; only successes honour quiet.
            audit(session, catalog, sql, null, clock.elapsed(), e.getMessage());
            throw new DatabaseException(ConnectionTroubleshooter.explain(e.getMessage(), e), e, sql);
        } catch (RuntimeException e) {
            audit(session, catalog, sql, null, clock.elapsed(), e.getMessage());
            // An existing DatabaseException is rethrown unchanged rather than wrapped a second
            // time.
            throw e instanceof DatabaseException describe
                    ? describe
                    : new DatabaseException("Execution failed: " + e.getMessage(), e, sql);
        } finally {
            // This covers every path, including early returns and exceptions, except the one where
            // the cursor took ownership.
            if (!handedOver) {
                Closeables.closeQuietly(statement, connection);
            }
        }
    }

    /**
     * Refuse a write on a session that is open read-only, before it is sent. A write is
     * recognised by the statement's leading keyword.
     */
    private static void refuseWriteOnReadOnly(DatabaseSession session, String sql) {
        // This runs before a connection is borrowed, so a refused write never reaches the server.
        // Only the leading keyword is checked.
        if (!session.isReadOnly() || !StatementKind.isWrite(sql)) {
            return;
        }
        String keyword = StatementKind.leadingKeyword(sql);
        LOG.info("Refused {} on read-only connection '{}'", keyword, session.profile().displayName());
        throw new DatabaseException("'" + session.profile().displayName() + "' is open read-only, "
                + "so this " + keyword + " was not sent to the server.\n\n"
                + "Its environment is marked read-only. Move the connection to another environment, "
                + "or clear that flag, and reconnect.", null, sql);
    }

    /**
     * Best update count the driver offers, preferring the long-valued one and falling
     * back to {@code getUpdateCount} when the driver does not support it.
     */
    static long updateCountOf(Statement statement) throws SQLException {
        try {
            // A driver built before this method existed can throw AbstractMethodError or
            // NoSuchMethodError instead of SQLFeatureNotSupportedException, so all of these are
            // caught.
            return statement.getLargeUpdateCount();
        } catch (UnsupportedOperationException | SQLFeatureNotSupportedException
                 | AbstractMethodError | NoSuchMethodError e) {
            LOG.debug("Driver has no getLargeUpdateCount ({}), using getUpdateCount",
                    e.getClass().getSimpleName());
            return statement.getUpdateCount();
        }
    }

    /** Record one statement in the audit log, success or failure, without ever
     *  letting a logging failure turn a finished query into an error. */
    private void audit(DatabaseSession session, String catalog, String sql, String outcome,
                       Duration elapsed, String failure) {
        if (auditLog == null) {
            return;
        }
        try {
            if (failure == null) {
                auditLog.recordSuccess(session.profile(), session.family(), catalog, sql, outcome, elapsed);
            } else {
                auditLog.recordFailure(session.profile(), session.family(), catalog, sql, failure, elapsed);
            }
        } catch (RuntimeException e) {
            LOG.warn("Cannot record the statement in the audit log", e);
        }
    }

    /**
     * Switch the connection to {@code catalog} before the statement runs. Best effort: a
     * driver that refuses is logged, not fatal.
     */
    private static void applyCatalog(Connection connection, String catalog) {
        if (catalog == null || catalog.isBlank()) {
            return;
        }
        try {
            // Comparing first avoids calling setCatalog when the connection is already on that
            // catalog.
            if (!catalog.equals(connection.getCatalog())) {
                connection.setCatalog(catalog);
                LOG.debug("Switched connection to catalog {}", catalog);
            }
        } catch (SQLException | RuntimeException | LinkageError e) {
            LOG.warn("Driver refused to switch to catalog {}: {}", catalog, e.toString());
        }
    }

    /**
     * Ask the server to cancel the statement when the task is cancelled. Failures of the
     * driver to cancel are logged and swallowed.
     */
    private static void registerCancellation(Statement statement, TaskHandle<?> handle) {
        if (handle == null) {
            return;
        }
        handle.onCancel(() -> {
            try {
                statement.cancel();
                LOG.info("Cancellation sent to the server");
            } catch (SQLException | RuntimeException e) {
                LOG.warn("The driver refused to cancel the statement", e);
            }
        });
    }

    private static void configure(Statement statement, ExecutionOptions options) throws SQLException {
        // Fetch size is always passed on. A timeout or row limit of 0 or less leaves the driver's
        // default in place.
        trySet(() -> statement.setFetchSize(options.fetchSize()));
        if (options.timeoutSeconds() > 0) {
            trySet(() -> statement.setQueryTimeout(options.timeoutSeconds()));
        }
        if (options.maxRows() > 0) {
            trySet(() -> statement.setMaxRows(options.maxRows()));
        }
    }

    /** Some driver methods throw instead of returning "unsupported" — never let a setting kill a query. */
    private static void trySet(SqlAction action) {
        try {
            action.run();
        } catch (SQLException | RuntimeException | LinkageError e) {
            LOG.debug("Driver rejected a statement setting: {}", e.toString());
        }
    }

    private static List<String> collectWarnings(Statement statement) {
        List<String> warnings = new ArrayList<>();
        try {
            SQLWarning warning = statement.getWarnings();
            // At most 50 messages are kept; the rest of a longer chain is dropped without notice.
            int guard = 0;
            while (warning != null && guard++ < 50) {
                // A broken driver chain must not loop forever.
                warnings.add(warning.getMessage());
                warning = warning.getNextWarning();
            }
        } catch (SQLException | RuntimeException | LinkageError e) {
            LOG.debug("Cannot read statement warnings", e);
        }
        return warnings;
    }

    @FunctionalInterface
    private interface SqlAction {
        void run() throws SQLException;
    }
}
