package io.drarivan.database.connection;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.drarivan.core.event.EventBus;
import io.drarivan.core.lifecycle.Lifecycle;
import io.drarivan.database.DatabaseException;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.driver.DriverDefinition;
import io.drarivan.database.driver.DriverLoader;
import io.drarivan.database.driver.DriverRegistry;
import io.drarivan.settings.ConnectionSettings;
import io.drarivan.settings.SettingsService;
import io.drarivan.utils.Closeables;
import io.drarivan.utils.HumanReadable;
import io.drarivan.utils.Stopwatch;
import io.drarivan.utils.Strings;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens, tests and keeps track of database connections.
 *
 * <p>A connection flows through three steps:
 * <ol>
 *   <li>The selected driver is loaded;</li>
 *   <li>A throwaway connection is opened, the database is identified and the driver capabilities
 *       are probed;</li>
 *   <li>A HikariCP pool is built on top, configured for whatever the probe reported, and the session
 *       is published to the application.</li>
 * </ol>
 */
public final class ConnectionManager implements Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionManager.class);

    /** Smallest connection timeout handed to the pool. */
    private static final long MINIMUM_CONNECTION_TIMEOUT_MILLIS = 250;

    private final DriverRegistry drivers;
    private final DriverLoader driverLoader;
    private final EnvironmentRegistry environments;
    private final SettingsService settings;
    private final EventBus events;

    /**
     * Keyed by profile id, so there is one session per profile. A closed session can stay here
     * until its profile connects again and replaces it, which is why readers check isOpen.
     */
    private final Map<String, DatabaseSession> sessions = new ConcurrentHashMap<>();

    /**
     * Creates a manager.
     */
    public ConnectionManager(final DriverRegistry drivers,
                             final DriverLoader driverLoader,
                             final EnvironmentRegistry environments,
                             final SettingsService settings,
                             final EventBus events) {
        this.drivers = Objects.requireNonNull(drivers, "drivers");
        this.driverLoader = Objects.requireNonNull(driverLoader, "driverLoader");
        this.environments = Objects.requireNonNull(environments, "environments");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.events = Objects.requireNonNull(events, "events");
    }

    // ---------------------------------------------------------------------------------------------
    // Opening and closing
    // ---------------------------------------------------------------------------------------------

    /**
     * Opens a session for the given profile, or returns the one already open.
     *
     * @param profile a saved connection profile
     * @return the session
     * @throws DatabaseException if the connection cannot be established
     */
    public DatabaseSession connect(final ConnectionProfile profile) {
        Objects.requireNonNull(profile, "profile");

        // Reuse a live session: a profile maps to a single pool.
        final DatabaseSession existing = sessions.get(profile.getId());
        // A stale entry whose session has closed falls through, and the new session below
        // overwrites it.
        if (existing != null && existing.isOpen()) {
            return existing;
        }

        final Stopwatch elapsed = Stopwatch.start();
        // Resolved before the try, so a failure here propagates as thrown, without a
        // ConnectionFailed event.
        final Environment environment = environments.resolve(profile.getEnvironmentId());
        // Both modes are fixed when the pool is built. A later change to the environment or the
        // settings takes effect only on the next connect.
        final boolean readOnly = resolveReadOnly(profile, environment);
        final boolean autoCommit = resolveAutoCommit(profile, environment);

        // Declared outside the try so the catch can close a pool that was built before a later
        // step failed. It is still null when the failure came earlier.
        HikariDataSource pool = null;
        try {
            final Driver driver = loadDriver(profile);
            final DatabaseInfo info;
            final DriverCapabilities capabilities;
            // Open one throwaway connection to identify the server and probe the driver before the
            // pool is built, so the pool can be configured for what the driver supports.
            try (final Connection probe = openDirect(driver, profile)) {
                // The try-with-resources closes the probe even when identification or probing
                // throws.
                info = DatabaseInfo.read(probe);
                capabilities = DriverCapabilities.detect(probe);
            }

            final HikariConfig config = buildPoolConfig(
                    profile, driver, readOnly, autoCommit, info.family(), capabilities);
            // Constructing the data source from a config starts the pool. A failure here is
            // handled by the catch like any other.
            pool = new HikariDataSource(config);

            final DatabaseSession session =
                    new DatabaseSession(profile, environment, pool, info, readOnly, autoCommit);
            // Registered only after the pool exists, so a failed connect never leaves an entry
            // behind.
            // A session opened meanwhile by a concurrent connect for this profile is kept, and the
            // one built here is closed.
            final DatabaseSession registered = sessions.merge(profile.getId(), session,
                    (current, fresh) -> current.isOpen() ? current : fresh);
            if (registered != session) {
                session.close();
                return registered;
            }
            LOG.info("Connected '{}' to {} in {}", profile.displayName(), info.displayName(),
                    elapsed.stop().format());
            // Published after registration, so listeners calling session() already find the new
            // session.
            events.publish(new ConnectionEvents.ConnectionOpened(session));
            return session;
        } catch (final SQLException | RuntimeException e) {
            Closeables.closeQuietly(pool);
            // A DatabaseException, such as one from loadDriver, already carries a user-facing
            // message and is rethrown as is. Anything else is wrapped with the innermost cause's
            // message and any matching advice.
            final DatabaseException failure = e instanceof DatabaseException already
                    ? already
                    : new DatabaseException(ConnectionTroubleshooter.explain(
                            "Cannot connect to '" + profile.displayName() + "': " + rootMessage(e), e), e);
            // Listeners learn of the failure before the caller sees the exception.
            events.publish(new ConnectionEvents.ConnectionFailed(profile.getId(), failure));
            throw failure;
        }
    }

    /**
     * The innermost non-blank message in the exception chain.
     *
     * <p>Drivers tend to wrap the useful part, so showing only the outermost message hides the
     * reason an advisory depends on.
     */
    private static String rootMessage(final Throwable error) {
        // Example: an SQLException "Connection error" caused by a ConnectException "Connection
        // refused" yields "Connection refused". If no cause has a non-blank message, the outermost
        // message is kept, and a null one becomes the class's simple name.
        Throwable current = error;
        String message = error.getMessage();
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
            if (current.getMessage() != null && !current.getMessage().isBlank()) {
                message = current.getMessage();
            }
        }
        return message == null ? error.getClass().getSimpleName() : message;
    }

    /**
     * Closes the session for a profile.
     *
     * @param profileId the profile id
     * @return {@code true} if a session was open
     */
    public boolean disconnect(final String profileId) {
        // Removed before closing, so a connect for this profile that starts now builds a new
        // session instead of reusing the one being closed.
        final DatabaseSession session = sessions.remove(profileId);
        if (session == null) {
            return false;
        }
        // Read before close so the event can still name the profile.
        final String name = session.profile().displayName();
        session.close();
        events.publish(new ConnectionEvents.ConnectionClosed(profileId, name));
        return true;
    }

    /**
     * The open session for a profile, if any.
     *
     * @param profileId the profile id
     * @return the session
     */
    public Optional<DatabaseSession> session(final String profileId) {
        final DatabaseSession session = sessions.get(profileId);
        return session != null && session.isOpen() ? Optional.of(session) : Optional.empty();
    }

    /**
     * Whether a profile currently has an open session.
     */
    public boolean isConnected(final String profileId) {
        return session(profileId).isPresent();
    }

    /**
     * All currently open sessions.
     */
    public Collection<DatabaseSession> openSessions() {
        // A snapshot copy; later connects and disconnects do not change it.
        return List.copyOf(sessions.values());
    }

    /**
     * Closes every session.
     */
    @Override
    public void stop() {
        LOG.debug("Closing {} open connection(s)", sessions.size());
        // Unlike disconnect, no ConnectionClosed events are published here.
        sessions.values().forEach(DatabaseSession::close);
        sessions.clear();
    }

    // ---------------------------------------------------------------------------------------------
    // Testing
    // ---------------------------------------------------------------------------------------------

    /**
     * Tests a profile without adding it to the open sessions.
     *
     * <p>Driver and connection problems are reported in the result rather than thrown, so the UI can
     * show them in place.
     *
     * @param profile the profile to test, possibly unsaved
     * @return the outcome
     */
    public ConnectionTestResult test(final ConnectionProfile profile) {
        final Stopwatch elapsed = Stopwatch.start();
        Connection connection = null;
        LOG.info("Testing connection '{}' at {}", profile.displayName(), profile.getUrl());
        try {
            final Driver driver = loadDriver(profile);
            // A single direct connection that is never pooled; the finally block closes it on
            // every path, success included.
            connection = openDirect(driver, profile);
            final DatabaseInfo info = DatabaseInfo.read(connection);
            return logged(profile, ConnectionTestResult.success(info, elapsed.stop().elapsed()));
        } catch (final SQLException e) {
            return logged(profile, ConnectionTestResult.failure(
                    ConnectionTroubleshooter.explain(describe(e), e), elapsed.stop().elapsed()));
        } catch (final DatabaseException e) {
            return logged(profile, ConnectionTestResult.failure(
                    ConnectionTroubleshooter.explain(e.userMessage(), e), elapsed.stop().elapsed()));
        } catch (final RuntimeException e) {
            return logged(profile, ConnectionTestResult.failure(
                    ConnectionTroubleshooter.explain(String.valueOf(e.getMessage()), e),
                    elapsed.stop().elapsed()));
        } finally {
            Closeables.closeQuietly(connection);
        }
    }

    /** Records the outcome of a test in the diagnostic log and returns it unchanged. */
    private static ConnectionTestResult logged(final ConnectionProfile profile,
                                               final ConnectionTestResult result) {
        if (result.successful()) {
            LOG.info("Test of '{}' succeeded: {} in {}", profile.displayName(),
                    result.info().displayName(), HumanReadable.duration(result.elapsed()));
        } else {
            LOG.warn("Test of '{}' failed after {}: {}", profile.displayName(),
                    HumanReadable.duration(result.elapsed()), result.message());
        }
        return result;
    }

    /**
     * Loads the driver needed by a profile.
     *
     * @param profile the profile
     * @return the driver instance
     * @throws DatabaseException if no driver class can be determined, or it cannot be loaded
     */
    public Driver loadDriver(final ConnectionProfile profile) {
        // Jar and class precedence: the profile's own jars and class name win over the driver
        // definition. An unknown driver id yields no jars and a blank class.
        final Optional<DriverDefinition> definition = drivers.find(profile.getDriverId());
        final List<String> jars = profile.hasOwnDriverJars()
                ? profile.getDriverJarPaths()
                : definition.map(DriverDefinition::jarPaths).orElse(List.of());

        String driverClass = Strings.isNotBlank(profile.getDriverClassName())
                ? profile.getDriverClassName()
                : definition.map(DriverDefinition::driverClassName).orElse("");

        if (Strings.isBlank(driverClass)) {
            // The class is inferred only when the jars declare exactly one driver class. Zero or
            // several is an error that asks the user to choose.
            final List<String> declared = driverLoader.discoverDriverClasses(jars);
            if (declared.size() == 1) {
                driverClass = declared.get(0);
            } else if (declared.isEmpty()) {
                throw new DatabaseException("No JDBC driver class configured for '"
                        + profile.displayName() + "', and none declared in the driver jars.");
            } else {
                throw new DatabaseException("The driver jars declare several driver classes ("
                        + String.join(", ", declared) + "). Pick one in the connection settings.");
            }
        }
        return driverLoader.load(driverClass, jars);
    }

    /**
     * The jar files a profile uses: its own driver files, falling back to the shared driver.
     *
     * @param profile the profile
     * @return the jar paths
     */
    public List<String> effectiveDriverJars(final ConnectionProfile profile) {
        if (profile.hasOwnDriverJars()) {
            // Copied so the caller cannot change the profile's list through the result.
            return List.copyOf(profile.getDriverJarPaths());
        }
        return drivers.find(profile.getDriverId()).map(DriverDefinition::jarPaths).orElse(List.of());
    }

    // ---------------------------------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------------------------------

    /**
     * Opens a single connection straight from the driver, used for the initial probe and for tests.
     */
    private Connection openDirect(final Driver driver, final ConnectionProfile profile) throws SQLException {
        final Properties properties = buildDriverProperties(profile);
        // Under the JDBC contract Driver.connect returns null, rather than throwing, when the URL
        // is not meant for this driver.
        final Connection connection = driver.connect(profile.getUrl(), properties);
        if (connection == null) {
            throw new SQLException("The driver did not accept the URL " + profile.getUrl()
                    + ". Check the URL format for this driver.");
        }
        return connection;
    }

    /**
     * Builds the HikariCP configuration for a profile, with the pool size taken from the profile
     * where set and the other pool settings from the global defaults.
     */
    private HikariConfig buildPoolConfig(final ConnectionProfile profile,
                                         final Driver driver,
                                         final boolean readOnly,
                                         final boolean autoCommit,
                                         final DatabaseFamily family,
                                         final DriverCapabilities capabilities) {
        final ConnectionSettings global = settings.settings().getConnection();
        final HikariConfig config = new HikariConfig();
        config.setPoolName("drarivan-" + profile.displayName());

        // Hand the pool the loaded Driver instance directly rather than going through DriverManager.
        config.setDataSource(new DriverDataSource(driver, profile.getUrl(), buildDriverProperties(profile)));

        // A profile value below 1 is raised to 1; example: 0 becomes 1. A null value falls back to
        // the global size.
        config.setMaximumPoolSize(profile.getPoolMaximumSize() != null
                ? Math.max(1, profile.getPoolMaximumSize())
                : global.getPoolMaximumSize());
        // Example: a global minimum idle of 5 with a maximum pool size of 2 gives 2.
        config.setMinimumIdle(Math.min(global.getPoolMinimumIdle(), config.getMaximumPoolSize()));
        // HikariCP does not accept a connection timeout under 250 ms. Example: 0 seconds gives 250
        // ms, and 30 seconds gives 30000 ms.
        config.setConnectionTimeout(Math.max(MINIMUM_CONNECTION_TIMEOUT_MILLIS, global.getConnectTimeoutSeconds() * 1000L));
        config.setIdleTimeout(global.getPoolIdleTimeoutSeconds() * 1000L);
        config.setMaxLifetime(global.getPoolMaxLifetimeSeconds() * 1000L);
        // Zero or a negative value leaves keepalive at the pool's default.
        if (global.getKeepAliveSeconds() > 0) {
            config.setKeepaliveTime(global.getKeepAliveSeconds() * 1000L);
        }

        // Every connection the pool hands out starts in these modes.
        config.setAutoCommit(autoCommit);
        config.setReadOnly(readOnly);

        if (Strings.isNotBlank(profile.getDefaultCatalog())) {
            config.setCatalog(profile.getDefaultCatalog());
        }
        if (Strings.isNotBlank(profile.getDefaultSchema())) {
            config.setSchema(profile.getDefaultSchema());
        }
        // HikariCP runs the init SQL on each new physical connection, not once per pool.
        if (Strings.isNotBlank(profile.getBootstrapSql())) {
            config.setConnectionInitSql(profile.getBootstrapSql());
        }

        // Drivers predating JDBC 4 cannot answer Connection.isValid(), so the pool is given a
        // validation query instead.
        if (capabilities.needsValidationQuery()) {
            final String validation = capabilities.validationQuery(family);
            config.setConnectionTestQuery(validation);
            LOG.info("Driver for '{}' predates Connection.isValid(); validating with \"{}\"",
                    profile.displayName(), validation);
        }
        return config;
    }

    /**
     * Combines driver, profile and credential properties into the set passed to the driver.
     */
    private Properties buildDriverProperties(final ConnectionProfile profile) {
        final Properties properties = new Properties();
        // Later sources override earlier ones: definition defaults, then profile properties, then
        // user and password.
        drivers.find(profile.getDriverId()).ifPresent(definition -> properties.putAll(definition.defaultProperties()));
        properties.putAll(profile.getProperties());
        // A blank username or password leaves any "user" or "password" entry from the properties
        // in place.
        if (Strings.isNotBlank(profile.getUsername())) {
            properties.setProperty("user", profile.getUsername());
        }
        if (Strings.isNotBlank(profile.getPassword())) {
            properties.setProperty("password", profile.getPassword());
        }
        return properties;
    }

    /**
     * The profile's override wins; otherwise auto-commit is on only when both the environment and
     * the global setting enable it.
     */
    private boolean resolveAutoCommit(final ConnectionProfile profile, final Environment environment) {
        // Example: environment default true and global setting false gives false. A profile
        // override of true wins over both.
        return profile.autoCommitOverride()
                .orElseGet(() -> environment.defaultAutoCommit() && settings.settings().getConnection().isAutoCommit());
    }

    /**
     * Read-only follows the environment's default.
     */
    private boolean resolveReadOnly(final ConnectionProfile profile, final Environment environment) {
        return environment.readOnlyByDefault();
    }

    /**
     * Builds a readable text for a driver failure, including the SQL state when present.
     */
    private static String describe(final SQLException e) {
        final StringBuilder message = new StringBuilder(
                e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        if (e.getSQLState() != null) {
            message.append(" [SQLState ").append(e.getSQLState()).append(']');
        }
        return message.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Result type
    // ---------------------------------------------------------------------------------------------

    /**
     * Outcome of {@link #test(ConnectionProfile)}.
     *
     * @param successful whether a connection could be opened
     * @param message    the reason on failure, empty on success
     * @param info       the identified database, on success
     * @param elapsed    how long the test took
     */
    public record ConnectionTestResult(boolean successful, String message, DatabaseInfo info, Duration elapsed) {

        static ConnectionTestResult success(final DatabaseInfo info, final Duration elapsed) {
            return new ConnectionTestResult(true, "", info, elapsed);
        }

        static ConnectionTestResult failure(final String message, final Duration elapsed) {
            return new ConnectionTestResult(false, message, null, elapsed);
        }
    }
}
