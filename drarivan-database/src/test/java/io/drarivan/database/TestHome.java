/*
 * Builds the program's services over a temporary home so database tests run against real servers
 * and files, and records what they create so close can undo it. The constructor wires config,
 * settings, environments and drivers into the connection manager and metadata service, starting
 * each before it is passed on. Profile factories describe PostgreSQL, MariaDB and H2 connections;
 * openMariaDb, openH2 and schema open sessions and run setup statements, registering drops where
 * needed. run and count send plain SQL through a session's connection. close runs the drops newest
 * first while sessions are still open, then stops connections and the driver loader.
 */
package io.drarivan.database;

import io.drarivan.core.config.AppPaths;
import io.drarivan.core.config.ConfigStore;
import io.drarivan.core.config.DefaultConfigStore;
import io.drarivan.core.config.JsonStore;
import io.drarivan.core.event.DefaultEventBus;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.connection.EnvironmentRegistry;
import io.drarivan.database.driver.DriverLoader;
import io.drarivan.database.driver.DriverRegistry;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.settings.DefaultSettingsService;

import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/// The services the program builds after the licence gate, over a scratch home, with profiles for the
/// test PostgreSQL and MariaDB servers (their drivers given as jar paths, as a user gives them) and
/// for an H2 file.
/// Closing drops the schemas made through [#schema] and closes every pool.
public final class TestHome implements AutoCloseable {

    public final AppPaths paths;
    public final ConfigStore config;
    public final DefaultEventBus events = new DefaultEventBus();
    public final DefaultSettingsService settings;
    public final EnvironmentRegistry environments;
    public final DriverLoader loader = new DriverLoader();
    public final ConnectionManager connections;
    public final MetadataService metadata;
    /**
     * Drop actions for what the helpers created, in creation order.
     */
    private final List<Runnable> cleanup = new ArrayList<>();

    /**
     * Each service is started before a later one receives it, so the connection manager gets
     * settings, environments and drivers already started.
     */
    public TestHome(Path home) {
        paths = new AppPaths(home);
        config = new DefaultConfigStore(new JsonStore(), paths.config());
        settings = new DefaultSettingsService(config, events);
        settings.start();
        environments = new EnvironmentRegistry(config, events);
        environments.start();
        DriverRegistry drivers = new DriverRegistry(config);
        drivers.start();
        connections = new ConnectionManager(drivers, loader, environments, settings, events);
        metadata = new MetadataService(settings, events);
    }

    public static String unique(String prefix) {
        // unique("t") gives t_ followed by the first ten lowercase hex digits of a random UUID;
        // lowercase unquoted names stay as written in PostgreSQL, so the returned name matches
        // what its catalog reports.
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    public static ConnectionProfile postgres() {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setName(unique("pg"));
        profile.setDriverId("postgresql");
        // The driver jar comes from a system property, as a user would point at a jar file; unset,
        // the path is empty.
        profile.setDriverJarPaths(List.of(System.getProperty("drarivan.test.postgresqlJar", "")));
        // The port can be moved through the environment; 55432 is used otherwise.
        String port = System.getenv().getOrDefault("DRARIVAN_TEST_PG_PORT", "55432");
        profile.setUrl("jdbc:postgresql://127.0.0.1:" + port + "/postgres");
        profile.setUsername("postgres");
        return profile;
    }

    /// The test MariaDB server, with `database` as the connection's current database.
    public static ConnectionProfile mariadb(String database) {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setName(unique("maria"));
        profile.setDriverId("mariadb");
        profile.setDriverJarPaths(List.of(System.getProperty("drarivan.test.mariadbJar", "")));
        String port = System.getenv().getOrDefault("DRARIVAN_TEST_MARIADB_PORT", "53306");
        // An empty database leaves the URL ending in a slash, a server connection with no current
        // database, used to create and drop databases.
        profile.setUrl("jdbc:mariadb://127.0.0.1:" + port + "/" + database);
        profile.setUsername("drarivan");
        profile.setPassword("drarivan");
        return profile;
    }

    /// An open session on a new MariaDB database, dropped on close, after the given statements.
    public DatabaseSession openMariaDb(String... statements) {
        String database = unique("t");
        // The drop is registered on the server session, and close runs it before the pools stop,
        // so that session is still open then.
        DatabaseSession server = connections.connect(mariadb(""));
        run(server, "CREATE DATABASE " + database);
        cleanup.add(() -> run(server, "DROP DATABASE " + database));
        DatabaseSession session = connections.connect(mariadb(database));
        for (String statement : statements) {
            run(session, statement);
        }
        return session;
    }

    public ConnectionProfile h2() {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setName(unique("h2"));
        profile.setDriverId("h2");
        // The file path comes from the profile's unique name inside the temporary home, so each
        // call gets a new database that goes away with the directory.
        profile.setUrl("jdbc:h2:" + paths.home().resolve(profile.getName()).toAbsolutePath());
        return profile;
    }

    /// An open session on a new H2 file database in the home, after the given statements.
    public DatabaseSession openH2(String... statements) {
        DatabaseSession session = connections.connect(h2());
        for (String statement : statements) {
            run(session, statement);
        }
        return session;
    }

    /// A new PostgreSQL schema, dropped on close; `%s` in the statements stands for its name.
    public String schema(DatabaseSession session, String... statements) {
        String schema = unique("t");
        run(session, "CREATE SCHEMA " + schema);
        // CASCADE removes the tables along with the schema, so tests need not drop them.
        cleanup.add(() -> run(session, "DROP SCHEMA " + schema + " CASCADE"));
        for (String statement : statements) {
            // Every %s is replaced, so a statement naming the schema twice, such as one with a
            // foreign key reference, works too.
            run(session, statement.replace("%s", schema));
        }
        return schema;
    }

    /**
     * The boolean from execute is returned only to satisfy the callback and is ignored.
     */
    public static void run(DatabaseSession session, String sql) {
        session.execute(connection -> {
            try (Statement statement = connection.createStatement()) {
                return statement.execute(sql);
            }
        });
    }

    /**
     * The query must return at least one row; the first column of the first row is read as a long.
     */
    public static long count(DatabaseSession session, String sql) {
        return session.execute(connection -> {
            try (Statement statement = connection.createStatement(); var rows = statement.executeQuery(sql)) {
                rows.next();
                return rows.getLong(1);
            }
        });
    }

    @Override
    public void close() {
        // Newest first, so a later object goes before what it may depend on; this runs before
        // connections.stop because the drops need open sessions.
        cleanup.reversed().forEach(Runnable::run);
        connections.stop();
        // The driver loader goes last, after every connection using its drivers is closed.
        loader.stop();
    }
}
