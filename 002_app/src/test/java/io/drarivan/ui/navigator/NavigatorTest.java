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
        // Every level loads its children in the background once expanded.
        await("the CUSTOMERS table", () -> {
            List<TreeItem<NavigatorNode>> pending = new ArrayList<>(List.of(connectionItem(profile.getId())));
            while (!pending.isEmpty()) {
                TreeItem<NavigatorNode> item = pending.remove(0);
                if (item.getValue() instanceof DatabaseNode.Table table && "CUSTOMERS".equals(table.displayName())) {
                    return true;
                }
                if (item.getValue() instanceof DatabaseNode.Table || item.getValue() instanceof DatabaseNode.Column) {
                    continue;
                }
                item.setExpanded(true);
                pending.addAll(item.getChildren());
            }
            return false;
        });
        assertNotNull(fx(() -> connectionItem(profile.getId())));
    }
}
