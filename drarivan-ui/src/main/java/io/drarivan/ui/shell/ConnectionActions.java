/*
 * Builds the connection actions, registers them with the UI action registry, and runs each one
 * against the connection profile selected in the navigator. register creates the instance and all
 * its actions. attach must follow once a MainWindow exists, because selection, status messages and
 * navigator refresh all go through that window; while it is null, the selection is empty and they
 * are skipped. Connect, disconnect and test calls are submitted to the UI task service, and their
 * outcome is passed to FxTasks.onFx, which reports it to the status bar or a dialog. Enablement of
 * the selection-dependent actions is recomputed when the selection changes and when a connection
 * opens or closes.
 */
package io.drarivan.ui.shell;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.database.connection.ConnectionEvents;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.action.Action;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.Icons;
import io.drarivan.ui.control.SvgIcon;
import io.drarivan.ui.dialogs.ConnectionDialog;
import io.drarivan.ui.dialogs.Dialogs;
import io.drarivan.ui.dialogs.DriverManagerDialog;
import io.drarivan.ui.dialogs.ImportConnectionsDialog;
import io.drarivan.ui.dialogs.ServerPropertiesDialog;
import io.drarivan.ui.navigator.DatabaseObjectLoader;
import io.drarivan.ui.navigator.NavigatorPanel;
import io.drarivan.utils.HumanReadable;

import java.util.Optional;

/**
 * Connection lifecycle — create, edit, delete, connect, disconnect, test — plus refresh and
 * driver registration.
 */
public final class ConnectionActions {

    /**
     * Application services looked up through ui.application().require once, when the instance is
     * built, and used by every operation below.
     */
    private final UiContext ui;
    private final ConnectionProfileStore store;
    private final ConnectionManager connections;

    /**
     * Selection-dependent actions are kept as fields so updateEnablement can toggle them; they
     * stay null until registerAll runs, which register does right after construction.
     */
    private Action connect;
    private Action disconnect;
    private Action edit;
    private Action delete;
    private Action test;

    /**
     * Set by attach. While it is null, selectedProfile yields empty, status does nothing and
     * refreshNavigator only drops the metadata cache, so the selection-based actions have no
     * effect.
     */
    private MainWindow window;

    /**
     * Private so instances come only from register, which guarantees registerAll has filled the
     * action fields before attach or updateEnablement can read them.
     */
    private ConnectionActions(UiContext ui) {
        this.ui = ui;
        this.store = ui.application().require(ConnectionProfileStore.class);
        this.connections = ui.application().require(ConnectionManager.class);
    }

    /** Creates the actions and registers them with the registry. */
    public static ConnectionActions register(UiContext ui) {
        ConnectionActions actions = new ConnectionActions(ui);
        actions.registerAll();
        return actions;
    }

    /** Wires the actions to a main window once it exists. */
    public void attach(MainWindow mainWindow) {
        // The window is stored first because the listeners below and the closing updateEnablement
        // call read it through selectedProfile.
        this.window = mainWindow;
        mainWindow.navigator().installContextMenu();
        mainWindow.navigator().installTypeToSelect();
        // Gives the navigator tree the loader that fills in the children under connection nodes.
        mainWindow.navigator().setChildLoader(new DatabaseObjectLoader(ui));
        // Enablement is recomputed on every tree selection change and on every connection opened
        // or closed event, since connect and disconnect depend on whether the selected profile is
        // connected.
        mainWindow.navigator().tree().getSelectionModel().selectedItemProperty()
                .addListener((obs, old, current) -> updateEnablement());
        FxTasks.subscribeOnFx(
                ui.events(), ConnectionEvents.ConnectionOpened.class, event -> updateEnablement());
        FxTasks.subscribeOnFx(
                ui.events(), ConnectionEvents.ConnectionClosed.class, event -> updateEnablement());
        // Initial pass so the actions reflect the current selection instead of the disabled(true)
        // defaults set in registerAll.
        updateEnablement();
    }

    /**
     * The five selection-dependent actions start disabled and are switched only by
     * updateEnablement; the other actions built here get no disabled flag in this class.
     */
    private void registerAll() {
        connect =
                Action.builder("connection.connect", "Connect")
                        .description("Open the selected connection")
                        .icon(() -> Icons.of("M16 7V3h-2v4h-4V3H8v4c-1.1 0-2 .9-2 2v5.5L9.5 18v3h5v-3l3.5-3.5V9c0-1.1-.9-2-2-2z"))
                        .disabled(true)
                        .onAction(this::connectSelected)
                        .build();

        disconnect =
                Action.builder("connection.disconnect", "Disconnect")
                        .description("Close the selected connection")
                        .icon(() -> Icons.of("M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.41 17.59 19 19 17.59 13.41 12z"))
                        .disabled(true)
                        .onAction(this::disconnectSelected)
                        .build();

        edit =
                Action.builder("connection.edit", "Edit Connection…")
                        .description("Change the selected connection")
                        .disabled(true)
                        .onAction(this::editSelected)
                        .build();

        delete =
                Action.builder("connection.delete", "Delete Connection")
                        .description("Remove the selected connection")
                        .disabled(true)
                        .onAction(this::deleteSelected)
                        .build();

        test =
                Action.builder("connection.test", "Test Connection")
                        .description("Check that the selected connection works")
                        .disabled(true)
                        .onAction(this::testSelected)
                        .build();

        // Registers all ten actions in one call; the menu bar and tool bar look actions up by
        // these ids, so an action with a renamed id no longer appears where they expect it.
        ui.actions()
                .registerAll(
                        Action.builder("connection.new", "New Connection…")
                                .description("Create a new database connection")
                                .accelerator("Shortcut+N")
                                .icon(() -> SvgIcon.of("db-connection"))
                                .onAction(this::createConnection)
                                .build(),
                        connect,
                        disconnect,
                        edit,
                        delete,
                        test,
                        Action.builder("connection.refresh", "Refresh")
                                .description("Reload the navigator")
                                .accelerator("F5")
                                .icon(() -> Icons.of("M17.65 6.35C16.2 4.9 14.21 4 12 4c-4.42 0-7.99 3.58-8 8s3.58 8 8 8c3.73 0 6.84-2.55 7.73-6h-2.08c-.82 2.33-3.04 4-5.65 4-3.31 0-6-2.69-6-6s2.69-6 6-6c1.66 0 3.14.69 4.22 1.78L13 11h7V4l-2.35 2.35z"))
                                .onAction(this::refreshNavigator)
                                .build(),
                        Action.builder("connection.import", "Import Connections…")
                                .description("Read a connection list exported by another tool")
                                .onAction(() -> new ImportConnectionsDialog(ui).showAndWait(ui))
                                .build(),
                        Action.builder("connection.serverProperties", "Server Properties…")
                                .description(
                                        "What the server says about itself: version, edition, how it authenticates, and what its tables weigh")
                                .icon(() -> Icons.of("M12 3C7.58 3 4 4.79 4 7s3.58 4 8 4 8-1.79 8-4-3.58-4-8-4zM4 9v3c0 2.21 3.58 4 8 4s8-1.79 8-4V9c0 2.21-3.58 4-8 4s-8-1.79-8-4zm0 5v3c0 2.21 3.58 4 8 4s8-1.79 8-4v-3c0 2.21-3.58 4-8 4s-8-1.79-8-4z"))
                                .onAction(this::showServerProperties)
                                .build(),
                        Action.builder("connection.driverManager", "Driver Manager…")
                                .description("Register JDBC drivers and their jars")
                                .onAction(() -> new DriverManagerDialog(ui).showAndWait(ui))
                                .build());
    }

    // ── operations ────────────────────────────────────────────────────────

    private void createConnection() {
        // ConnectionDialog gets null here, unlike editSelected, which passes the existing profile.
        // Only a confirmed dialog yields a profile, and the status message uses the profile
        // returned by store.save rather than the dialog's.
        new ConnectionDialog(ui, null)
                .showAndWait(ui)
                .ifPresent(
                        profile -> {
                            ConnectionProfile saved = store.save(profile);
                            status("Connection '" + saved.displayName() + "' saved.");
                        });
    }

    private void editSelected() {
        // Nothing happens without a selected profile or when the dialog is cancelled.
        selectedProfile()
                .ifPresent(
                        profile ->
                                new ConnectionDialog(ui, profile)
                                        .showAndWait(ui)
                                        .ifPresent(
                                                edited -> {
                                                    store.save(edited);
                                                    status(
                                                            "Connection '"
                                                                    + edited.displayName()
                                                                    + "' updated.");
                                                    // When the edited profile has an open connection,
                                                    // this second status call replaces the plain
                                                    // 'updated' message with one asking the user to
                                                    // reconnect.
                                                    if (connections.isConnected(edited.getId())) {
                                                        status(
                                                                "Connection '"
                                                                        + edited.displayName()
                                                                        + "' updated. Reconnect for the changes to take effect.");
                                                    }
                                                }));
    }

    private void deleteSelected() {
        selectedProfile()
                .ifPresent(
                        profile -> {
                            // Declining the confirmation returns before anything is changed.
                            boolean confirmed =
                                    Dialogs.confirm(
                                            ui.primaryStage(),
                                            ui.themes(),
                                            "Delete connection",
                                            "Delete '"
                                                    + profile.displayName()
                                                    + "'?\nThe database itself is not affected.");
                            if (!confirmed) {
                                return;
                            }
                            // Disconnects before deleting, so a session is not left open for a
                            // profile that has been removed from the store.
                            connections.disconnect(profile.getId());
                            store.delete(profile.getId());
                            status("Connection '" + profile.displayName() + "' deleted.");
                        });
    }

    private void connectSelected() {
        selectedProfile()
                .ifPresent(
                        profile -> {
                            // An already connected profile is only reported; no second session is
                            // requested.
                            if (connections.isConnected(profile.getId())) {
                                status("Already connected to '" + profile.displayName() + "'.");
                                return;
                            }
                            status("Connecting to '" + profile.displayName() + "'…");
                            // connections.connect runs as a named background task whose handle's
                            // future carries the new session.
                            TaskHandle<DatabaseSession> handle =
                                    ui.tasks()
                                            .submit(
                                                    "Connect " + profile.displayName(),
                                                    () -> connections.connect(profile));
                            // On success onConnected receives the session; on failure the
                            // 'Connecting…' status is cleared and the error is shown in a dialog.
                            FxTasks.onFx(
                                    handle.future(),
                                    this::onConnected,
                                    error -> {
                                        status("");
                                        Dialogs.error(
                                                ui.primaryStage(),
                                                ui.themes(),
                                                "Cannot connect to '" + profile.displayName() + "'",
                                                error);
                                    });
                        });
    }

    private void onConnected(DatabaseSession session) {
        // Records the connection in the store, reports the server and environment, then refreshes
        // the navigator. Example: a read-only session whose environment name is PROD shows
        // 'Connected to <server> (PROD, read-only)'; without read-only, the suffix is left out.
        store.markConnected(session.profileId());
        String readOnly = session.isReadOnly() ? ", read-only" : "";
        status(
                "Connected to "
                        + session.info().displayName()
                        + " ("
                        + session.environment().name()
                        + readOnly
                        + ")");
        refreshNavigator();
    }

    private void disconnectSelected() {
        // Unlike connect, this does not check whether the profile is connected before running the
        // disconnect as a background task; run gives a handle with no result value.
        selectedProfile()
                .ifPresent(
                        profile -> {
                            TaskHandle<Void> handle =
                                    ui.tasks()
                                            .run(
                                                    "Disconnect " + profile.displayName(),
                                                    () -> connections.disconnect(profile.getId()));
                            // After success the navigator is refreshed so it reflects the closed
                            // connection; a failure only shows an error dialog and leaves the
                            // status text unchanged.
                            FxTasks.onFx(
                                    handle.future(),
                                    ignored -> {
                                        status("Disconnected from '" + profile.displayName() + "'.");
                                        refreshNavigator();
                                    },
                                    error ->
                                            Dialogs.error(
                                                    ui.primaryStage(),
                                                    ui.themes(),
                                                    "Cannot disconnect",
                                                    error));
                        });
    }

    private void testSelected() {
        // There are three outcomes. A successful result shows a summary of server name, driver and
        // elapsed time. An unsuccessful result clears the status and shows result.message(). An
        // exception from the task itself shows that error.
        selectedProfile()
                .ifPresent(
                        profile -> {
                            status("Testing '" + profile.displayName() + "'…");
                            TaskHandle<ConnectionManager.ConnectionTestResult> handle =
                                    ui.tasks()
                                            .submit(
                                                    "Test " + profile.displayName(),
                                                    () -> connections.test(profile));
                            FxTasks.onFx(
                                    handle.future(),
                                    result -> {
                                        if (result.successful()) {
                                            // HumanReadable.duration formats result.elapsed() for
                                            // the summary dialog.
                                            String message =
                                                    "Connected to "
                                                            + result.info().displayName()
                                                            + "\nDriver: "
                                                            + result.info().driverDisplayName()
                                                            + "\nElapsed: "
                                                            + HumanReadable.duration(
                                                                    result.elapsed());
                                            status("Test succeeded for '" + profile.displayName() + "'.");
                                            Dialogs.info(
                                                    ui.primaryStage(),
                                                    ui.themes(),
                                                    "Test connection",
                                                    message);
                                        } else {
                                            status("");
                                            Dialogs.error(
                                                    ui.primaryStage(),
                                                    ui.themes(),
                                                    "Test connection",
                                                    result.message());
                                        }
                                    },
                                    error ->
                                            Dialogs.error(
                                                    ui.primaryStage(),
                                                    ui.themes(),
                                                    "Test connection",
                                                    error));
                        });
    }

    /**
     * Opens the server-properties view for the connection in focus. The server is identified by its
     * profile, not by whatever object is selected underneath it.
     *
     * <p>Without an active connection, tells the user to connect first.
     */
    private void showServerProperties() {
        if (window == null) {
            return;
        }
        // An empty activeProfileId leads to the 'Connect first' dialog in the second branch.
        window.navigator()
                .activeProfileId()
                .ifPresentOrElse(
                        profileId -> {
                            // A profile that is active in the navigator but has no open session in
                            // the manager ends the call silently, without the info dialog.
                            DatabaseSession session = connections.session(profileId).orElse(null);
                            if (session == null) {
                                return;
                            }
                            // The dialog gets the profile id, the display name of the session's
                            // own profile and the catalog from catalogOf.
                            new ServerPropertiesDialog(
                                            ui, profileId, session.profile().displayName(), catalogOf(session))
                                    .showAndWait(ui);
                        },
                        () ->
                                Dialogs.info(
                                        ui.primaryStage(),
                                        ui.themes(),
                                        "Server Properties",
                                        "Connect first: describing a server needs an open connection."));
    }

    /**
     * Returns the session's catalog name, or an empty string when it is null or when reading it
     * throws a RuntimeException; it is static and package-private, so it needs no instance.
     */
    static String catalogOf(DatabaseSession session) {
        try {
            String catalog = session.info().catalog();
            return catalog == null ? "" : catalog;
        } catch (RuntimeException e) {
            // If the catalog cannot be read, the view opens without it.
            return "";
        }
    }

    private void refreshNavigator() {
        // The navigator is rebuilt from the metadata cache, so the open connections' cache is
        // dropped first: objects created on the server since then show up.
        MetadataService metadata = ui.application().require(MetadataService.class);
        // Every open session is invalidated, not only the selected one.
        connections.openSessions().forEach(session -> metadata.invalidate(session.profileId()));
        // Without a window, only the cache is dropped.
        if (window != null) {
            window.navigator().refresh();
        }
    }

    private Optional<ConnectionProfile> selectedProfile() {
        // Empty until attach; after that, whatever connection the navigator reports as selected.
        return window == null ? Optional.empty() : navigator().selectedConnection();
    }

    private NavigatorPanel navigator() {
        return window.navigator();
    }

    private void updateEnablement() {
        // Example: with a connected profile selected, connect is disabled while disconnect, edit,
        // delete and test are enabled. With nothing selected, connected falls back to false, so
        // all five are disabled.
        Optional<ConnectionProfile> selected = selectedProfile();
        boolean hasSelection = selected.isPresent();
        boolean connected = selected.map(profile -> connections.isConnected(profile.getId())).orElse(false);
        connect.setDisabled(!hasSelection || connected);
        disconnect.setDisabled(!connected);
        edit.setDisabled(!hasSelection);
        delete.setDisabled(!hasSelection);
        test.setDisabled(!hasSelection);
    }

    private void status(String message) {
        if (window != null) {
            // Clears any error shown in the status bar before setting the message; callers pass an
            // empty string to remove the 'Connecting…' or 'Testing…' text after a failure.
            window.statusBar().clearError();
            window.statusBar().setMessage(message);
        }
    }
}
