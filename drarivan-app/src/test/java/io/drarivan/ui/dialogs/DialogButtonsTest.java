/*
 * Drives the workbench's dialogs through the shared harness. Each test shows a dialog with later,
 * because showAndWait does not return until the dialog closes. It then finds the dialog's window
 * by title with awaitWindow and works its controls inside fx. Controls are found by their text
 * through first, field, pick and button. Outcomes are read back from the registries and stores in
 * the shared context, from the system clipboard or from the dialog's own message area. The dialogs
 * a test leaves open are hidden after it, but saved drivers, environments and profiles stay in the
 * shared context for the tests that follow.
 */
package io.drarivan.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.database.connection.Environment;
import io.drarivan.database.connection.EnvironmentRegistry;
import io.drarivan.database.driver.DriverDefinition;
import io.drarivan.database.driver.DriverRegistry;
import io.drarivan.database.exec.ColumnDescriptor;
import io.drarivan.ui.UiTestSupport;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.editor.SqlEditorTab;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The dialogs' buttons do what they say: import, copy, open, save, delete. */
class DialogButtonsTest extends UiTestSupport {

    /**
     * Writes a one-record JSON file into the scratch home, has the dialog read it, fires Import,
     * and then waits until the store holds a profile named after the record's Description value.
     */
    @Test
    void aReadConnectionListIsImported() throws Exception {
        Path list = Files.writeString(home.resolve("legacy.json"),
                "{\"Description\":\"legacy sales\",\"DatabaseProvider\":3,\"Server\":\"db.example\",\"DatabaseName\":\"sales\"}\n");
        // The dialog is built inside fx because JavaFX creates windows on its own thread. It is
        // shown with later because a blocking showAndWait would outlast fx's thirty-second wait.
        ImportConnectionsDialog dialog = fx(() -> new ImportConnectionsDialog(ui));
        later(() -> dialog.showAndWait(ui));
        Stage stage = awaitWindow("Import Connections");
        // The file field is filled by the file chooser only, so the read is driven directly.
        Method read = ImportConnectionsDialog.class.getDeclaredMethod("read", Path.class);
        // getDeclaredMethod finds a method of any access, and setAccessible lets invoke call one
        // that is not public.
        read.setAccessible(true);
        fx(() -> {
            // Invoked inside fx, so whatever read changes in the dialog is changed on the FX
            // thread.
            read.invoke(dialog, list);
            return null;
        });
        // The store is polled with await, every 50 ms for up to 30 seconds, so the import may
        // finish after the button's handler returns.
        button(stage, "Import");
        await("the imported connection",
                () -> context.require(ConnectionProfileStore.class).findByName("legacy sales").isPresent());
    }

    @Test
    void copyKeepsTheColumnInfoOpenAndCopiesTheReport() throws Exception {
        later(() -> new ColumnInfoDialog(ui, new ColumnDescriptor("TOTAL", "", "", "", "DECIMAL",
                Types.DECIMAL, "java.math.BigDecimal", true), null, null).showAndWait(ui));
        Stage stage = awaitWindow("Column: TOTAL");
        // Seeding the clipboard with other text means the startsWith check below can pass only if
        // Copy wrote the report.
        fx(() -> Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.PLAIN_TEXT, "before")));
        button(stage, "Copy");
        // Copy must leave the dialog showing, unlike a button that closes it.
        assertTrue(fx(stage::isShowing));
        assertTrue(fx(() -> Clipboard.getSystemClipboard().getString()).startsWith("Name        : TOTAL\n"));
    }

    @Test
    void withoutAConnectionTheGeneratedSqlStays() throws Exception {
        later(() -> ui.actions().require("tools.sqlTemplate").fire());
        Stage stage = awaitWindow("Generate SQL from a Table");
        fx(() -> {
            first(stage.getScene().getRoot(), TextArea.class, area -> area.getPromptText().startsWith("Paste rows"))
                    .setText("1\tann\tann@example.com");
            return null;
        });
        // Fired with later because the button opens a dialog that blocks until answered.
        later(() -> first(stage.getScene().getRoot(), Button.class,
                found -> "Open in a query window".equals(found.getText())).fire());
        press(awaitWindow("Open in a query window"), ButtonType.OK);
        // An empty round trip through fx returns only after the FX thread has run everything
        // queued before it, including what the OK press set off, so the check below sees the
        // settled state.
        fx(() -> null);
        assertTrue(fx(stage::isShowing));
    }

    @Test
    void savingAShippedDriverKeepsItsMavenCoordinatesAndProperties() throws Exception {
        DriverRegistry registry = context.require(DriverRegistry.class);
        later(() -> ui.actions().require("connection.driverManager").fire());
        Stage stage = awaitWindow("Driver Manager");
        fx(() -> {
            @SuppressWarnings("unchecked")
            ListView<DriverDefinition> drivers = first(stage.getScene().getRoot(), ListView.class, found -> true);
            // The rename is typed after the selection, so it edits the shipped db2-legacy driver
            // rather than a new one.
            drivers.getSelectionModel().select(registry.find("db2-legacy").orElseThrow());
            ((TextField) field(stage, "Name")).setText("DB2 old");
            return null;
        });
        button(stage, "Save driver");
        // The registry is read as soon as fx returns, so the test expects Save driver to have
        // stored the driver within its own handler.
        DriverDefinition saved = registry.find("db2-legacy").orElseThrow();
        assertEquals("DB2 old", saved.name());
        assertEquals(List.of("com.ibm.db2:jcc:11.5.9.0"), saved.mavenCoordinates());
        assertEquals(Map.of("securityMechanism", "3"), saved.defaultProperties());
    }

    @Test
    void aRenameKeepsTheEnvironmentsOtherEdits() throws Exception {
        later(() -> ui.actions().require("connection.environments").fire());
        Stage stage = awaitWindow("Environments");
        Environment before = fx(() -> {
            // The selected environment is captured before any edit, so its id and its untouched
            // flags give the expected record below.
            Environment shown = (Environment) first(stage.getScene().getRoot(), ListView.class, found -> true)
                    .getSelectionModel().getSelectedItem();
            ((ColorPicker) field(stage, "Colour")).setValue(Color.web("#123456"));
            @SuppressWarnings("unchecked")
            Spinner<Integer> order = (Spinner<Integer>) field(stage, "Order");
            order.getValueFactory().setValue(70);
            CheckBox readOnly = first(stage.getScene().getRoot(), CheckBox.class,
                    found -> found.getText().startsWith("Open connections read-only"));
            // Toggling instead of setting a fixed value makes the expected value the negation of
            // whatever the environment started with.
            readOnly.setSelected(!readOnly.isSelected());
            ((TextField) field(stage, "Name")).setText("Renamed");
            return shown;
        });
        press(stage, ButtonType.OK);
        Environment saved = context.require(EnvironmentRegistry.class).find(before.id()).orElseThrow();
        // Only the name, colour, order and read-only flag differ from the shown environment;
        // auto-commit and the modification prompt must come through unchanged.
        assertEquals(new Environment(before.id(), "Renamed", "#123456", 70, before.defaultAutoCommit(),
                before.confirmModifications(), !before.readOnlyByDefault()), saved);
    }

    @Test
    void aDeletedEnvironmentGoesWithTheVisitsOtherEdits() throws Exception {
        // What the program shows as "Unexpected error" reaches the default handler.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Errors that escape to the default handler are collected instead of printed. The handler
        // is swapped back before the assertions.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        later(() -> ui.actions().require("connection.environments").fire());
        Stage stage = awaitWindow("Environments");
        @SuppressWarnings("unchecked")
        ListView<Environment> list = fx(() -> first(stage.getScene().getRoot(), ListView.class, found -> true));
        // The items are copied before the delete, which removes the first of them from the list.
        List<Environment> shown = fx(() -> List.copyOf(list.getItems()));
        fx(() -> {
            list.getSelectionModel().select(1);
            ((TextField) field(stage, "Name")).setText("Kept");
            // Moving the selection back to index 0 leaves the name edit on index 1 pending across
            // both a selection change and the delete of another item.
            list.getSelectionModel().select(0);
            return null;
        });
        later(() -> first(stage.getScene().getRoot(), Button.class, found -> "Delete".equals(found.getText())).fire());
        press(awaitWindow("Delete environment"), ButtonType.YES);
        press(stage, ButtonType.OK);
        Thread.setDefaultUncaughtExceptionHandler(before);
        // An empty list means nothing escaped while the dialog deleted one environment and saved
        // the other.
        assertEquals(List.of(), uncaught);
        EnvironmentRegistry registry = context.require(EnvironmentRegistry.class);
        assertEquals("Kept", registry.find(shown.get(1).id()).orElseThrow().name());
        assertTrue(registry.find(shown.get(0).id()).isEmpty());
    }

    @Test
    void theDriverManagerSaysWhatADeleteDid() throws Exception {
        later(() -> ui.actions().require("connection.driverManager").fire());
        Stage stage = awaitWindow("Driver Manager");
        MessageArea status = fx(() -> {
            first(stage.getScene().getRoot(), ListView.class, found -> true).getSelectionModel()
                    .select(context.require(DriverRegistry.class).find("h2").orElseThrow());
            // The message area is fetched once, and its text is read after each button.
            return first(stage.getScene().getRoot(), MessageArea.class, found -> true);
        });
        // h2 is shipped, so Delete is refused with the message asserted below.
        button(stage, "Delete");
        assertEquals("Shipped drivers cannot be deleted. Clear their jars instead.", fx(status::getText));
        // New gives a driver that is not shipped, so the following Delete removes it.
        button(stage, "New");
        button(stage, "Delete");
        assertEquals("Driver removed.", fx(status::getText));
    }

    @Test
    void theComparisonScriptOpensOnTheTargetItWasWrittenFor() throws Exception {
        // Only cmp-a gets table T, so comparing it with the empty cmp-b gives a script. cmp-c
        // exists only to be picked afterwards.
        openH2("cmp-a", "CREATE TABLE IF NOT EXISTS T(ID INT PRIMARY KEY)");
        ConnectionProfile compared = openH2("cmp-b");
        openH2("cmp-c");
        later(() -> ui.actions().require("tools.compareDatabases").fire());
        Stage dialog = awaitWindow("Compare Databases");
        pick(dialog, 0, "cmp-a");
        pick(dialog, 1, "cmp-b");
        button(dialog, "Compare");
        // The open button stays disabled until the comparison has a result, so waiting on it waits
        // for the comparison.
        await("the comparison", () -> !first(dialog.getScene().getRoot(), Button.class,
                found -> "Open in a query window".equals(found.getText())).isDisabled());
        // The target is changed after the comparison and without comparing again. The opened
        // script must still go to cmp-b, the connection it was written against.
        pick(dialog, 1, "cmp-c");
        button(dialog, "Open in a query window");
        assertEquals(compared.getId(), fx(() -> ((SqlEditorTab) window.workspace().tabs().getSelectionModel()
                .getSelectedItem().getUserData()).profileId()));
        // The other tests here run without an open connection.
        ConnectionManager connections = context.require(ConnectionManager.class);
        // openSessions is copied first because each disconnect changes the collection being
        // walked.
        List.copyOf(connections.openSessions()).forEach(session -> connections.disconnect(session.profileId()));
    }

    /** Chooses the connection named {@code name} in the window's first or second connection list. */
    @SuppressWarnings("unchecked")
    private static void pick(Stage dialog, int index, String name) throws Exception {
        fx(() -> {
            // Only combo boxes that list the name are kept, and index then picks the first or
            // second of them in scene order. With fewer matches, get throws and fx fails the test
            // with that error.
            ComboBox<Object> choice = dialog.getScene().getRoot().lookupAll(".combo-box").stream()
                    .map(node -> (ComboBox<Object>) node)
                    .filter(box -> box.getItems().stream().anyMatch(item -> name.equals(String.valueOf(item))))
                    .toList().get(index);
            // The value set is the list's own item, found by its text, not a new string.
            choice.setValue(choice.getItems().stream().filter(item -> name.equals(String.valueOf(item))).findFirst().orElseThrow());
            return null;
        });
    }

    /** Fires the button labelled {@code text} in a window. */
    private static void button(Stage stage, String text) throws Exception {
        fx(() -> {
            // first returns null when no button has that text, so the fire call fails inside fx
            // and the test fails with it.
            first(stage.getScene().getRoot(), Button.class, found -> text.equals(found.getText())).fire();
            return null;
        });
    }
}
