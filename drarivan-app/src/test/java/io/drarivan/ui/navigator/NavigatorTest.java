/*
 * Checks that the navigator tree loads a connection's tables and key columns for H2 and MariaDB,
 * and that the object properties dialog's Preview tab reads a table whose name has a space. Each
 * test opens a connection through the support class, then polls the tree or the dialog until
 * background loading shows the expected item. No level of the tree is filled at once.
 */
package io.drarivan.ui.navigator;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.metadata.ObjectType;
import io.drarivan.ui.UiTestSupport;
import io.drarivan.ui.dialogs.ObjectPropertiesDialog;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class NavigatorTest extends UiTestSupport {

    @Test
    void anOpenConnectionExpandsToItsTables() throws Exception {
        // IF NOT EXISTS keeps the setup valid when the named database already holds the table.
        ConnectionProfile profile = openH2("navigator",
                "CREATE TABLE IF NOT EXISTS CUSTOMERS(ID INT PRIMARY KEY, NAME VARCHAR(40))");
        // Waiting for the key column first means the tree has loaded down to columns, so the
        // connection item checked next is surely present.
        awaitKeyColumn(profile, "CUSTOMERS", "ID");
        assertNotNull(fx(() -> connectionItem(profile.getId())));
    }

    @Test
    void thePreviewReadsATableWhoseNameHasASpace() throws Exception {
        // The DELETE before the INSERT leaves exactly one row even when the table already existed,
        // which the row-count wait below depends on.
        ConnectionProfile profile = openH2("preview", "CREATE TABLE IF NOT EXISTS \"Order Lines\"(ID INT)",
                "DELETE FROM \"Order Lines\"", "INSERT INTO \"Order Lines\" VALUES (7)");
        // showAndWait holds its caller until the dialog closes, so it is started apart from the
        // test, which then finds the window by its title.
        later(() -> new ObjectPropertiesDialog(ui, profile.getId(), "", "PUBLIC", "Order Lines", ObjectType.TABLE).showAndWait(ui));
        Stage dialog = awaitWindow("Table");
        TableView<?> rows = fx(() -> {
            // The tab is chosen by its text rather than its position; orElseThrow fails the test
            // if no Preview tab exists.
            TabPane tabs = first(dialog.getScene().getRoot(), TabPane.class, found -> true);
            tabs.getSelectionModel().select(tabs.getTabs().stream().filter(tab -> "Preview".equals(tab.getText())).findFirst().orElseThrow());
            return (TableView<?>) tabs.getSelectionModel().getSelectedItem().getContent();
        });
        // The preview fills in the background, so the row count is polled rather than read once;
        // one row matches the single inserted value 7.
        await("the previewed row", () -> rows.getItems().size() == 1);
        // The dialog is closed so it is not left open over the tests that follow.
        fx(() -> {
            dialog.close();
            return null;
        });
    }

    @Test
    void aMariaDbConnectionExpandsToItsTablesAndKeys() throws Exception {
        // Lowercase unquoted names are used here and matched exactly as written.
        awaitKeyColumn(openMariaDb("CREATE TABLE customers(id INT PRIMARY KEY, name VARCHAR(40))"), "customers", "id");
    }

    /** Expands the connection until the table shows its key column; every level loads in the background. */
    private static void awaitKeyColumn(ConnectionProfile profile, String tableName, String key) throws Exception {
        // The whole walk is retried by await, because expanding an item only starts its children
        // loading; a pass that finds nothing returns false, and a later pass sees what has arrived
        // since.
        await("the " + tableName + " table", () -> {
            // Breadth-first walk from the connection item, with the list used as a queue taken
            // from the front.
            List<TreeItem<NavigatorNode>> pending = new ArrayList<>(List.of(connectionItem(profile.getId())));
            while (!pending.isEmpty()) {
                TreeItem<NavigatorNode> item = pending.remove(0);
                // A match needs both the name and the primary-key flag, so a same-named ordinary
                // column does not count.
                if (item.getValue() instanceof DatabaseNode.Column column && key.equals(column.displayName())
                        && column.primaryKey()) {
                    return true;
                }
                // Other catalogs and every table but the wanted one stay collapsed, so only the
                // needed branch loads; with tableName CUSTOMERS, a table ORDERS is skipped while
                // CUSTOMERS is expanded to its columns.
                if (item.getValue() instanceof DatabaseNode.OtherCatalogs
                        || item.getValue() instanceof DatabaseNode.Table table && !tableName.equals(table.displayName())) {
                    continue;
                }
                // Expanding starts the background load; children already present are queued for
                // this pass.
                item.setExpanded(true);
                pending.addAll(item.getChildren());
            }
            return false;
        });
    }
}
