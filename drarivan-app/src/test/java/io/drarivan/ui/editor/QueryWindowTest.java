/*
 * Runs query windows against one H2 database, opened once for the class in the scratch home. It
 * holds 250 ITEMS rows, a two-row GROUPED table and a SLEEP function that calls Thread.sleep, and
 * the grid page size is set to 100. Before each test every query tab is closed. Each test then
 * opens a tab with queryActions.openQuery, fires registered actions by id, and inspects the
 * selected tab's grid, editor or dialogs. Writes made through the grid are checked by reading
 * ITEMS over a separate JDBC connection in name. Changes some tests save to the shared profile are
 * not undone, except the environment.
 */
package io.drarivan.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.database.exec.ExecutionOptions;
import io.drarivan.ui.UiTestSupport;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.dialogs.RunScriptDialog;
import io.drarivan.ui.grid.ResultGrid;
import io.drarivan.ui.session.WorkspaceSessionStore;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.BorderPane;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.fxmisc.richtext.CodeArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A query window on H2: running, paging, the grid's row editing, and workspaces. */
class QueryWindowTest extends UiTestSupport {

    /**
     * The shared H2 profile: set in openItems and used by open, run and name whenever no other
     * connection is given.
     */
    private static ConnectionProfile profile;

    @BeforeAll
    static void openItems() throws Exception {
        // ITEMS gets IDs 1 to 250 named "item 1" to "item 250". GROUPED has one row per group, a
        // and b, for the default WHERE test.
        profile = openH2("query",
                "DROP TABLE IF EXISTS ITEMS",
                "CREATE TABLE ITEMS(ID INT PRIMARY KEY, NAME VARCHAR(40))",
                "INSERT INTO ITEMS SELECT X, 'item ' || X FROM SYSTEM_RANGE(1, 250)",
                "CREATE TABLE IF NOT EXISTS GROUPED(ID INT, GRP VARCHAR(1))",
                "INSERT INTO GROUPED VALUES (1, 'a'), (2, 'b')",
                "CREATE ALIAS IF NOT EXISTS SLEEP FOR 'java.lang.Thread.sleep(long)'");
        fx(() -> {
            // With 100 rows a page, the 250 ITEMS rows arrive as 100, then 200, then 250.
            ui.settingsService().update(settings -> settings.getGrid().setPageSize(100));
            return null;
        });
    }

    @BeforeEach
    void closeQueryWindows() throws Exception {
        // Closing every tab first leaves currentTab as the tab the test opens itself.
        fx(() -> {
            window.workspace().closeAll();
            return null;
        });
    }

    @Test
    void aStatementShowsItsRowsAndTheNextPageIsFetched() throws Exception {
        ResultGrid grid = run("SELECT * FROM ITEMS ORDER BY ID");
        // Only the first page of 100 is loaded, and hasMoreRows is true because 150 rows remain.
        assertEquals(100, (int) fx(grid::loadedRowCount));
        assertTrue(fx(grid::hasMoreRows));
        fx(() -> {
            first(grid, Button.class, button -> "Fetch next page".equals(button.getText())).fire();
            return null;
        });
        // The next page is fetched off the handler, so the count is polled until it reaches 100
        // plus 100.
        await("the second page", () -> grid.loadedRowCount() == 200);
    }

    @Test
    void theGridCopiesEditsInsertsAndDeletesRows() throws Exception {
        ResultGrid grid = run("SELECT ID, NAME FROM ITEMS WHERE ID <= 5 ORDER BY ID");
        TableView<?> table = fx(() -> first(grid, TableView.class, view -> true));

        // Rows 0 and 1 hold IDs 1 and 2, which gives the header line and two data lines asserted
        // below.
        select(table, 0, 1);
        fx(() -> {
            first(grid, Button.class, button -> "Copy with headers".equals(button.getText())).fire();
            return null;
        });
        assertEquals("ID\tNAME\n1\titem 1\n2\titem 2\n", fx(() -> Clipboard.getSystemClipboard().getString()));

        select(table, 0);
        // Row 0 is ID 1, so the edit must show in the database as name(1).
        rowMenu(table, "Edit Data");
        Stage edit = awaitWindow("Edit Row");
        type(edit, "NAME", "renamed");
        press(edit, ButtonType.OK);
        // name reads the database itself, not the grid, so this waits until the update has been
        // written.
        await("the update", () -> "renamed".equals(name(1)));

        rowMenu(table, "New Row");
        Stage insert = awaitWindow("New Row");
        type(insert, "ID", "900");
        type(insert, "NAME", "new");
        press(insert, ButtonType.OK);
        await("the insert", () -> "new".equals(name(900)));

        // Rows 2 and 3 hold IDs 3 and 4, both of which must be gone from the database afterwards.
        select(table, 2, 3);
        rowMenu(table, "Delete Rows");
        press(awaitWindow("Delete rows"), ButtonType.YES);
        await("the delete", () -> table.getItems().size() == 3 && name(3) == null && name(4) == null);
    }

    @Test
    void aMariaDbRowShowsItsBlobsSizeAndOpensForEditing() throws Exception {
        // The table is created in a fresh database of its own, opened through openMariaDb.
        ConnectionProfile maria = openMariaDb("CREATE TABLE files(id INT PRIMARY KEY, data BLOB)",
                "INSERT INTO files VALUES (1, x'CAFE')");
        ResultGrid grid = run(maria, "SELECT id, data FROM files");
        TableView<?> table = fx(() -> first(grid, TableView.class, view -> true));
        select(table, 0);
        fx(() -> {
            first(grid, Button.class, button -> "Copy".equals(button.getText())).fire();
            return null;
        });
        // The blob is copied as a size placeholder, not as its bytes.
        assertEquals("1\t[BLOB 2 B]\n", fx(() -> Clipboard.getSystemClipboard().getString()));
        // The key is found in the connection's database, so the row opens for editing.
        rowMenu(table, "Edit Data");
        Stage edit = awaitWindow("Edit Row");
        // The edit dialog shows the blob with the same placeholder, as a label rather than an
        // input.
        assertTrue(fx(() -> edit.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(label -> "[BLOB 2 B]".equals(((Label) label).getText()))));
    }

    @Test
    void aWorkspaceIsSavedOpenedAndRestoredAtStart() throws Exception {
        fx(() -> {
            // This tab's SQL is what the workspace saved below must bring back.
            queryActions.openQuery(profile.getId(), "", "SELECT 1 AS ONE");
            return null;
        });
        later(() -> ui.actions().require("workspace.save").fire());
        Stage save = awaitWindow("Save Workspace");
        type(save, "Name", "morning");
        press(save, ButtonType.OK);
        // Saving shows a confirmation that must be closed before the next dialog can be found.
        press(awaitWindow("Workspace saved"), ButtonType.OK);

        fx(() -> {
            // The text is changed without saving, so reopening the workspace must replace it.
            first(currentTab().getContent(), CodeArea.class, area -> true).replaceText("SELECT 2");
            return null;
        });
        later(() -> ui.actions().require("workspace.open").fire());
        // OK accepts the workspace the dialog has chosen. No other test here saves one, so that is
        // "morning".
        press(awaitWindow("Open Workspace"), ButtonType.OK);
        press(awaitWindow("Workspace opened"), ButtonType.OK);
        // A list of one means the edited tab was replaced rather than kept beside the reopened
        // one.
        assertEquals(List.of("SELECT 1 AS ONE"), openSql());

        // What stop() saves and buildUi reopens.
        WorkspaceSessionStore sessions = context.require(WorkspaceSessionStore.class);
        // The session is captured on the FX thread but written from the test thread, as the
        // returned value is handed out of fx.
        sessions.save(fx(queryActions::captureSession));
        fx(() -> {
            window.workspace().closeAll();
            // restoreSession's result only serves as fx's return value. The tabs it reopens are
            // what openSql reads.
            return queryActions.restoreSession(sessions.load());
        });
        assertEquals(List.of("SELECT 1 AS ONE"), openSql());
    }

    @Test
    void theProfilesOwnFetchSizeAndTimeoutApply() throws Exception {
        ConnectionProfileStore store = context.require(ConnectionProfileStore.class);
        // The stored profile is changed and saved before the tab opens, so the tab must take 77
        // and 9 from the profile and not from elsewhere.
        ConnectionProfile own = store.find(profile.getId()).orElseThrow();
        own.setFetchSize(77);
        own.setQueryTimeoutSeconds(9);
        store.save(own);
        fx(() -> {
            queryActions.openQuery(profile.getId(), "", "SELECT 1");
            return null;
        });
        // executionOptions is reached by reflection, and it is called on the tab's SqlEditorTab,
        // which the Tab keeps as its user data.
        Method options = SqlEditorTab.class.getDeclaredMethod("executionOptions");
        options.setAccessible(true);
        ExecutionOptions used = (ExecutionOptions) fx(() -> options.invoke(currentTab().getUserData()));
        assertEquals(List.of(77, 9), List.of(used.fetchSize(), used.timeoutSeconds()));
    }

    @Test
    void aLongCommentOrStringIsHighlightedAsOne() {
        // The comment holds 5,000 lines and the string 10,000 characters. A span count of 1 shows
        // each was highlighted as one token, not split up.
        for (String sql : List.of("/*" + "x\n".repeat(5_000) + "*/", "'" + "y".repeat(10_000) + "'")) {
            assertEquals(1, SqlHighlighter.highlight(sql).getSpanCount());
        }
    }

    @Test
    void findOpenedOnASelectionMovesToTheNextMatch() throws Exception {
        open("x x x");
        CodeArea area = fx(() -> first(currentTab().getContent(), CodeArea.class, found -> true));
        fx(() -> {
            // Selecting the first x (0 to 1) makes find start from that selection, so the next
            // match is the second x at 2 to 3.
            area.selectRange(0, 1);
            ui.actions().require("editor.find").fire();
            return null;
        });
        assertEquals(new IndexRange(2, 3), fx(area::getSelection));
    }

    @Test
    void stopLeavesTheStoppedMessageInTheEditorAndInRunAScriptFile() throws Exception {
        open("SELECT SLEEP(25000)");
        fx(() -> {
            // Run and stop are fired in one FX task, so the stop arrives while the 25-second sleep
            // is still running.
            ui.actions().require("execute.statement").fire();
            ui.actions().require("execute.stop").fire();
            return null;
        });
        // The tab's content is a BorderPane whose bottom is the status label.
        assertTrue(fx(() -> ((Label) ((BorderPane) currentTab().getContent()).getBottom()).getText()).startsWith("Cancelled"));

        Path script = Files.writeString(home.resolve("sleep.sql"), "SELECT SLEEP(25000);\n");
        later(() -> new RunScriptDialog(ui, profile.getId()).showAndWait(ui));
        Stage dialog = awaitWindow("Run a Script File");
        // The path is typed into the File field, so no file chooser is involved.
        type(dialog, "File", script.toString());
        fx(() -> {
            first(dialog.getScene().getRoot(), Button.class, button -> "Run".equals(button.getText())).fire();
            // As above, Stop follows Run within one FX task, before the script's sleep can end.
            first(dialog.getScene().getRoot(), Button.class, button -> "Stop".equals(button.getText())).fire();
            return null;
        });
        assertTrue(fx(() -> first(dialog.getScene().getRoot(), MessageArea.class, area -> true).getText()).startsWith("Stopped"));
    }

    @Test
    void theDefaultWhereAppliesFromTheFirstRunAndTheFirstCompletionShowsTheList() throws Exception {
        ConnectionProfileStore store = context.require(ConnectionProfileStore.class);
        ConnectionProfile own = store.find(profile.getId()).orElseThrow();
        own.setDefaultWhere("GRP = 'a'");
        store.save(own);
        // The profile's default WHERE "GRP = 'a'" must already apply to the first run, leaving 1
        // of GROUPED's 2 rows.
        assertEquals(1, (int) fx(run("SELECT * FROM GROUPED")::loadedRowCount));

        open("SELECT * FROM GRO");
        fx(() -> {
            ui.actions().require("editor.complete").fire();
            return null;
        });
        // The completion list is looked for as a showing Popup whose first content node holds a
        // non-empty ListView.
        await("the completion list", () -> Window.getWindows().stream().anyMatch(open -> open instanceof Popup popup
                && popup.isShowing() && first(popup.getContent().get(0), ListView.class, list -> !list.getItems().isEmpty()) != null));
    }

    @Test
    void aStagingConnectionAsksBeforeAChangeAndNoRunsNothing() throws Exception {
        ConnectionProfileStore store = context.require(ConnectionProfileStore.class);
        ConnectionProfile own = store.find(profile.getId()).orElseThrow();
        own.setEnvironmentId("staging");
        store.save(own);
        open("UPDATE ITEMS SET NAME = 'staged' WHERE ID = 2");
        // Fired with later because a staging connection asks before a change, and that dialog
        // blocks.
        later(() -> ui.actions().require("execute.statement").fire());
        press(awaitWindow("Run on Staging"), ButtonType.NO);
        // The environment is set back to dev before the check, so later tests run without the
        // prompt even if the check fails.
        own.setEnvironmentId("dev");
        store.save(own);
        // "item 2" is the name from the setup, so answering No left the UPDATE unrun.
        assertEquals("item 2", name(2));
    }

    @Test
    void runOnAnotherConnectionLinesRowsUpOnTheKeyFromAFreshTab() throws Exception {
        // gadgets-a holds keys 1, 2 and 3 and gadgets-b holds 1 and 3. MERGE keeps reruns from
        // adding duplicate keys.
        ConnectionProfile own = openH2("gadgets-a", "CREATE TABLE IF NOT EXISTS gadgets(gadget_id INT PRIMARY KEY, v INT)",
                "MERGE INTO gadgets VALUES (1, 1), (2, 2), (3, 3)");
        openH2("gadgets-b", "CREATE TABLE IF NOT EXISTS gadgets(gadget_id INT PRIMARY KEY, v INT)",
                "MERGE INTO gadgets VALUES (1, 1), (3, 3)");
        open(own, "SELECT gadget_id, v FROM gadgets ORDER BY gadget_id");
        alsoRunOn("gadgets-b");
        ResultGrid grid = runCurrent();
        // Lined up on the key, the row only gadgets-a has is a row of its own, beside one key column.
        assertEquals(3, (int) fx(grid::loadedRowCount));
        // The headings are the columns' Label graphics: one key column and the V column once per
        // connection, numbered 1 and 2.
        assertEquals(List.of("=", "GADGET_ID", "V (1)", "V (2)"), fx(() -> first(grid, TableView.class, view -> true)
                .getColumns().stream().map(column -> ((TableColumn<?, ?>) column).getGraphic())
                .filter(Label.class::isInstance).map(heading -> ((Label) heading).getText()).toList()));
    }

    @Test
    void runOnAConnectionThatCannotOpenStillRunsOnTheTabsOwn() throws Exception {
        ConnectionProfile nowhere = new ConnectionProfile();
        nowhere.setName("nowhere");
        nowhere.setDriverId("h2");
        // H2's IFEXISTS=TRUE refuses to create the missing file "none", so connecting to this
        // profile fails.
        nowhere.setUrl("jdbc:h2:" + home.resolve("db").resolve("none").toAbsolutePath() + ";IFEXISTS=TRUE");
        nowhere.setUsername("sa");
        context.require(ConnectionProfileStore.class).save(nowhere);
        open("SELECT 1 AS one");
        alsoRunOn("nowhere");
        // The tab's own connection still returns its one row, even though the extra connection
        // cannot open.
        assertEquals(1, (int) fx(runCurrent()::loadedRowCount));
    }

    // ------------------------------------------------------------------ helpers

    private static void open(String sql) throws Exception {
        open(profile, sql);
    }

    private static void open(ConnectionProfile on, String sql) throws Exception {
        fx(() -> {
            queryActions.openQuery(on.getId(), "", sql);
            // The new tab's content joins the scene on the next layout.
            window.root().applyCss();
            window.root().layout();
            return null;
        });
    }

    /** Opens a query window with {@code sql}, runs it without a row limit and returns its grid. */
    private ResultGrid run(String sql) throws Exception {
        return run(profile, sql);
    }

    private ResultGrid run(ConnectionProfile on, String sql) throws Exception {
        open(on, sql);
        return runCurrent();
    }

    /** Ticks the connection named {@code name} in the open query window's Run On dialog. */
    private static void alsoRunOn(String name) throws Exception {
        // The label ends in an ellipsis character. The button is fired with later because the Run
        // On dialog blocks.
        Button runOnButton = fx(() -> first(currentTab().getContent(), Button.class, button -> "Run on\u2026".equals(button.getText())));
        later(runOnButton::fire);
        Stage runOn = awaitWindow("Run On");
        fx(() -> {
            // The connections are listed as check boxes labelled with their profile names.
            first(runOn.getScene().getRoot(), CheckBox.class, box -> name.equals(box.getText())).setSelected(true);
            return null;
        });
        press(runOn, ButtonType.OK);
    }

    /** Runs the open query window without a row limit and returns its grid. */
    private static ResultGrid runCurrent() throws Exception {
        fx(() -> {
            ComboBox<?> limit = first(currentTab().getContent(), ComboBox.class,
                    box -> box.getItems().stream().anyMatch(item -> "No limit".equals(String.valueOf(item))));
            // The box is recognised by its "No limit" entry, and selectLast relies on that entry
            // being the last.
            limit.getSelectionModel().selectLast();
            ui.actions().require("execute.statement").fire();
            return null;
        });
        // The grid may appear before its rows, so both its presence and hasRows are polled.
        await("the result grid", () -> {
            ResultGrid grid = first(currentTab().getContent(), ResultGrid.class, found -> true);
            return grid != null && grid.hasRows();
        });
        return fx(() -> first(currentTab().getContent(), ResultGrid.class, found -> true));
    }

    /**
     * Reads JavaFX state, so it is called inside fx or another FX task.
     */
    private static Tab currentTab() {
        return window.workspace().tabs().getSelectionModel().getSelectedItem();
    }

    private static List<String> openSql() throws Exception {
        // Each tab's user data is its SqlEditorTab, and the state's SQL is its current text.
        return fx(() -> window.workspace().tabs().getTabs().stream()
                .map(tab -> ((SqlEditorTab) tab.getUserData()).state().sql()).toList());
    }

    private static void select(TableView<?> table, int... rows) throws Exception {
        fx(() -> {
            // The selection is cleared first, so only the given rows end up selected.
            table.getSelectionModel().clearSelection();
            for (int row : rows) {
                table.getSelectionModel().select(row);
            }
            return null;
        });
    }

    /** Fires an entry of the grid's row menu; its dialog blocks, so this does not wait. */
    private static void rowMenu(TableView<?> table, String text) throws Exception {
        // Entries are matched by prefix, so a longer label starting with text still matches. Only
        // the first such entry is fired.
        MenuItem item = fx(() -> table.getContextMenu().getItems().stream()
                .filter(entry -> entry.getText() != null && entry.getText().startsWith(text)).findFirst().orElseThrow());
        later(item::fire);
    }

    private static void type(Stage dialog, String label, String text) throws Exception {
        fx(() -> {
            Node field = field(dialog, label);
            // The cell beside the label may wrap its input, so the TextField is searched for in or
            // under it.
            first(field, TextField.class, found -> true).setText(text);
            return null;
        });
    }

    /** The NAME of row {@code id} as the database holds it now, or null when there is no such row. */
    private static String name(int id) throws Exception {
        // Reads through its own JDBC connection on the profile's URL rather than the workbench's
        // session.
        try (var connection = DriverManager.getConnection(profile.getUrl(), "sa", "");
                var statement = connection.prepareStatement("SELECT NAME FROM ITEMS WHERE ID = ?")) {
            statement.setInt(1, id);
            try (var rows = statement.executeQuery()) {
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }
}
