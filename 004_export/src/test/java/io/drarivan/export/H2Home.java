package io.drarivan.export;

import io.drarivan.core.config.AppPaths;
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

/// The services the program builds after the licence gate, over a scratch home, and one session on an
/// H2 file database in it.
final class H2Home implements AutoCloseable {

    final AppPaths paths;
    final MetadataService metadata;
    final DatabaseSession session;
    private final ConnectionManager connections;
    private final DriverLoader loader = new DriverLoader();

    H2Home(Path home, String... statements) {
        paths = new AppPaths(home);
        var events = new DefaultEventBus();
        var config = new DefaultConfigStore(new JsonStore(), paths.config());
        var settings = new DefaultSettingsService(config, events);
        settings.start();
        var environments = new EnvironmentRegistry(config, events);
        environments.start();
        var drivers = new DriverRegistry(config);
        drivers.start();
        connections = new ConnectionManager(drivers, loader, environments, settings, events);
        metadata = new MetadataService(settings, events);
        ConnectionProfile profile = new ConnectionProfile();
        profile.setName("h2test");
        profile.setDriverId("h2");
        profile.setUrl("jdbc:h2:" + home.resolve("db").toAbsolutePath());
        session = connections.connect(profile);
        for (String sql : statements) {
            run(sql);
        }
    }

    void run(String sql) {
        session.execute(connection -> {
            try (Statement statement = connection.createStatement()) {
                return statement.execute(sql);
            }
        });
    }

    long count(String sql) {
        return session.execute(connection -> {
            try (Statement statement = connection.createStatement(); var rows = statement.executeQuery(sql)) {
                rows.next();
                return rows.getLong(1);
            }
        });
    }

    @Override
    public void close() {
        connections.stop();
        loader.stop();
    }
}
