/*
 * Registers the Query menu's actions and sends each one to the query window whose tab is selected,
 * or to the navigator selection, dialogs and background tasks. register builds the instance and
 * its actions. attach must follow once the main window exists, and from then on tab and tree
 * selection changes recompute whether Execute, Execute Current Statement and Stop are enabled.
 * Every new query window is made by newTab, which stores its SqlEditorTab as the tab's user data;
 * currentEditor, captureSession and restoreSession read the editor back from there. Workspaces are
 * snapshotted from the open tabs into a WorkspaceSession, kept through SavedWorkspaces, and
 * rebuilt by opening one tab per saved editor state.
 */
package io.drarivan.ui.editor;

import io.drarivan.core.DrarivanException;
import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.core.config.JsonStore;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.metadata.ObjectName;
import io.drarivan.database.metadata.ObjectType;
import io.drarivan.database.metadata.SourceQuery;
import io.drarivan.database.metadata.SourceText;
import io.drarivan.query.SqlFile;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.action.Action;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.Icons;
import io.drarivan.ui.control.SvgIcon;
import io.drarivan.ui.dialogs.Dialogs;
import io.drarivan.ui.dialogs.ObjectPropertiesDialog;
import io.drarivan.ui.dialogs.OpenWorkspaceDialog;
import io.drarivan.ui.dialogs.SaveWorkspaceDialog;
import io.drarivan.ui.grid.ResultGrid;
import io.drarivan.ui.navigator.DatabaseNode;
import io.drarivan.ui.navigator.NavigatorNode;
import io.drarivan.ui.navigator.SelectedObject;
import io.drarivan.ui.session.EditorState;
import io.drarivan.ui.session.SavedWorkspaces;
import io.drarivan.ui.session.WorkspaceSession;
import io.drarivan.ui.shell.MainWindow;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

/**
 * The menu entries of the Query menu, and the way the rest of the window finds
 * the query window in front.
 *
 * <p>When no query window is open, the statement entries are disabled rather
 * than hidden.
 */
public final class QueryActions {

    /** The rows shown when a table is opened from the tree. */
    private static final int PREVIEW_LIMIT = 200;

    /**
     * Shared context that supplies the primary stage, themes, action registry, task runner and
     * application services to every method here.
     */
    private final UiContext ui;
    /**
     * Stays null until attach is called; currentEditor and openForSelection check for that, and
     * the other handlers use it directly.
     */
    private MainWindow window;

    /**
     * Kept as fields because updateEnablement switches these three on and off; the other actions
     * are registered without a reference and are never disabled here.
     */
    private Action execute;
    private Action executeScript;
    private Action stop;

    /**
     * Private, so instances come only from register, which also registers the actions.
     */
    private QueryActions(UiContext ui) {
        this.ui = ui;
    }

    /**
     * Can run before any window exists, so the three statement actions are built disabled and stay
     * that way until attach recomputes them.
     */
    public static QueryActions register(UiContext ui) {
        QueryActions actions = new QueryActions(ui);
        actions.registerAll();
        return actions;
    }

    /**
     * Connects the actions to a built window. Until then the editor actions find
     * no query window and do nothing.
     */
    public void attach(MainWindow mainWindow) {
        // The window is stored before the listeners are added and updateEnablement runs, because
        // currentEditor reads it.
        this.window = mainWindow;
        // Recomputes the enabled state whenever another tab is selected, including when the last
        // tab closes and the selection becomes null.
        mainWindow.workspace().tabs().getSelectionModel().selectedItemProperty()
                .addListener((observable, previous, current) -> updateEnablement());
        // A change in the navigator selection also triggers a recompute, through the same method
        // as tab changes.
        mainWindow.navigator().tree().getSelectionModel().selectedItemProperty()
                .addListener((observable, previous, current) -> updateEnablement());
        // Listeners fire only on later changes, so the state that holds at attach time is computed
        // once here.
        updateEnablement();
    }

    private void registerAll() {
        // Starts disabled and acts on the selected editor through withEditor, so it does nothing
        // while no query window is in front; Shortcut+E is a second key for the same action.
        execute = Action.builder("execute.statement", "Execute")
                .description("Run the selected text, or everything in the editor (Shortcut+Enter or Shortcut+E)")
                .accelerator("Shortcut+Enter")
                .alternate("Shortcut+E")
                .icon(() -> Icons.of("M8 5v14l11-7z"))
                .disabled(true)
                .onAction(() -> withEditor(SqlEditorTab::executeCurrent))
                .build();

        // Built like execute: disabled at first and routed through withEditor to the statement
        // under the caret.
        executeScript = Action.builder("execute.script", "Execute Current Statement")
                .description("Run only the statement under the caret")
                .accelerator("Shortcut+Alt+Enter")
                .icon(() -> Icons.of("M3 11h5v2H3zm7-6v14l11-7z"))
                .disabled(true)
                .onAction(() -> withEditor(SqlEditorTab::executeStatementAtCaret))
                .build();

        // Also goes through withEditor, so it reaches the running statement of the selected tab
        // only.
        stop = Action.builder("execute.stop", "Stop")
                .description("Cancel the running statement")
                .accelerator("Shortcut+Escape")
                .icon(() -> Icons.of("M6 6h12v12H6z"))
                .disabled(true)
                .onAction(() -> withEditor(SqlEditorTab::stop))
                .build();

        // All actions go into the registry in one call, and the three statement actions built
        // above are passed last so they are registered with the rest.
        ui.actions().registerAll(
                Action.builder("object.showSource", "Show Source")
                        .description("Read the text of a procedure, function, trigger or view")
                        .onAction(this::showSource)
                        .build(),
                Action.builder("object.properties", "Properties…")
                        .description("Everything the catalogue knows about the selected object, with its DDL and the first rows")
                        .icon(() -> Icons.of("M11 7h2v2h-2zm0 4h2v6h-2zm1-9C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2zm0 18c-4.41 0-8-3.59-8-8s3.59-8 8-8 8 3.59 8 8-3.59 8-8 8z"))
                        .onAction(this::showProperties)
                        .build(),
                Action.builder("editor.find", "Find…")
                        .description("Find text in the query window, or in the rows on screen")
                        .accelerator("Shortcut+F")
                        .icon(() -> Icons.of("M15.5 14h-.79l-.28-.27C15.41 12.59 16 11.11 16 9.5 16 5.91 13.09 3 9.5 3S3 5.91 3 9.5 5.91 16 9.5 16c1.61 0 3.09-.59 4.23-1.57l.27.28v.79l5 4.99L20.49 19l-4.99-5zm-6 0C7.01 14 5 11.99 5 9.5S7.01 5 9.5 5 14 7.01 14 9.5 11.99 14 9.5 14z"))
                        .onAction(this::showFind)
                        .build(),
                Action.builder("editor.replace", "Replace…")
                        .description("Find and replace text in the query window")
                        .accelerator("Shortcut+R")
                        .onAction(() -> withEditor(SqlEditorTab::showReplace))
                        .build(),
                Action.builder("editor.complete", "Complete")
                        .description("Suggest tables and columns for what is being typed")
                        .accelerator("Ctrl+Space")
                        .onAction(() -> withEditor(SqlEditorTab::showCompletion))
                        .build(),
                Action.builder("editor.toggleList", "List ⇄ Lines")
                        .description("Turn the selected lines into 'a', 'b', 'c' — or back")
                        .accelerator(new KeyCodeCombination(KeyCode.COMMA,
                                KeyCombination.CONTROL_DOWN))
                        .onAction(() -> withEditor(SqlEditorTab::toggleValueList))
                        .build(),
                Action.builder("editor.layout", "Lay Out ⇄ Fold")
                        .description("One column, join and condition per line — or back onto one line")
                        .accelerator(new KeyCodeCombination(KeyCode.L,
                                KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN))
                        .onAction(() -> withEditor(SqlEditorTab::toggleLayout))
                        .icon(() -> SvgIcon.of("db-format-sql"))
                        .build(),
                Action.builder("editor.matchBracket", "Select to Matching Bracket")
                        .description("Select from the bracket beside the caret to its pair")
                        .accelerator(new KeyCodeCombination(KeyCode.B, KeyCombination.SHORTCUT_DOWN))
                        .onAction(() -> withEditor(SqlEditorTab::selectToMatchingBracket))
                        .build(),
                Action.builder("editor.editInserts", "Edit Inserts…")
                        .description("Show the selected INSERT statements as an editable grid")
                        .onAction(() -> withEditor(SqlEditorTab::editInserts))
                        .icon(() -> SvgIcon.of("db-modify-insert"))
                        .build(),
                Action.builder("workspace.save", "Save Workspace…")
                        .description("Keep the open query windows under a name")
                        .icon(() -> Icons.of("M17 3H5c-1.11 0-2 .9-2 2v14c0 1.1.89 2 2 2h14c1.1 0 2-.9 2-2V7l-4-4zm-5 16c-1.66 0-3-1.34-3-3s1.34-3 3-3 3 1.34 3 3-1.34 3-3 3zm3-10H5V5h10v4z"))
                        .onAction(this::saveWorkspace)
                        .build(),
                Action.builder("workspace.open", "Open Workspace…")
                        .description("Reopen a set of query windows saved under a name")
                        .icon(() -> Icons.of("M20 6h-8l-2-2H4c-1.1 0-1.99.9-1.99 2L2 18c0 1.1.9 2 2 2h16c1.1 0 2-.9 2-2V8c0-1.1-.9-2-2-2zm0 12H4V8h16v10z"))
                        .onAction(this::openWorkspace)
                        .build(),
                Action.builder("workspace.clear", "Clear Workspace")
                        .description("Close every query window")
                        .icon(() -> Icons.of("M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.41 17.59 19 19 17.59 13.41 12z"))
                        .onAction(this::clearWorkspace)
                        .build(),
                Action.builder("editor.new", "New Query")
                        .description("Open a query window on the selected connection")
                        .accelerator("Shortcut+Shift+N")
                        .icon(() -> Icons.of("M14 2H6c-1.1 0-1.99.9-1.99 2L4 20c0 1.1.89 2 1.99 2H18c1.1 0 2-.9 2-2V8l-6-6zm2 16H8v-2h8v2zm0-4H8v-2h8v2zm-3-5V3.5L18.5 9H13z"))
                        .onAction(this::openForSelection)
                        .build(),
                execute, executeScript, stop);
    }

    /**
     * A new SavedWorkspaces over the application's paths is built on each call rather than kept in
     * a field.
     */
    private SavedWorkspaces workspaces() {
        return new SavedWorkspaces(new JsonStore(), ui.application().paths());
    }

    /**
     * Keeps what is open right now under a name of the developer's choosing.
     *
     * <p>Saving over an existing name asks first.
     */
    private void saveWorkspace() {
        // Capturing first drops windows with no content, so several open but empty tabs still
        // count as nothing to save.
        WorkspaceSession session = captureSession();
        if (session.isEmpty()) {
            Dialogs.info(ui.primaryStage(), ui.themes(), "Nothing to save",
                    "There is no query window with anything in it.");
            return;
        }
        SavedWorkspaces store = workspaces();
        // The dialog gets the names that already exist and the number of windows about to be
        // saved.
        new SaveWorkspaceDialog(store.all(), session.editors().size())
                .showAndWait(ui)
                .ifPresent(name -> {
                    // An existing name needs confirmation; declining returns without saving, while
                    // a new name is saved straight away.
                    if (store.exists(name)
                            && !Dialogs.confirm(ui.primaryStage(), ui.themes(), "Replace workspace",
                                    "'" + name + "' already exists.\n\n"
                                    + "Replace what it holds with the " + session.editors().size()
                                    + " window(s) open now?")) {
                        return;
                    }
                    store.save(name, session);
                    Dialogs.info(ui.primaryStage(), ui.themes(), "Workspace saved",
                            "'" + name + "' now holds " + session.editors().size() + " query window(s).");
                });
    }

    /**
     * Reopens a saved set of query windows. The windows open beforehand are
     * closed only when the developer asks for it.
     */
    private void openWorkspace() {
        // Checked before the dialog is shown, so the dialog never opens with an empty list.
        SavedWorkspaces store = workspaces();
        if (store.all().isEmpty()) {
            Dialogs.info(ui.primaryStage(), ui.themes(), "No workspace",
                    "Nothing has been saved yet. Use Save Workspace to keep the windows you have open under a name.");
            return;
        }
        // Counts only windows with content, the same measure captureSession uses, not every open
        // tab.
        int openNow = captureSession().editors().size();
        new OpenWorkspaceDialog(store, openNow)
                .showAndWait(ui)
                .ifPresent(choice -> {
                    WorkspaceSession session = store.load(choice.workspace().file());
                    // An empty loaded workspace returns before closeAll, so it never wipes out the
                    // windows already open.
                    if (session.isEmpty()) {
                        Dialogs.info(ui.primaryStage(), ui.themes(), "Nothing in it",
                                "'" + choice.workspace().name() + "' holds no query window.");
                        return;
                    }
                    // The open windows are closed only when the developer chose to, and only after
                    // the workspace is known to hold something.
                    if (choice.closeOthers()) {
                        window.workspace().closeAll();
                    }
                    // restoreSession opens one tab per saved state and returns how many it opened,
                    // which the message reports.
                    int restored = restoreSession(session);
                    Dialogs.info(ui.primaryStage(), ui.themes(), "Workspace opened",
                            "'" + choice.workspace().name() + "' opened " + restored + " query window(s)."
                            + (choice.closeOthers() ? "" : "\n\nThe windows that were already open were left as they were."));
                });
    }

    /**
     * Closes every query window.
     *
     * <p>It asks first only when a window has text in it; empty windows close
     * without asking.
     */
    private void clearWorkspace() {
        // Counts every tab, empty ones included, and this number is the one the question shows.
        int open = window.workspace().tabs().getTabs().size();
        if (open == 0) {
            Dialogs.info(ui.primaryStage(), ui.themes(), "Nothing to close",
                    "There is no query window open.");
            return;
        }
        // Only windows with content are counted here. With 3 tabs open and text in 1, the question
        // reads "Close 3 query window(s)?" and "1 of them has text in it"; with no text anywhere,
        // all close without asking.
        int withContent = captureSession().editors().size();
        if (withContent > 0
                && !Dialogs.confirm(ui.primaryStage(), ui.themes(), "Clear workspace",
                        "Close " + open + " query window(s)?\n\n"
                        + withContent + " of them has text in it. "
                        + "Save the workspace first if you want it back.")) {
            return;
        }
        window.workspace().closeAll();
        // Recomputed here so the statement actions turn off once no tab is left.
        updateEnablement();
    }

    // ------------------------------------------------------------ editor tabs

    /**
     * Opens a query window for the selected connection, with a SELECT on a
     * selected table already written out.
     */
    private void openForSelection() {
        // Before attach there is no navigator to read, so the action does nothing.
        if (window == null) {
            return;
        }
        Optional<NavigatorNode> selected = window.navigator().selectedNode();
        // A table is tested before the general database node because a table is also a database
        // node, and only this branch writes a SELECT into the new window.
        if (selected.isPresent() && selected.get() instanceof DatabaseNode.Table table) {
            openQuery(table.profileId(), table.catalog(), selectFrom(table));
            return;
        }
        // Any other database node still names its connection and catalogue.
        if (selected.isPresent() && selected.get() instanceof DatabaseNode node) {
            openQuery(node.profileId(), catalogOf(node), "");
            return;
        }
        // A selected connection opens with no catalogue and no text.
        Optional<ConnectionProfile> profile = window.navigator().selectedConnection();
        if (profile.isPresent()) {
            openQuery(profile.get().getId(), "", "");
            return;
        }
        // Without a selection in the tree the connection is still given if there
        // is only one to give it.
        Collection<DatabaseSession> sessions = ui.application().require(ConnectionManager.class).openSessions();
        // With zero or several open sessions nothing is guessed, and the developer is asked to
        // select a connection.
        if (sessions.size() == 1) {
            openQuery(sessions.iterator().next().profileId(), "", "");
            return;
        }
        Dialogs.info(ui.primaryStage(), ui.themes(), "New query",
                "Select a connection in the navigator first.");
    }

    /** The catalogue a selected node lives in, whatever level it sits at. */
    private static String catalogOf(DatabaseNode node) {
        // Catalog uses its own name, the levels below it carry their catalogue, and any other node
        // type gives an empty string.
        return switch (node) {
            case DatabaseNode.Catalog catalog -> catalog.info().name();
            case DatabaseNode.Schema schema -> schema.catalog();
            case DatabaseNode.Group group -> group.catalog();
            case DatabaseNode.Table table -> table.catalog();
            default -> "";
        };
    }

    /**
     * Opens a query window for the given connection.
     *
     * <p>If the connection is not open, the developer is told so and no window
     * is opened.
     */
    public void openQuery(String profileId, String catalog, String initialSql) {
        // The connection must already be open; no window is opened for a profile that is only
        // configured.
        ConnectionManager connections = ui.application().require(ConnectionManager.class);
        Optional<DatabaseSession> session = connections.session(profileId);
        if (session.isEmpty()) {
            Dialogs.info(ui.primaryStage(), ui.themes(), "New query",
                    "Connect first: a query window needs an open connection.");
            return;
        }
        // The tab is titled with the profile's display name, taken from the open session.
        String name = session.get().profile().displayName();
        // newTab has already added and selected the tab, so focus goes to an editor that is on
        // screen.
        newTab(profileId, name, catalog, initialSql).focusEditor();
    }

    /**
     * Opens the stored text of the selected procedure, function, trigger or view
     * in a new query window.
     */
    private void showSource() {
        // Empty when nothing is selected or when SelectedObject.of does not recognise the node;
        // both cases become null and get the same message.
        SelectedObject object = window.navigator().selectedNode()
                .flatMap(SelectedObject::of).orElse(null);
        // Tables are refused here through hasSource, while showProperties accepts them.
        if (object == null || !object.hasSource()) {
            Dialogs.info(ui.primaryStage(), ui.themes(), "Show source",
                    "Select a procedure, function, trigger or view.");
            return;
        }
        fetchSource(object.profileId(), object.catalog(), object.schema(), object.name(), object.type());
    }

    /**
     * Everything the catalogue knows about the selected object, in a window.
     *
     * <p>Unlike {@link #showSource}, any selected object will do.
     */
    private void showProperties() {
        SelectedObject object = window.navigator().selectedNode()
                .flatMap(SelectedObject::of).orElse(null);
        if (object == null) {
            Dialogs.info(ui.primaryStage(), ui.themes(), "Properties",
                    "Select a table, a view, a procedure, a function or a trigger.");
            return;
        }
        open(object.profileId(), object.catalog(), object.schema(), object.name(), object.type());
    }

    /** Opens the properties window for an object the navigator holds. */
    private void open(String profileId, String catalog, String schema, String name, ObjectType type) {
        // The dialog is shown with showAndWait, so this returns only after it is closed.
        new ObjectPropertiesDialog(ui, profileId, catalog, schema, name, type).showAndWait(ui);
    }

    private void fetchSource(String profileId, String catalog, String schema, String name, ObjectType type) {
        // The connection can be closed after the node was selected, so the session is looked up
        // again and checked before use.
        DatabaseSession session = ui.application().require(ConnectionManager.class)
                .session(profileId).orElse(null);
        if (session == null) {
            Dialogs.info(ui.primaryStage(), ui.themes(), "Show source",
                    "Connect first: reading the source needs an open connection.");
            return;
        }
        // The query is chosen by database family and object type; an empty result means the family
        // has no way to ask for source, and that gets a warning rather than an error.
        SourceQuery.Query query = SourceQuery.forObject(session.family(), type, schema, name).orElse(null);
        if (query == null) {
            Dialogs.warning(ui.primaryStage(), ui.themes(), "Show source",
                    session.family().displayName() + " offers no way to ask for the source of an "
                    + "object through JDBC, so there is nothing to show.");
            return;
        }
        // Reading the text runs as a submitted task, and the session, catalogue and query it needs
        // are captured by the lambda.
        TaskHandle<String> handle = ui.tasks().submit("Read the source of " + name,
                () -> SourceText.read(session, catalog, query));
        // One callback handles the text and one handles the failure, both given to FxTasks.onFx.
        FxTasks.onFx(handle.future(),
                text -> {
                    // Blank text counts as nothing returned, so no empty window is opened.
                    if (text.isBlank()) {
                        Dialogs.info(ui.primaryStage(), ui.themes(), "Show source",
                                "The server returned no source for " + name + ".\n\n"
                                + "It may be encrypted, or the account may not be allowed to read it.");
                        return;
                    }
                    // openQuery checks the connection again, so a connection closed while the task
                    // ran gives a message instead of a window.
                    openQuery(profileId, catalog, text);
                },
                error -> Dialogs.error(ui.primaryStage(), ui.themes(),
                        "Cannot read the source of " + name,
                        FxTasks.unwrap(error).getMessage()));
    }

    /**
     * Shows the find bar of the focused result grid when there is one, and
     * otherwise that of the query window.
     */
    private void showFind() {
        // A focused result grid takes the find bar first; only without one does the editor show
        // its own.
        withEditor(editor -> editor.focusedGrid()
                .ifPresentOrElse(ResultGrid::showFind, editor::showFind));
    }

    /**
     * Places a statement in a new query window on the open connection.
     *
     * <p>The target is the selected connection when that one is open, and the
     * first open connection otherwise. Without any open connection no window is
     * opened.
     *
     * @return {@code true} if a window was opened
     */
    public boolean openScratch(String sql) {
        Collection<DatabaseSession> sessions =
                ui.application().require(ConnectionManager.class).openSessions();
        // With no open connection at all, nothing is opened and the caller gets false.
        if (sessions.isEmpty()) {
            Dialogs.info(ui.primaryStage(), ui.themes(), "Open in a query window",
                    "Connect to a database first: a query window needs an open connection.");
            return false;
        }
        // The selected connection is not necessarily an open one.
        String target = window.navigator().selectedConnection()
                .filter(profile -> ui.application().require(ConnectionManager.class)
                        .isConnected(profile.getId()))
                .map(ConnectionProfile::getId)
                .orElseGet(() -> sessions.iterator().next().profileId());
        // The display name is looked up again for the chosen target, and an empty title is used if
        // that session is gone.
        newTab(target,
                ui.application().require(ConnectionManager.class)
                        .session(target).map(session -> session.profile().displayName()).orElse(""),
                "", sql).focusEditor();
        return true;
    }

    // ----------------------------------------------------------- opening SQL

    /**
     * Loads pasted files into query windows, in order.
     *
     * <p>The first file goes into the window it was pasted into when that window
     * is blank; every further file gets a window of its own. Files that cannot be
     * read are reported together at the end.
     */
    private void openPastedFiles(SqlEditorTab source, List<Path> files) {
        // Decided once before the loop. Pasting A, B and C into a blank tab puts A there and B and
        // C in new tabs; if A cannot be read, reuse is still true and B goes into the pasted tab.
        boolean reuse = source.isBlank();
        List<String> failures = new ArrayList<>();

        for (Path file : files) {
            String text;
            // Each file is read on its own, and both checked and runtime failures are caught, so
            // one bad file does not stop the rest.
            try {
                text = SqlFile.read(file);
            } catch (IOException | RuntimeException e) {
                // Each failure is reported under the file's name, without its directory.
                failures.add(file.getFileName() + ": " + messageOf(e));
                continue;
            }
            if (reuse) {
                source.loadFile(file, text);
                reuse = false;
            } else {
                // Further windows take the connection, title and catalogue of the window the files
                // were pasted into.
                newTab(source.profileId(), source.connectionName(), source.catalog(), "")
                        .loadFile(file, text);
            }
        }

        // The title depends on how many files failed, and the messages are separated by blank
        // lines.
        if (!failures.isEmpty()) {
            Dialogs.warning(ui.primaryStage(), ui.themes(),
                    failures.size() == 1 ? "Cannot open the file" : "Some files were not opened",
                    String.join("\n\n", failures));
        }
    }

    /**
     * An DrarivanException carries a message meant for the user. Anything else falls back to
     * getMessage, and String.valueOf turns a null message into the text "null" instead of
     * throwing.
     */
    private static String messageOf(Throwable error) {
        return error instanceof DrarivanException drarivan
                ? drarivan.userMessage()
                : String.valueOf(error.getMessage());
    }

    private SqlEditorTab newTab(String profileId, String connectionName,
                                String catalog, String initialSql) {
        // Every query window is made here, so every tab gets the same wiring below.
        SqlEditorTab editor = new SqlEditorTab(ui, profileId, connectionName, catalog, initialSql);
        // Files pasted into this editor come back to openPastedFiles together with this editor as
        // the source.
        editor.setFileOpener(this::openPastedFiles);
        Tab tab = editor.tab();
        // The user data is how currentEditor and captureSession find the editor behind a tab; a
        // tab without it is skipped by both.
        tab.setUserData(editor);
        // The editor is disposed when its tab closes.
        tab.setOnClosed(event -> editor.dispose());

        // Adding the tab and then selecting it brings the new window to the front, and the
        // selection listener from attach runs too.
        window.workspace().tabs().getTabs().add(tab);
        window.workspace().tabs().getSelectionModel().select(tab);
        // Also called directly, so the state is right even when selecting the tab raises no change
        // event.
        updateEnablement();
        return editor;
    }

    // -------------------------------------------------- session persistence

    /**
     * Snapshots the open query windows.
     *
     * <p>Only windows with something in them are kept; the selected one is
     * remembered by its position among those.
     */
    public WorkspaceSession captureSession() {
        List<EditorState> editors = new ArrayList<>();
        // Stays -1 when no tab is selected or when the selected tab has no content.
        int selected = -1;
        TabPane tabs = window.workspace().tabs();

        for (Tab candidate : tabs.getTabs()) {
            // Tabs that do not hold an editor as user data are ignored.
            if (!(candidate.getUserData() instanceof SqlEditorTab editor)) {
                continue;
            }
            EditorState state = editor.state();
            // Windows without content are left out, so they are not saved and the position index
            // does not count them.
            if (!state.hasContent()) {
                continue;
            }
            // The index is taken before the add, so it is the position among kept editors. Tabs
            // [empty, A, B selected] give editors [A, B] with selected 1.
            if (candidate == tabs.getSelectionModel().getSelectedItem()) {
                selected = editors.size();
            }
            editors.add(state);
        }
        return new WorkspaceSession(editors, selected);
    }

    /**
     * Reopens the windows of a saved workspace.
     *
     * @return how many windows came back
     */
    public int restoreSession(WorkspaceSession session) {
        // An empty session opens nothing and reports 0.
        if (session.isEmpty()) {
            return 0;
        }
        TabPane tabs = window.workspace().tabs();
        Tab toSelect = null;
        // Each newTab selects the tab it opens, so without a saved selection the last restored
        // window ends up in front.
        for (int i = 0; i < session.editors().size(); i++) {
            EditorState state = session.editors().get(i);

            // The profile's current name wins over the one stored with the window.
            SqlEditorTab editor = newTab(state.profileId(),
                    displayNameOf(state), state.catalog(), state.sql());
            // The saved state is applied after the editor is built from its connection, catalogue
            // and text.
            editor.restore(state);
            // A saved selection of -1 matches no index, so no explicit selection is made.
            if (i == session.selected()) {
                toSelect = editor.tab();
            }
        }
        if (toSelect != null) {
            tabs.getSelectionModel().select(toSelect);
        }
        updateEnablement();
        // Every saved editor gets a tab, so the count is the session's size.
        return session.editors().size();
    }

    private String displayNameOf(EditorState state) {
        // The profile store is asked rather than the connection manager, so the name is found even
        // when the connection is not open.
        return ui.application().require(ConnectionProfileStore.class)
                .find(state.profileId())
                .map(ConnectionProfile::displayName)
                .orElse(state.connectionName());
    }

    /**
     * A statement that shows the first rows of a table, written in the limit
     * syntax of the table's database.
     */
    private String selectFrom(DatabaseNode.Table table) {
        ObjectName name = table.info().name();
        // The schema-qualified name is used so the SELECT does not depend on the session's default
        // schema.
        String qualified = name.schemaQualified();
        // The family comes from the open session; without one, GENERIC is used and the default
        // branch applies.
        DatabaseFamily family = ui.application().require(ConnectionManager.class)
                .session(table.profileId())
                .map(DatabaseSession::family)
                .orElse(DatabaseFamily.GENERIC);

        // For Oracle and a table named S.T this yields "SELECT * FROM S.T WHERE ROWNUM <= 200;",
        // for SQL Server "SELECT TOP 200 * FROM S.T;".
        return switch (family) {
            case ORACLE -> "SELECT * FROM " + qualified
                    + " WHERE ROWNUM <= " + PREVIEW_LIMIT + ";";

            case SQLSERVER -> "SELECT TOP " + PREVIEW_LIMIT + " * FROM " + qualified + ";";

            case DB2 -> "SELECT * FROM " + qualified
                    + " FETCH FIRST " + PREVIEW_LIMIT + " ROWS ONLY;";

            // These families share the LIMIT form at the end of the statement.
            case POSTGRESQL, MYSQL, MARIADB, SQLITE, H2, DUCKDB, HSQLDB, CLICKHOUSE ->
                    "SELECT * FROM " + qualified + " LIMIT " + PREVIEW_LIMIT + ";";

            // Families not listed get a SELECT with no row limit.
            default -> "SELECT * FROM " + qualified + ";";
        };
    }

    // --------------------------------------------------------------- enabling

    /** Runs an editor method against the tab the developer is looking at. */
    private void withEditor(Consumer<SqlEditorTab> action) {
        // With no selected editor the action is skipped without a message.
        currentEditor().ifPresent(action);
    }

    private Optional<SqlEditorTab> currentEditor() {
        // Before attach there are no tabs to look at.
        if (window == null) {
            return Optional.empty();
        }
        Tab selected = window.workspace().tabs().getSelectionModel().getSelectedItem();
        // Empty both when no tab is selected and when the selected tab holds no editor.
        if (selected != null && selected.getUserData() instanceof SqlEditorTab editor) {
            return Optional.of(editor);
        }
        return Optional.empty();
    }

    private void updateEnablement() {
        // Only the three statement actions depend on this; they are all enabled or all disabled
        // together.
        boolean hasEditor = currentEditor().isPresent();
        execute.setDisabled(!hasEditor);
        executeScript.setDisabled(!hasEditor);
        stop.setDisabled(!hasEditor);
    }
}
