package io.drarivan.ui.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.UiExtensionPoints;
import io.drarivan.ui.UiTestSupport;
import io.drarivan.ui.navigator.DatabaseNode;
import io.drarivan.ui.navigator.NavigatorNode;
import io.drarivan.ui.spi.SidebarContribution;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;

/** The navigator's refresh and the plugins' sidebar panels. */
class ShellMendsTest extends UiTestSupport {

    @Test
    void refreshShowsATableCreatedOnTheServer() throws Exception {
        ConnectionProfile profile = openH2("refresh", "CREATE TABLE EARLY(ID INT)");
        await("the EARLY table", () -> tableShown(profile.getId(), "EARLY"));
        try (var connection = DriverManager.getConnection(profile.getUrl(), "sa", "");
                var statement = connection.createStatement()) {
            statement.execute("CREATE TABLE LATER(ID INT)");
        }
        fx(() -> {
            ui.actions().require("connection.refresh").fire();
            return null;
        });
        await("the LATER table", () -> tableShown(profile.getId(), "LATER"));
    }

    @Test
    void sidebarContributionsShowAsTabsInTheirOrder() throws Exception {
        Object plugin = new Object();
        ui.extensions().register(UiExtensionPoints.SIDEBAR, panel("Second", 20), plugin);
        ui.extensions().register(UiExtensionPoints.SIDEBAR, panel("First", 10), plugin);
        List<Tab> tabs = fx(() -> {
            window.rebuildChrome();
            return first(window.root(), TabPane.class,
                    pane -> pane.getTabs().stream().anyMatch(tab -> "First".equals(tab.getText()))).getTabs();
        });
        assertEquals(List.of("First", "Second"), tabs.stream().map(Tab::getText).toList());
        assertEquals("First panel", ((Label) tabs.get(0).getContent()).getText());
    }

    private static SidebarContribution panel(String title, int order) {
        return new SidebarContribution() {
            @Override public String title() { return title; }
            @Override public Node createContent(UiContext context) { return new Label(title + " panel"); }
            @Override public int order() { return order; }
        };
    }

    /** Whether the navigator shows the table, expanding every level on the way. Call on the FX thread. */
    private static boolean tableShown(String profileId, String name) {
        List<TreeItem<NavigatorNode>> pending = new ArrayList<>(List.of(connectionItem(profileId)));
        while (!pending.isEmpty()) {
            TreeItem<NavigatorNode> item = pending.remove(0);
            if (item.getValue() instanceof DatabaseNode.Table table) {
                if (name.equals(table.displayName())) {
                    return true;
                }
                continue;
            }
            item.setExpanded(true);
            pending.addAll(item.getChildren());
        }
        return false;
    }
}
