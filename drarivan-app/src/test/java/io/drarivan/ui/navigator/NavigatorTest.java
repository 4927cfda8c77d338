package io.drarivan.ui.navigator;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.ui.UiTestSupport;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;

class NavigatorTest extends UiTestSupport {

    @Test
    void anOpenConnectionExpandsToItsTables() throws Exception {
        ConnectionProfile profile = openH2("navigator",
                "CREATE TABLE IF NOT EXISTS CUSTOMERS(ID INT PRIMARY KEY, NAME VARCHAR(40))");
        awaitKeyColumn(profile, "CUSTOMERS", "ID");
        assertNotNull(fx(() -> connectionItem(profile.getId())));
    }

    @Test
    void aMariaDbConnectionExpandsToItsTablesAndKeys() throws Exception {
        awaitKeyColumn(openMariaDb("CREATE TABLE customers(id INT PRIMARY KEY, name VARCHAR(40))"), "customers", "id");
    }

    /** Expands the connection until the table shows its key column; every level loads in the background. */
    private static void awaitKeyColumn(ConnectionProfile profile, String tableName, String key) throws Exception {
        await("the " + tableName + " table", () -> {
            List<TreeItem<NavigatorNode>> pending = new ArrayList<>(List.of(connectionItem(profile.getId())));
            while (!pending.isEmpty()) {
                TreeItem<NavigatorNode> item = pending.remove(0);
                if (item.getValue() instanceof DatabaseNode.Column column && key.equals(column.displayName())
                        && column.primaryKey()) {
                    return true;
                }
                if (item.getValue() instanceof DatabaseNode.OtherCatalogs
                        || item.getValue() instanceof DatabaseNode.Table table && !tableName.equals(table.displayName())) {
                    continue;
                }
                item.setExpanded(true);
                pending.addAll(item.getChildren());
            }
            return false;
        });
    }
}
