/*
 * Covers shell behaviour across the app: the navigator picking up a table created behind its back,
 * the launched program writing its log, the splash status colour, Show Source opening on the right
 * connection, and plugin sidebars shown as ordered tabs. Most tests open H2 databases and walk the
 * navigator with item, a breadth-first search that expands the tree as it goes and is retried by
 * await until background loading has filled it in. One test starts the program as a separate JVM
 * with its own home folder and watches for the log file.
 */
package io.drarivan.ui.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.UiExtensionPoints;
import io.drarivan.ui.UiTestSupport;
import io.drarivan.ui.editor.SqlEditorTab;
import io.drarivan.ui.navigator.DatabaseNode;
import io.drarivan.ui.navigator.NavigatorNode;
import io.drarivan.ui.spi.SidebarContribution;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** The program's log file, the splash, the navigator's refresh, Show Source and the plugins' sidebars. */
class ShellTest extends UiTestSupport {

    @Test
    void refreshShowsATableCreatedOnTheServer() throws Exception {
        ConnectionProfile profile = openH2("refresh", "CREATE TABLE EARLY(ID INT)");
        // Waiting for EARLY first means the tree has loaded before the new table is made, so LATER
        // can only appear through the refresh.
        await("the EARLY table", () -> item(profile.getId(), "EARLY") != null);
        // The table is created over a separate JDBC connection to the same URL, so the navigator
        // gets no notice of it.
        try (var connection = DriverManager.getConnection(profile.getUrl(), "sa", "");
                var statement = connection.createStatement()) {
            statement.execute("CREATE TABLE LATER(ID INT)");
        }
        fx(() -> {
            ui.actions().require("connection.refresh").fire();
            return null;
        });
        await("the LATER table", () -> item(profile.getId(), "LATER") != null);
    }

    @Test
    void theProgramWritesItsLogUnderTheHomesLogs() throws Exception {
        // A new temporary home keeps this run's log apart from the shared test home.
        Path programHome = Files.createTempDirectory("drarivan-log-test");
        // The program as a user starts it; the licence gate then waits for an answer that never comes.
        Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Ddrarivan.home=" + programHome,
                "io.drarivan.app.Launcher").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Path log = programHome.resolve("logs").resolve("drarivan.log");
        try {
            // The log must exist and mention the workspace path, which shows it was written for
            // this home.
            await("the log file", () -> Files.exists(log) && Files.readString(log).contains("Workspace: " + programHome));
        } finally {
            // The process is killed whether or not the log appeared, and waitFor keeps it from
            // outliving the test.
            program.destroyForcibly().waitFor();
        }
    }

    @Test
    void theSplashTextIsDrawnByTheThemesRules() throws Exception {
        // The splash is styled by the theme registry passed in; its status label is then found
        // among all open windows by its style class.
        SplashScreen splash = fx(() -> SplashScreen.show(ui.themes()));
        Label status = fx(() -> (Label) Window.getWindows().stream()
                .map(open -> open.getScene().getRoot().lookup(".splash-status")).filter(found -> found != null)
                .findFirst().orElseThrow());
        // The label's text colour must come from the theme's rule for splash-status.
        assertEquals(Color.web("#8b9099"), fx(status::getTextFill));
        fx(() -> {
            splash.close();
            return null;
        });
    }

    @Test
    void showSourceOpensOnTheObjectsOwnConnection() throws Exception {
        List<String> opened = new ArrayList<>();
        // Both connections get a routine named SHOWN, so only the connection can tell their tabs
        // apart.
        for (String name : List.of("sourceA", "sourceB")) {
            ConnectionProfile profile = openH2(name, "CREATE ALIAS SHOWN AS 'String shown() { return \"shown\"; }'");
            await("the SHOWN routine", () -> item(profile.getId(), "SHOWN") != null);
            fx(() -> {
                window.navigator().tree().getSelectionModel().select(item(profile.getId(), "SHOWN"));
                ui.actions().require("object.showSource").fire();
                return null;
            });
            // One new tab per pass: one tab after the first, two after the second, so each wait
            // shows that this routine's source opened.
            await("its source", () -> window.workspace().tabs().getTabs().size() == opened.size() + 1);
            // The id is recorded after its tab appears, so opened lists the ids in the order the
            // tabs should have.
            opened.add(profile.getId());
        }
        // Each tab's user data is its SqlEditorTab, whose profileId must match the connection the
        // routine was selected from.
        assertEquals(opened, fx(() -> window.workspace().tabs().getTabs().stream()
                .map(tab -> ((SqlEditorTab) tab.getUserData()).profileId()).toList()));
    }

    @Test
    void sidebarContributionsShowAsTabsInTheirOrder() throws Exception {
        Object plugin = new Object();
        // Registered in reverse, Second with 20 before First with 10, so the tab order can only
        // come from order().
        ui.extensions().register(UiExtensionPoints.SIDEBAR, panel("Second", 20), plugin);
        ui.extensions().register(UiExtensionPoints.SIDEBAR, panel("First", 10), plugin);
        List<Tab> tabs = fx(() -> {
            // The chrome is rebuilt so the window takes in the newly registered contributions.
            window.rebuildChrome();
            // The sidebar's TabPane is chosen as the one holding a First tab, not just the first
            // TabPane in the scene.
            return first(window.root(), TabPane.class,
                    pane -> pane.getTabs().stream().anyMatch(tab -> "First".equals(tab.getText()))).getTabs();
        });
        assertEquals(List.of("First", "Second"), tabs.stream().map(Tab::getText).toList());
        // The content is the Label that createContent made, so its text is the title followed by
        // panel.
        assertEquals("First panel", ((Label) tabs.get(0).getContent()).getText());
    }

    /**
     * Builds a sidebar contribution whose title and order come from the arguments and whose
     * content is a Label reading the title followed by panel.
     */
    private static SidebarContribution panel(String title, int order) {
        return new SidebarContribution() {
            @Override public String title() { return title; }
            @Override public Node createContent(UiContext context) { return new Label(title + " panel"); }
            @Override public int order() { return order; }
        };
    }

    /** The navigator's item named {@code name}, expanding all but tables on the way. Call on the FX thread. */
    private static TreeItem<NavigatorNode> item(String profileId, String name) {
        // Breadth-first from the connection; the first node whose display name matches is
        // returned, whatever its kind.
        List<TreeItem<NavigatorNode>> pending = new ArrayList<>(List.of(connectionItem(profileId)));
        while (!pending.isEmpty()) {
            TreeItem<NavigatorNode> item = pending.remove(0);
            if (item.getValue() instanceof DatabaseNode node && name.equals(node.displayName())) {
                return item;
            }
            // Tables are not expanded, so their columns never load; a table whose own name matches
            // is still found, because the name test comes first.
            if (item.getValue() instanceof DatabaseNode.Table) {
                continue;
            }
            item.setExpanded(true);
            pending.addAll(item.getChildren());
        }
        // Returns null when nothing loaded so far matches; callers poll with await until a later
        // pass finds the item.
        return null;
    }
}
