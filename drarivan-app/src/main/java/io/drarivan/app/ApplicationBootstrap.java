package io.drarivan.app;

import io.drarivan.core.ApplicationContext;
import io.drarivan.core.concurrent.DefaultTaskService;
import io.drarivan.core.concurrent.TaskService;
import io.drarivan.core.config.AppPaths;
import io.drarivan.core.config.ConfigStore;
import io.drarivan.core.config.DefaultConfigStore;
import io.drarivan.core.config.JsonStore;
import io.drarivan.core.event.DefaultEventBus;
import io.drarivan.core.event.EventBus;
import io.drarivan.core.license.LicenseService;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.database.connection.CredentialVault;
import io.drarivan.database.connection.EnvironmentRegistry;
import io.drarivan.database.connection.LocalCredentialVault;
import io.drarivan.database.driver.DriverDownloader;
import io.drarivan.database.driver.DriverLoader;
import io.drarivan.database.driver.DriverRegistry;
import io.drarivan.database.exec.SqlAuditLog;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.plugins.ExtensionRegistry;
import io.drarivan.plugins.PluginManager;
import io.drarivan.settings.DefaultSettingsService;
import io.drarivan.settings.SettingsService;
import io.drarivan.ui.session.WorkspaceSessionStore;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the service registry in dependency order.
 *
 * <p>A new service goes in here, under whatever it depends on.
 */
final class ApplicationBootstrap {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationBootstrap.class);

    /**
     * Where the local credential-vault key sits inside the configuration
     * directory.
     */
    private static final String CREDENTIAL_KEY_FILE = "credentials.key";

    private ApplicationBootstrap() {
    }

    /**
     * Builds the context without starting it.
     *
     * <p>Registration order is dependency order.
     *
     * <ul>
     *   <li>configuration and events first;
     *   <li>the task service next;
     *   <li>settings and environments before the connection manager, which
     *       takes both;
     *   <li>the driver registry and loader before the connection manager;
     *   <li>the credential vault before the profile store, which takes it.
     * </ul>
     */
    static ApplicationContext createContext(AppPaths paths) {
        // The bus comes first because most services below take it.
        EventBus eventBus = new DefaultEventBus();
        ApplicationContext context = new ApplicationContext(paths, eventBus);

        JsonStore json = new JsonStore();
        // Configuration lives under paths.config(), the same directory that holds the vault key
        // and the licence.
        ConfigStore config = new DefaultConfigStore(json, paths.config());
        context.register(JsonStore.class, json);
        context.register(ConfigStore.class, config);

        // The task service registered here is not passed to any other service in this method.
        context.register(TaskService.class, new DefaultTaskService(eventBus));

        SettingsService settingsService =
                context.register(SettingsService.class, new DefaultSettingsService(config, eventBus));

        EnvironmentRegistry environments =
                context.register(EnvironmentRegistry.class, new EnvironmentRegistry(config, context.events()));

        DriverRegistry drivers = context.register(DriverRegistry.class, new DriverRegistry(config));

        DriverLoader driverLoader = context.register(DriverLoader.class, new DriverLoader());
        // The downloader is registered but not passed to any other service in this method.
        context.register(DriverDownloader.class, new DriverDownloader());

        // The key file sits beside the configuration that the profile store reads and writes.
        Path vaultKey = paths.config().resolve(CREDENTIAL_KEY_FILE);
        CredentialVault vault = new LocalCredentialVault(vaultKey);
        context.register(CredentialVault.class, vault);

        // This is registered before the context starts, so start can require it before any window
        // is drawn.
        context.register(LicenseService.class, new LicenseService(paths.config()));

        ConnectionProfileStore profiles = new ConnectionProfileStore(config, vault, eventBus);
        context.register(ConnectionProfileStore.class, profiles);

        context.register(ConnectionManager.class,
                new ConnectionManager(drivers, driverLoader, environments, settingsService, eventBus));

        context.register(MetadataService.class, new MetadataService(settingsService, eventBus));

        // The executor takes the audit log, so the log must be registered first.
        SqlAuditLog auditLog = context.register(SqlAuditLog.class, new SqlAuditLog(paths));
        context.register(StatementExecutor.class, new StatementExecutor(auditLog));
        // The session store shares the single JsonStore with the configuration store.
        context.register(WorkspaceSessionStore.class, new WorkspaceSessionStore(json, paths));

        // This is registered empty here, and startPlugins later takes it from the context for the
        // plugin manager.
        context.register(ExtensionRegistry.class, new ExtensionRegistry());

        LOG.info("Workspace: {}", paths.home());
        // The context is returned unstarted, and the caller starts it.
        return context;
    }

    /**
     * Starts the plugin manager against the started context, once the main
     * window exists. Every plugin is admitted.
     */
    static void startPlugins(ApplicationContext context) {
        ExtensionRegistry extensions = context.require(ExtensionRegistry.class);
        PluginManager plugins = new PluginManager(context, extensions, context.paths().plugins(),
                descriptor -> true);
        // PluginManager is registered only here, so a lookup before startPlugins runs finds
        // nothing.
        context.register(PluginManager.class, plugins);
    }
}
