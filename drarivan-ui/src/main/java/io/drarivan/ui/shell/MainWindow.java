/*
 * Assembles the main window: the menu bar and tool bar are stacked at the top, and the status bar
 * sits at the bottom. The center is a horizontal split holding the navigator, an optional plugin
 * sidebar and the workspace. The constructor wires navigator selection and connection opened or
 * closed events to the methods that enable connection-scoped actions and show object-scoped ones,
 * and it re-applies tool bar and status bar visibility on every settings change. attachTo puts the
 * content into a scene on a stage, and rebuildChrome refreshes the menus, tool bar, sidebar and
 * accelerators after actions or extensions change.
 */
package io.drarivan.ui.shell;

import io.drarivan.core.ApplicationInfo;
import io.drarivan.core.concurrent.TaskService;
import io.drarivan.database.connection.ConnectionEvents;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.settings.SettingsChangedEvent;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.UiExtensionPoints;
import io.drarivan.ui.control.FontZoom;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.StatusBar;
import io.drarivan.ui.navigator.NavigatorPanel;
import io.drarivan.ui.navigator.SelectedObject;
import io.drarivan.ui.spi.SidebarContribution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Orientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drarivan's main window: menu bar, tool bar, navigator, workspace and status bar assembled into a
 * {@link BorderPane}, tied to the global action enablement.
 */
public final class MainWindow {

    private static final Logger LOG = LoggerFactory.getLogger(MainWindow.class);

    private static final double DEFAULT_WIDTH = 1360;
    private static final double DEFAULT_HEIGHT = 860;
    /**
     * Share of the split width given to the navigator; the sidebar, when present, takes the same
     * share next to it.
     */
    private static final double NAVIGATOR_RATIO = 0.22;

    private final UiContext ui;
    private final BorderPane root = new BorderPane();
    private final VBox chrome = new VBox();
    private final MainMenuBar menuBar;
    private final MainToolBar toolBar;
    private final NavigatorPanel navigator;
    private final WorkspaceArea workspace = new WorkspaceArea();
    private final StatusBar statusBar;
    private final SplitPane split = new SplitPane();
    /** The plugins' sidebar panels, one tab each, beside the navigator while there are any. */
    private final TabPane sidebar = new TabPane();

    /** Action ids that only make sense while an active connection exists. */
    private static final List<String> NEED_A_CONNECTION = List.of(
            "connection.serverProperties",
            "tools.duplicateConfiguration",
            "tools.findTables",
            "tools.searchDatabase",
            "tools.exportDatabase",
            "tools.runScript");

    public MainWindow(UiContext ui) {
        this.ui = ui;
        this.menuBar = new MainMenuBar(ui);
        this.toolBar = new MainToolBar(ui);
        this.navigator = new NavigatorPanel(ui);
        this.statusBar =
                new StatusBar(ui.application().require(TaskService.class), ui.events());

        root.getStyleClass().add("main-window");
        chrome.getChildren().addAll(menuBar, toolBar);
        root.setTop(chrome);

        // Both updates run on every selection change, while connection events re-run only the
        // connection-scoped update.
        navigator.onSelectionChanged(this::updateConnectionActions);
        navigator.onSelectionChanged(this::updateObjectActions);
        FxTasks.subscribeOnFx(
                ui.events(), ConnectionEvents.ConnectionOpened.class,
                event -> updateConnectionActions());
        FxTasks.subscribeOnFx(
                ui.events(), ConnectionEvents.ConnectionClosed.class,
                event -> updateConnectionActions());
        // Initial calls so the actions match the state before any selection or event arrives.
        updateConnectionActions();
        updateObjectActions();

        split.setOrientation(Orientation.HORIZONTAL);
        split.getItems().addAll(navigator, workspace);
        split.setDividerPositions(NAVIGATOR_RATIO);
        // The navigator and the sidebar keep their widths when the window is resized, so the extra
        // space goes to the workspace.
        SplitPane.setResizableWithParent(navigator, Boolean.FALSE);
        SplitPane.setResizableWithParent(sidebar, Boolean.FALSE);
        // Runs after the navigator and workspace are in the split, because it inserts the sidebar
        // at index 1, between them.
        showSidebarContributions();
        root.setCenter(split);
        root.setBottom(statusBar);

        // Applied once now and again after every settings change event.
        applyVisibilityPreferences();
        FxTasks.subscribeOnFx(ui.events(), SettingsChangedEvent.class,
                event -> applyVisibilityPreferences());
    }

    /** Attaches this window's content to the given stage. */
    public void attachTo(Stage stage) {
        // The scene starts at 1360 by 860, and the theme, accelerators and font zoom are installed
        // on it before the stage shows it.
        Scene scene = new Scene(root, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        ui.themes().register(scene);
        ui.actions().installAccelerators(scene);
        FontZoom.installOn(scene, ui.settingsService());
        stage.setTitle(ApplicationInfo.title());
        stage.setScene(scene);
        stage.setMinWidth(900);
        stage.setMinHeight(600);
        // Consuming the close request keeps the window open when CoreActions.confirmExit returns
        // false.
        stage.setOnCloseRequest(event -> {
            if (!CoreActions.confirmExit(ui)) {
                event.consume();
            }
        });
        stage.show();
        statusBar.setMessage("Ready — workspace " + ui.application().paths().home());
        LOG.info("Main window ready");
    }

    /** Rebuilds the menu bar and tool bar and reinstalls the accelerators. */
    public void rebuildChrome() {
        menuBar.rebuild();
        toolBar.rebuild();
        showSidebarContributions();
        // Before attachTo there is no scene, so the accelerators are installed later by attachTo.
        if (root.getScene() != null) {
            ui.actions().installAccelerators(root.getScene());
        }
    }

    /** Shows the sidebar contributions beside the navigator, lower order first. */
    private void showSidebarContributions() {
        // Rebuilds the tabs on each call. Removing the sidebar before the conditional re-add keeps
        // it in the split at most once and drops it when there are no contributions; with a
        // sidebar, the dividers sit at 0.22 and 0.44 of the width.
        List<SidebarContribution> contributions = new ArrayList<>(ui.extensions().extensions(UiExtensionPoints.SIDEBAR));
        contributions.sort(Comparator.comparingInt(SidebarContribution::order));
        List<Tab> tabs = new ArrayList<>();
        for (SidebarContribution contribution : contributions) {
            Tab tab = new Tab(contribution.title(), contribution.createContent(ui));
            tab.setClosable(false);
            tabs.add(tab);
        }
        sidebar.getTabs().setAll(tabs);
        split.getItems().remove(sidebar);
        if (!tabs.isEmpty()) {
            split.getItems().add(1, sidebar);
            split.setDividerPositions(NAVIGATOR_RATIO, 2 * NAVIGATOR_RATIO);
        }
    }

    public Parent root() {
        return root;
    }

    /** Enables the operations that act on a connection only while one is in focus. */
    private void updateConnectionActions() {
        // The tools in NEED_A_CONNECTION depend on the navigator's active profile, whereas
        // compareDatabases needs only an open session somewhere, even with nothing in focus.
        boolean hasActive = navigator.activeProfileId().isPresent();
        for (String actionId : NEED_A_CONNECTION) {
            ui.actions().find(actionId).ifPresent(action -> action.setDisabled(!hasActive));
        }
        boolean anyOpen = !ui.application()
                .require(ConnectionManager.class)
                .openSessions()
                .isEmpty();
        ui.actions().find("tools.compareDatabases").ifPresent(action -> action.setDisabled(!anyOpen));
    }

    /** Shows the object-scoped actions only while an object is selected. */
    private void updateObjectActions() {
        // Uses visibility rather than enablement: properties appears for any node SelectedObject
        // recognizes, and show-source appears only when that object has source.
        Optional<SelectedObject> object =
                navigator.selectedNode().flatMap(SelectedObject::of);
        ui.actions().find("object.properties").ifPresent(action -> action.setVisible(object.isPresent()));
        ui.actions()
                .find("object.showSource")
                .ifPresent(action -> action.setVisible(object.map(SelectedObject::hasSource).orElse(false)));
    }

    public NavigatorPanel navigator() {
        return navigator;
    }

    public WorkspaceArea workspace() {
        return workspace;
    }

    public StatusBar statusBar() {
        return statusBar;
    }

    /** Shows or hides the tool bar and status bar per the general preferences. */
    private void applyVisibilityPreferences() {
        // setManaged(false) alongside setVisible(false) makes the layout give the hidden bar's
        // space to the rest of the window.
        boolean showToolbar = ui.settings().getGeneral().isShowToolbar();
        toolBar.setVisible(showToolbar);
        toolBar.setManaged(showToolbar);
        boolean showStatusBar = ui.settings().getGeneral().isShowStatusBar();
        statusBar.setVisible(showStatusBar);
        statusBar.setManaged(showStatusBar);
    }
}
