package io.drarivan.app;

import io.drarivan.core.ApplicationContext;
import io.drarivan.core.ApplicationInfo;
import io.drarivan.core.config.AppPaths;
import io.drarivan.core.license.LicenseService;
import io.drarivan.database.connection.LegacySecurity;
import io.drarivan.settings.SettingsService;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.action.ActionRegistry;
import io.drarivan.ui.dialogs.Dialogs;
import io.drarivan.ui.editor.QueryActions;
import io.drarivan.ui.session.WorkspaceSession;
import io.drarivan.ui.session.WorkspaceSessionStore;
import io.drarivan.ui.shell.ConnectionActions;
import io.drarivan.ui.shell.CoreActions;
import io.drarivan.ui.shell.MainWindow;
import io.drarivan.ui.shell.SplashScreen;
import io.drarivan.ui.theme.ThemeManager;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JavaFX entry point.
 *
 * <p>The lifecycle is {@code init} then {@code start} then {@code stop}:
 *
 * <ul>
 *   <li>{@code init} builds and starts the context
 *       — everything that does not need a window.
 *   <li>{@code start} checks the licence, shows the splash, builds the window,
 *       and only then starts plugins.
 *   <li>{@code stop} saves the open query windows and closes the context.
 * </ul>
 */
public final class DrarivanApplication extends Application {

    private static final Logger LOG = LoggerFactory.getLogger(DrarivanApplication.class);

    private ApplicationContext context;

    @Override
    public void init() {
        LOG.info("Starting {} on Java {}", ApplicationInfo.title(), System.getProperty("java.version"));

        // JavaFX runs init on the launcher thread, before start and before any window exists, so
        // nothing built here may create or touch a window.
        context = ApplicationBootstrap.createContext(AppPaths.resolve());
        context.start();

        // Legacy cryptography is enabled only when the connection settings allow it.
        SettingsService settings = context.require(SettingsService.class);
        // The setting is read once at startup, so changing it later does not reach this call until
        // the next launch.
        LegacySecurity.applyIfEnabled(settings.settings().getConnection().isAllowLegacyCryptography());
    }

    @Override
    public void start(Stage stage) {
        SettingsService settings = context.require(SettingsService.class);

        // The theme is set up before anything is drawn, including the splash.
        ThemeManager themes = new ThemeManager(settings, context.events());

        // Before any window exists, so there is nothing to tear down if the
        // answer is no.
        LicenseService licences = context.require(LicenseService.class);
        // The owner is null because no window exists yet.
        if (!LicenseGate.check(licences, null, themes)) {
            LOG.info("Not activated; closing");
            // JavaFX still calls stop after this, so stop must cope with a started context whose
            // UI was never built.
            Platform.exit();
            return;
        }

        SplashScreen splash = SplashScreen.show(themes);
        // The heavy work waits until the splash is visible, so the splash is painted before the
        // build begins.
        splash.whenVisible(() -> {
            try {
                buildUi(stage, settings, themes, splash);
            } finally {
                // This runs in finally, so the splash closes even when building the UI throws.
                splash.closeWhenSeen();
            }
        });
    }

    private void buildUi(Stage stage, SettingsService settings, ThemeManager themes, SplashScreen splash) {
        // The action registry is seeded from the user's keymap, so remapped
        // shortcuts apply from the first frame.
        ActionRegistry actions = new ActionRegistry(settings.settings().getKeymap());
        UiContext ui = new UiContext(context, stage, actions, themes);
        context.register(UiContext.class, ui);
        context.register(ActionRegistry.class, actions);
        context.register(ThemeManager.class, themes);

        CoreActions.register(ui);
        ConnectionActions connectionActions = ConnectionActions.register(ui);
        QueryActions queryActions = QueryActions.register(ui);
        // saveWorkspace looks this up at shutdown, so it exists only if buildUi got this far.
        context.register(QueryActions.class, queryActions);

        splash.say("Building the workbench…");
        MainWindow window = new MainWindow(ui);
        context.register(MainWindow.class, window);
        window.attachTo(stage);

        // These actions need the window, so they are wired once it exists.
        connectionActions.attach(window);
        queryActions.attach(window);

        // This is installed once the primary stage and themes exist, because the handler opens
        // dialogs on them. An exception thrown earlier than this does not reach it.
        installExceptionHandler(ui);

        splash.say("Starting plugins…");
        // Plugins start after the handler is installed, so their uncaught errors on the FX thread
        // get the dialog.
        ApplicationBootstrap.startPlugins(context);

        // Contributions arriving after the first build must be shown, not just
        // held.
        window.rebuildChrome();

        splash.say("Reopening the last session…");
        // This is the last step, so a session that fails to restore has nothing left to hold back.
        restoreWorkspace(queryActions, window);
    }

    @Override
    public void stop() {
        LOG.info("Shutting down");
        // Saving comes before close, so the services it needs are still open.
        saveWorkspace();
        // The context is still null when creating it in init threw.
        if (context != null) {
            context.close();
        }
    }


    /**
     * Reopens the query windows and editor tabs from the previous run.
     *
     * <p>A failure is logged and swallowed: a workspace that cannot be
     * restored must not be the reason the application does not open.
     */
    private void restoreWorkspace(QueryActions queryActions, MainWindow window) {
        SettingsService settings = context.require(SettingsService.class);
        if (!settings.settings().getGeneral().isRestoreLastSession()) {
            LOG.debug("Reopening the last session is switched off in preferences");
            return;
        }
        try {
            WorkspaceSession session = context.require(WorkspaceSessionStore.class).load();
            int restored = queryActions.restoreSession(session);
            // When no window is restored, no status message is shown.
            if (restored > 0) {
                LOG.info("Restored {} query window(s) from the previous session", restored);
                window.statusBar().setMessage("Restored " + restored + " query window(s)");
            }
        } catch (RuntimeException e) {
            LOG.error("Cannot restore the previous session", e);
        }
    }

    /**
     * Writes the open query windows and editor tabs to disk before anything is
     * torn down. Does nothing when the context was never created or never
     * started.
     */
    private void saveWorkspace() {
        if (context == null || !context.isStarted()) {
            return;
        }
        try {
            QueryActions queryActions = context.require(QueryActions.class);
            WorkspaceSession session = queryActions.captureSession();
            context.require(WorkspaceSessionStore.class).save(session);
        } catch (RuntimeException e) {
            LOG.error("Cannot save the open query windows", e);
        }
    }

    /**
     * Last resort for an exception nobody caught.
     *
     * <p>While the application is running the exception is logged and, on the
     * FX thread, shown in an error dialog. Once it has stopped, the exception
     * is only logged at DEBUG.
     */
    private void installExceptionHandler(UiContext ui) {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            if (!ui.application().isStarted()) {
                LOG.debug("Exception during shutdown on thread {}", thread.getName(), error);
                return;
            }
            LOG.error("Unhandled exception on thread {}", thread.getName(), error);
            // JavaFX UI may only be touched on the FX thread, so an error on any other thread is
            // only logged.
            if (Platform.isFxApplicationThread()) {
                Dialogs.error(ui.primaryStage(), ui.themes(), "Unexpected error", error);
            }
        });
    }
}
