package io.drarivan.ui.shell;

import io.drarivan.core.ApplicationInfo;
import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.core.config.AppPaths;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.export.pdf.UserGuide;
import io.drarivan.settings.Theme;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.action.Action;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.Icons;
import io.drarivan.ui.dialogs.AboutDialog;
import io.drarivan.ui.dialogs.CompareDatabasesDialog;
import io.drarivan.ui.dialogs.Dialogs;
import io.drarivan.ui.dialogs.DuplicateConfigurationDialog;
import io.drarivan.ui.dialogs.EnvironmentsDialog;
import io.drarivan.ui.dialogs.ExportDatabaseDialog;
import io.drarivan.ui.dialogs.FindTablesDialog;
import io.drarivan.ui.dialogs.PreferencesDialog;
import io.drarivan.ui.dialogs.RunScriptDialog;
import io.drarivan.ui.dialogs.SearchDatabaseDialog;
import io.drarivan.ui.dialogs.SqlTemplateDialog;
import io.drarivan.ui.dialogs.SyntaxColorsDialog;
import io.drarivan.ui.navigator.DatabaseNode;
import io.drarivan.utils.FileManagerLauncher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's own actions: exit, theme, preferences, about, the tools that open a dialog of
 * their own, the user guide and the folders of the Help menu.
 *
 * <p>They are registered before the main window exists; the actions that need the window find it
 * in the context when they run.
 */
public final class CoreActions {

    private static final Logger LOG = LoggerFactory.getLogger(CoreActions.class);

    /** Written into the home folder, beside the folders the Help menu opens. */
    private static final String USER_GUIDE_FILE = "Drarivan User Guide.pdf";

    /** Theme actions are registered on demand, one id per theme, e.g. "app.theme.dark". */
    private static final String THEME_ACTION_PREFIX = "app.theme.";

    private CoreActions() {
    }

    /** Registers every core action with the registry. */
    public static void register(UiContext ui) {
        ui.actions().registerAll(
                Action.builder("app.exit", "Exit")
                        .description("Close " + ApplicationInfo.NAME)
                        .accelerator("Shortcut+Q")
                        .onAction(() -> exit(ui))
                        .build(),
                Action.builder("app.toggleTheme", "Toggle Theme")
                        .description("Switch between the dark and the light theme")
                        .icon(() -> Icons.of("M12 3a9 9 0 0 0 0 18zm0 0a9 9 0 0 1 0 18v-2a7 7 0 0 0 0-14z"))
                        .onAction(() -> ui.themes().toggleTheme())
                        .build(),
                Action.builder("app.editorColors", "Editor Colours…")
                        .description("The colours of the SQL editor and of the values in the grid")
                        .onAction(() -> new SyntaxColorsDialog(ui).showAndWait(ui))
                        .build(),
                Action.builder("app.preferences", "Preferences…")
                        .description("Theme, fonts, editor, grid and connection settings")
                        .icon(() -> Icons.of("M4 6h10v2H4zm14 0h2v2h-2zm-4-2h2v6h-2zM4 16h2v2H4zm6 0h10v2H10zm-4-2h2v6H6z"))
                        .onAction(() -> new PreferencesDialog(ui).showAndWait(ui))
                        .build(),
                Action.builder("app.about", "About " + ApplicationInfo.NAME)
                        .description("Version, licence and where things are kept")
                        .icon(() -> Icons.of("M12 2a10 10 0 1 1 0 20a10 10 0 1 1 0-20zm0 2a8 8 0 1 0 0 16a8 8 0 1 0 0-16zm-1 6h2v7h-2zm0-4h2v2h-2z"))
                        .onAction(() -> new AboutDialog(ui).showAndWait(ui))
                        .build(),
                Action.builder("connection.environments", "Environments…")
                        .description("The environments a connection belongs to, with their colours and safeguards")
                        .onAction(() -> new EnvironmentsDialog(ui).showAndWait(ui))
                        .build(),
                Action.builder("tools.compareDatabases", "Compare Databases…")
                        .description("Compare a source with a target and write the script that aligns them")
                        .icon(() -> Icons.of("M3 4h7v16H3zm11 0h7v16h-7z"))
                        .onAction(() -> new CompareDatabasesDialog(ui).showAndWait(ui))
                        .build(),
                Action.builder("tools.duplicateConfiguration", "Duplicate a Configuration…")
                        .description("Copy a configuration spread over many tables under a new code")
                        .icon(() -> Icons.of("M8 2h12v14H8zM4 6h2v14h12v2H4z"))
                        .onAction(() -> withConnection(ui, "Duplicate a Configuration",
                                (profileId, catalog) -> new DuplicateConfigurationDialog(ui, profileId, catalog)
                                        .showAndWait(ui)))
                        .build(),
                Action.builder("tools.findTables", "Find Tables…")
                        .description("Find tables by their name or by the columns they have")
                        .icon(() -> Icons.of("M3 4h18v4H3zm0 6h8v4H3zm10 0h8v4h-8zM3 16h8v4H3zm10 0h8v4h-8z"))
                        .onAction(() -> withConnection(ui, "Find Tables",
                                (profileId, catalog) -> new FindTablesDialog(ui, profileId, catalog).showAndWait(ui)))
                        .build(),
                Action.builder("tools.searchDatabase", "Search Database…")
                        .description("Find a value in every table of a database")
                        .icon(() -> Icons.of("M12 2C7.6 2 4 3.3 4 5v14c0 1.7 3.6 3 8 3s8-1.3 8-3V5c0-1.7-3.6-3-8-3z"))
                        // Non-modal: the search runs while the rest of the window stays usable.
                        .onAction(() -> withConnection(ui, "Search Database",
                                (profileId, catalog) -> new SearchDatabaseDialog(ui, profileId, catalog).show(ui)))
                        .build(),
                Action.builder("tools.exportDatabase", "Export Database…")
                        .description("Write a schema to one script")
                        .icon(() -> Icons.of("M11 3h2v10l3-3 1.4 1.4L12 17l-5.4-5.6L8 10l3 3zM4 19h16v2H4z"))
                        .onAction(() -> withConnection(ui, "Export Database",
                                (profileId, catalog) -> new ExportDatabaseDialog(ui, profileId, catalog)
                                        .showAndWait(ui)))
                        .build(),
                Action.builder("tools.sqlTemplate", "Generate SQL from a Table…")
                        .description("Write a statement once and repeat it for every row pasted from a spreadsheet")
                        .icon(() -> Icons.of("M4 5h16v2H4zm0 4h16v2H4zm0 4h10v2H4zm0 4h10v2H4z"))
                        .onAction(() -> new SqlTemplateDialog(ui).showAndWait(ui))
                        .build(),
                Action.builder("tools.runScript", "Run a Script File…")
                        .description("Run a .sql file, or every .sql file of a folder, against a connection")
                        .icon(() -> Icons.of("M3 5h10v2H3zm0 4h10v2H3zm0 4h6v2H3zm11-1v8l7-4z"))
                        // The dialog picks the first connection itself when none is active.
                        .onAction(() -> new RunScriptDialog(ui, activeProfileId(ui).orElse(null)).showAndWait(ui))
                        .build(),
                legacyCryptography(ui),
                Action.builder("app.userGuide", "User Guide")
                        .description("Write the user guide as a PDF and open it")
                        .onAction(() -> openUserGuide(ui))
                        .build(),
                folderAction(ui, "app.openLogs", "Open Logs Folder", AppPaths::logs),
                folderAction(ui, "app.openExports", "Open Exports Folder", AppPaths::exports),
                folderAction(ui, "app.openUndo", "Open Undo Folder", AppPaths::undo),
                folderAction(ui, "app.openScripts", "Open Script Reports Folder", AppPaths::scripts),
                folderAction(ui, "app.openConfig", "Open Configuration Folder", AppPaths::config),
                folderAction(ui, "app.openDrivers", "Open Drivers Folder", AppPaths::drivers),
                folderAction(ui, "app.openHome", "Open Home Folder", AppPaths::home));
    }

    /**
     * The action that switches to {@code theme}. It is registered on the first call and found on
     * every later one, since the menu asks again on each rebuild and the registry refuses a
     * duplicate id.
     */
    public static Action themeAction(UiContext ui, Theme theme) {
        String id = THEME_ACTION_PREFIX + theme.name().toLowerCase(Locale.ROOT);
        return ui.actions().find(id).orElseGet(() -> ui.actions().register(
                Action.builder(id, theme.displayName())
                        .description("Use the " + theme.displayName().toLowerCase(Locale.ROOT) + " theme")
                        .onAction(() -> ui.themes().setTheme(theme))
                        .build()));
    }

    /**
     * Asks whether to exit, when the general settings say to ask.
     *
     * @return {@code true} when the application may close
     */
    public static boolean confirmExit(UiContext ui) {
        if (!ui.settings().getGeneral().isConfirmOnExit()) {
            return true;
        }
        return Dialogs.confirm(ui.primaryStage(), ui.themes(), "Exit",
                "Exit " + ApplicationInfo.NAME + "?\n\nThe open query windows are reopened at the next start.");
    }

    /** JavaFX calls the application's stop after this, which saves the open query windows. */
    private static void exit(UiContext ui) {
        if (confirmExit(ui)) {
            LOG.info("Exit requested");
            Platform.exit();
        }
    }

    /**
     * A check item: checked while the setting is on. The setting is read once at start-up, so the
     * change applies from the next start.
     */
    private static Action legacyCryptography(UiContext ui) {
        Action action = Action.builder("app.legacyCryptography", "Allow Legacy Cryptography")
                .description("Accept obsolete protocols and ciphers from old servers, from the next start")
                .onAction(self -> {
                    boolean allow = self.selectedProperty().get();
                    ui.settingsService().update(settings -> settings.getConnection().setAllowLegacyCryptography(allow));
                    LOG.info("Legacy cryptography {} from the next start", allow ? "allowed" : "refused");
                })
                .build();
        action.selectedProperty().set(ui.settings().getConnection().isAllowLegacyCryptography());
        return action;
    }

    /** Writes the guide off the FX thread, then opens it with the desktop's PDF reader. */
    private static void openUserGuide(UiContext ui) {
        Path file = ui.application().paths().home().resolve(USER_GUIDE_FILE);
        TaskHandle<Void> handle = ui.tasks().run("Write the user guide", () -> {
            try {
                UserGuide.writeTo(file, ApplicationInfo.version());
                LOG.info("User guide written to {}", file);
                FileManagerLauncher.openFile(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        FxTasks.onFx(handle.future(), ignored -> status(ui, "User guide written to " + file),
                error -> Dialogs.error(ui.primaryStage(), ui.themes(), "User guide", error));
    }

    /** Opens a folder of the home in the file manager, off the FX thread since the launcher waits. */
    private static Action folderAction(UiContext ui, String id, String text, Function<AppPaths, Path> folder) {
        return Action.builder(id, text)
                .onAction(() -> {
                    Path path = folder.apply(ui.application().paths());
                    TaskHandle<Void> handle = ui.tasks().run(text, () -> {
                        try {
                            FileManagerLauncher.open(path);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
                    FxTasks.onFx(handle.future(), ignored -> { },
                            error -> Dialogs.error(ui.primaryStage(), ui.themes(), "Cannot open " + path, error));
                })
                .build();
    }

    /** A dialog that works on one connection and one catalogue. */
    @FunctionalInterface
    private interface ConnectionDialog {
        void open(String profileId, String catalog);
    }

    /**
     * Opens a dialog on the navigator's active connection and the catalogue of the selected node,
     * or of the connection when the node has none. Without an active connection, tells the user to
     * connect first.
     */
    private static void withConnection(UiContext ui, String title, ConnectionDialog dialog) {
        Optional<String> profileId = activeProfileId(ui);
        if (profileId.isEmpty()) {
            Dialogs.info(ui.primaryStage(), ui.themes(), title,
                    "Connect first, and select the connection or one of its objects in the navigator.");
            return;
        }
        Optional<DatabaseSession> session =
                ui.application().require(ConnectionManager.class).session(profileId.get());
        // The session may have closed since the selection was made.
        if (session.isEmpty()) {
            return;
        }
        dialog.open(profileId.get(), selectedCatalog(ui).orElseGet(() -> ConnectionActions.catalogOf(session.get())));
    }

    private static Optional<String> activeProfileId(UiContext ui) {
        return ui.application().find(MainWindow.class).flatMap(window -> window.navigator().activeProfileId());
    }

    /** The catalogue the selected node lives in, when it names one. */
    private static Optional<String> selectedCatalog(UiContext ui) {
        return ui.application().find(MainWindow.class)
                .flatMap(window -> window.navigator().selectedNode())
                .map(node -> switch (node) {
                    case DatabaseNode.Catalog catalog -> catalog.info().name();
                    case DatabaseNode.Schema schema -> schema.catalog();
                    case DatabaseNode.Group group -> group.catalog();
                    case DatabaseNode.Table table -> table.catalog();
                    default -> null;
                })
                .filter(catalog -> !catalog.isBlank());
    }

    private static void status(UiContext ui, String message) {
        ui.application().find(MainWindow.class).ifPresent(window -> window.statusBar().setMessage(message));
    }
}
