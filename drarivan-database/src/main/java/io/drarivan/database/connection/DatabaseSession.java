package io.drarivan.database.connection;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import io.drarivan.database.DatabaseException;
import io.drarivan.database.dialect.DatabaseFamily;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A live, pooled connection to one {@link ConnectionProfile} in one {@link Environment}, together
 * with how it was opened: read-only or not, auto-commit or not.
 *
 * <p>It holds the pool underneath ({@link HikariDataSource}) and the {@link DatabaseInfo} read when
 * the connection opened. {@link #borrow()} hands out a pooled connection; {@link #execute} runs one
 * piece of work on a borrowed connection and returns it to the pool.
 *
 * <p>Closing this closes the pool and every connection in it.
 *
 * @ThreadSafety State is immutable after construction. The pool is safe to share.
 */
public final class DatabaseSession implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseSession.class);

    private final ConnectionProfile profile;
    private final Environment environment;
    private final HikariDataSource dataSource;
    private final DatabaseInfo info;
    private final boolean readOnly;
    private final boolean autoCommit;
    private final Instant openedAt;

    /**
     * @param profile     the profile that was opened
     * @param environment the environment it was opened into
     * @param dataSource  the pool it is served from
     * @param info        what was read from the connection when it opened
     * @param readOnly    whether the connections from this pool are read-only
     * @param autoCommit  whether the pool commits each statement as it goes
     */
    DatabaseSession(ConnectionProfile profile, Environment environment,
                    HikariDataSource dataSource, DatabaseInfo info,
                    boolean readOnly, boolean autoCommit) {
        this.profile = Objects.requireNonNull(profile, "profile");
        this.environment = Objects.requireNonNull(environment, "environment");
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.info = Objects.requireNonNull(info, "info");
        this.readOnly = readOnly;
        this.autoCommit = autoCommit;
        // Taken when this object is built, which is after the pool exists and the info was read.
        this.openedAt = Instant.now();
    }

    /** @return the profile this session was opened from. */
    public ConnectionProfile profile() {
        return profile;
    }

    /** @return the id of the profile. */
    public String profileId() {
        return profile.getId();
    }

    /** @return the environment in which this session was opened. */
    public Environment environment() {
        return environment;
    }

    /** @return what was read about the database when this session opened. */
    public DatabaseInfo info() {
        return info;
    }

    /** @return the dialect family of the database. */
    public DatabaseFamily family() {
        return info.family();
    }

    /** @return whether the connections are opened without write access. */
    public boolean isReadOnly() {
        return readOnly;
    }

    /** @return whether statements take effect as they are run. */
    public boolean isAutoCommit() {
        return autoCommit;
    }

    /** @return when this session opened. */
    public Instant openedAt() {
        return openedAt;
    }

    /** @return whether the pool is still running. */
    public boolean isOpen() {
        return dataSource.isRunning();
    }

    /**
     * Borrows one connection from the pool. The caller must close it to hand it back.
     *
     * @return a connection to run one piece of work on
     * @throws SQLException when no connection could be obtained, either because the pool is not
     *                      running or because the pool could not produce one
     */
    public Connection borrow() throws SQLException {
        // Checked first so that a closed session fails with the profile's name in the message
        // rather than the pool's own error.
        if (!dataSource.isRunning()) {
            throw new SQLException("Connection '" + profile.displayName() + "' is closed");
        }
        return dataSource.getConnection();
    }

    /**
     * Borrows a connection, runs one piece of work against it and returns the borrowed connection.
     *
     * @param work what to run
     * @param <T>  what the work produces
     * @return what it produced
     * @throws DatabaseException when the work or the connection failed. The connection is returned
     *                           either way.
     */
    public <T> T execute(ConnectionCallback<T> work) {
        // try-with-resources hands the connection back to the pool whether the work returns or
        // throws. An SQLException thrown by close itself is wrapped like one from the work.
        try (Connection connection = borrow()) {
            return work.apply(connection);
        } catch (SQLException e) {
            throw new DatabaseException(
                    "Operation failed on '" + profile.displayName() + "': " + e.getMessage(), e);
        }
    }

    /**
     * @return the pool backing this session. A connection borrowed from it must be closed by the
     *     caller.
     */
    public DataSource dataSource() {
        // A connection taken from here skips the closed-session check in borrow, and the caller
        // must close it.
        return dataSource;
    }

    /** @return a point-in-time reading of what the pool is doing. */
    public PoolStatistics poolStatistics() {
        // A null bean is read as no activity: zero active, idle and waiting. The configured
        // maximum is still reported.
        HikariPoolMXBean pool = dataSource.getHikariPoolMXBean();
        if (pool == null) {
            return new PoolStatistics(0, 0, 0, dataSource.getMaximumPoolSize());
        }
        return new PoolStatistics(pool.getActiveConnections(), pool.getIdleConnections(),
                pool.getThreadsAwaitingConnection(), dataSource.getMaximumPoolSize());
    }

    /** Runs one piece of work against a borrowed connection and returns what it produced. */
    @FunctionalInterface
    public interface ConnectionCallback<T> {
        /**
         * @param connection a connection to run the work on
         * @return what it produced
         * @throws SQLException when the work failed against the database
         */
        T apply(Connection connection) throws SQLException;
    }

    /**
     * A reading of what the pool is doing at one moment.
     *
     * @param active  connections currently in use
     * @param idle    connections standing by for the next request
     * @param waiting threads waiting for a connection
     * @param maximum the maximum size of the pool
     */
    public record PoolStatistics(int active, int idle, int waiting, int maximum) {
    }

    /** Closes the pool and every connection in it. */
    @Override
    public void close() {
        // Logged on every call, including when the pool is already closed.
        LOG.info("Closing connection '{}'", profile.displayName());
        // After this isOpen is false and borrow throws.
        dataSource.close();
    }

    @Override
    public String toString() {
        // Both display names fall back to the bare name when no version is known.
        return profile.displayName() + " [" + info.displayName() + "]";
    }
}
