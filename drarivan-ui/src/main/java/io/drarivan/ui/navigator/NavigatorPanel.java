/*
 * Shows saved connection profiles as a tree that refresh rebuilds from scratch whenever the filter
 * text, the grouping choice, the child loader, the profile or environment set, or a connection's
 * open state changes. refresh filters each profile with matches, asks groupKeys for the group
 * names it belongs under, and hangs one LazyTreeItem per name under either the hidden root or a
 * folder item that parentFor creates once per name. The selection helpers read the same tree so
 * callers can find the chosen connection or database object. Copying, type-to-select and the
 * context menu are added only when their install methods are called after construction.
 */
package io.drarivan.ui.navigator;

import io.drarivan.database.connection.ConnectionEvents;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.database.connection.ConnectionProfilesChangedEvent;
import io.drarivan.database.connection.EnvironmentRegistry;
import io.drarivan.database.connection.EnvironmentsChangedEvent;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.action.Action;
import io.drarivan.ui.control.ClipboardSupport;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.shell.MainWindow;
import io.drarivan.utils.Strings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The connection navigator: a filterable, groupable tree of saved connections
 * populated from the {@link ConnectionProfileStore}.
 *
 * <p>The tree is rebuilt whenever profiles/environments change (or the filter /
 * grouping changes). With {@code GroupBy.FOLDER}, folder names become
 * intermediate tree levels.
 */
public final class NavigatorPanel extends BorderPane {

    /** Ctrl+C / Cmd+C — the standard copy shortcut, consumed by this panel. */
    private static final KeyCombination COPY =
            new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);

    /** How profiles are bucketed into tree levels. */
    public enum GroupBy {
        FOLDER("Folder"),
        ENVIRONMENT("Environment"),
        PROJECT("Project"),
        LOCATION("Location"),
        NONE("No grouping");

        private final String displayName;

        GroupBy(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Returning the label makes the combo box show readable names instead of the constant
         * names.
         */
        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Bucket for profiles with no project or no location; folder and no-grouping modes instead use
     * an empty key, which places such profiles at the root.
     */
    private static final String UNGROUPED = "Ungrouped";

    private final UiContext ui;
    private final TreeView<NavigatorNode> tree = new TreeView<>();
    private final TextField filter = new TextField();
    private final ComboBox<GroupBy> grouping = new ComboBox<>();
    private final Label emptyMessage = new Label();
    private final StackPane center = new StackPane();

    /** Loads branch children lazily; defaults to loading no children. */
    private LazyTreeItem.ChildLoader childLoader = parent -> CompletableFuture.completedFuture(List.of());

    public NavigatorPanel(UiContext ui) {
        this.ui = ui;
        getStyleClass().add("navigator");

        filter.setPromptText("Filter by name, URL, project, location…");
        filter.getStyleClass().add("navigator-filter");
        // Every keystroke triggers a full rebuild; the text itself is applied inside refresh
        // through matches.
        filter.textProperty().addListener((observable, previous, current) -> refresh());
        HBox.setHgrow(filter, Priority.ALWAYS);

        grouping.getItems().setAll(GroupBy.values());
        // FOLDER is also the mode refresh falls back to if the combo box ever holds no value.
        grouping.setValue(GroupBy.FOLDER);
        grouping.getStyleClass().add("navigator-grouping");
        grouping.setOnAction(event -> refresh());

        VBox header = new VBox(6, filter, groupingRow());
        header.setPadding(new Insets(6));

        // The root is only a container, so its direct children appear as the top-level rows.
        tree.setShowRoot(false);
        tree.setCellFactory(view -> new NavigatorCell());
        tree.getStyleClass().add("navigator-tree");
        // Only a primary-button double click opens a connection; other clicks leave the tree's
        // default handling alone.
        tree.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                openSelected();
            }
        });

        emptyMessage.getStyleClass().add("placeholder-message");
        emptyMessage.setWrapText(true);
        // Both sit in one stack, and refresh makes exactly one of them visible.
        center.getChildren().addAll(tree, emptyMessage);

        setTop(header);
        setCenter(center);

        // Handlers run on the JavaFX thread, so refresh can touch controls whichever thread
        // publishes the event. Open and close events matter because each connection node records
        // its connected state when the tree is built.
        FxTasks.subscribeOnFx(ui.events(), ConnectionProfilesChangedEvent.class, event -> refresh());
        FxTasks.subscribeOnFx(ui.events(), EnvironmentsChangedEvent.class, event -> refresh());
        FxTasks.subscribeOnFx(ui.events(), ConnectionEvents.ConnectionOpened.class, event -> refresh());
        FxTasks.subscribeOnFx(ui.events(), ConnectionEvents.ConnectionClosed.class, event -> refresh());
        // Called last so the filter and grouping controls already hold their initial values when
        // the first tree is built.
        refresh();
    }

    /** Supplies the lazy child loader used to expand connection branches. */
    public void setChildLoader(LazyTreeItem.ChildLoader loader) {
        // A null loader restores the empty default. The refresh is needed because existing tree
        // items captured the previous loader when they were created.
        this.childLoader = loader == null ? parent -> CompletableFuture.completedFuture(List.of()) : loader;
        refresh();
    }

    /**
     * Enables type-to-select on the navigator and copying a node's text with
     * Ctrl/Cmd+C.
     */
    public void installTypeToSelect() {
        TypeToSelect.install(tree);
        installCopy();
    }

    /** Copies the selected node's text to the clipboard on Ctrl/Cmd+C, reporting in the status bar. */
    private void installCopy() {
        // An event filter sees the key before the tree's own handlers. The event is consumed
        // whenever the shortcut matches, even when nothing is copied because there is no selection
        // or the text is blank.
        tree.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (!COPY.match(event)) {
                return;
            }
            selectedNode()
                    .map(NavigatorPanel::textOf)
                    .filter(text -> !text.isBlank())
                    .ifPresent(text -> {
                        ClipboardSupport.copy(text);
                        // The status message appears only when a MainWindow is registered; the
                        // copy itself happens either way.
                        ui.application().find(MainWindow.class)
                                .ifPresent(window -> window.statusBar().setMessage("Copied " + text));
                    });
            event.consume();
        });
    }

    /** The plain text a node contributes when copied: its name, qualified with its schema where it has one. */
    private static String textOf(NavigatorNode node) {
        // Objects that carry a schema copy as schema.name, so schema "sales" and table "orders"
        // give "sales.orders"; columns, indexes and constraints copy their bare name, and every
        // other node its display name.
        return switch (node) {
            case null -> "";
            case DatabaseNode.Table table -> qualify(table.schema(), table.info().name().name());
            case DatabaseNode.Column column -> column.info().name();
            case DatabaseNode.Routine routine ->
                    qualify(routine.info().name().schema(), routine.info().name().name());
            case DatabaseNode.Trigger trigger ->
                    qualify(trigger.info().name().schema(), trigger.info().name().name());
            case DatabaseNode.Index index -> index.info().name();
            case DatabaseNode.Constraint constraint -> constraint.info().name();
            case DatabaseNode.Sequence sequence ->
                    qualify(sequence.info().name().schema(), sequence.info().name().name());
            default -> node.displayName();
        };
    }

    private static String qualify(String schema, String name) {
        // A null or blank schema leaves the name unqualified, e.g. "orders" rather than ".orders".
        return schema == null || schema.isBlank() ? name : schema + "." + name;
    }

    /** Builds the navigator's context menu from registered actions. */
    public void installContextMenu() {
        ContextMenu menu = new ContextMenu();
        // The list fixes the menu order and "-" marks a separator; ids with no registered action
        // are skipped, so only available actions are added.
        List<String> navigatorItems = List.of(
                "editor.new",
                "object.properties", "object.showSource",
                "connection.connect", "connection.disconnect", "connection.edit", "connection.delete",
                "connection.refresh", "connection.serverProperties", "connection.new",
                "-",
                "tools.findTables", "tools.searchDatabase", "tools.exportDatabase", "tools.runScript",
                "tools.duplicateConfiguration", "tools.compareDatabases");
        for (String actionId : navigatorItems) {
            if ("-".equals(actionId)) {
                menu.getItems().add(new SeparatorMenuItem());
                continue;
            }
            ui.actions().find(actionId).ifPresent(action -> menu.getItems().add(action.toMenuItem()));
        }
        tree.setContextMenu(menu.getItems().isEmpty() ? null : menu);
    }

    /** Rebuilds the tree from the current profiles, filter and grouping. */
    public void refresh() {
        // The profile store and environment registry are required, while the connection manager
        // may be absent, in which case every profile is built as disconnected.
        ConnectionProfileStore store = store();
        ConnectionManager connections = connectionManager();
        EnvironmentRegistry environments = ui.application().require(EnvironmentRegistry.class);
        List<ConnectionProfile> profiles = store.all();
        String needle = filter.getText();
        GroupBy groupBy = grouping.getValue() == null ? GroupBy.FOLDER : grouping.getValue();

        // A new root and new items are built each time, so branches loaded or expanded in the
        // previous tree are discarded and load again on their next expansion.
        TreeItem<NavigatorNode> root = new TreeItem<>(StaticNode.folder("Connections"));
        // Insertion order keeps folders in the order their first profile appears in the store's
        // list, and the map lets every profile sharing a group name reuse one folder item.
        Map<String, TreeItem<NavigatorNode>> groups = new LinkedHashMap<>();
        int shown = 0;

        for (ConnectionProfile profile : profiles) {
            if (!matches(profile, needle, environments)) {
                continue;
            }
            // Counts profiles, not tree items: under PROJECT a profile in two projects adds two
            // items but counts once toward the empty-state check.
            shown++;
            boolean connected = connections != null && connections.isConnected(profile.getId());
            for (String group : groupKeys(profile, groupBy)) {
                // A fresh node and item are made for each group key because a TreeItem can have
                // only one parent.
                ConnectionNode node = new ConnectionNode(profile, connected, environments.resolve(profile.getEnvironmentId()));
                TreeItem<NavigatorNode> parent = parentFor(root, groups, group);
                parent.getChildren().add(new LazyTreeItem(node, childLoader));
            }
        }

        root.setExpanded(true);
        // Group folders start expanded so connections are visible without a click; the connection
        // items themselves stay collapsed and unloaded.
        groups.values().forEach(item -> item.setExpanded(true));
        tree.setRoot(root);

        boolean empty = shown == 0;
        // The message tells an empty store apart from a filter that hides everything; it is set on
        // every rebuild but shown only when no profile matched.
        emptyMessage.setText(profiles.isEmpty()
                ? "No saved connections yet.\nUse Database ▸ New Connection to add one."
                : "No connection matches the filter.");
        emptyMessage.setVisible(empty);
        tree.setVisible(!empty);
    }

    /** The currently selected connection profile, if the selection is a connection node. */
    public Optional<ConnectionProfile> selectedConnection() {
        TreeItem<NavigatorNode> item = tree.getSelectionModel().getSelectedItem();
        // Only a ConnectionNode qualifies; folders, placeholders and database objects give empty.
        if (item != null && item.getValue() instanceof ConnectionNode node) {
            return Optional.of(node.profile());
        }
        return Optional.empty();
    }

    /**
     * Resolves the id of the connection profile the current selection belongs to.
     *
     * <p>A selected {@link DatabaseNode} resolves to its owning profile; otherwise a
     * selected connection resolves to itself. Returns empty when nothing owned by an
     * <em>open</em> connection is selected.
     */
    public Optional<String> activeProfileId() {
        // A DatabaseNode resolves to its owning profile id; otherwise a selected connection gives
        // its own id. The id is returned only while that profile is connected, so nodes of a
        // closed connection give empty.
        String profileId = selectedNode()
                .filter(node -> node instanceof DatabaseNode)
                .map(node -> ((DatabaseNode) node).profileId())
                .or(() -> selectedConnection().map(ConnectionProfile::getId))
                .orElse(null);
        ConnectionManager connections = connectionManager();
        return profileId != null && connections != null && connections.isConnected(profileId)
                ? Optional.of(profileId)
                : Optional.empty();
    }

    /** Runs the given action whenever the selection changes. */
    public void onSelectionChanged(Runnable action) {
        tree.getSelectionModel().selectedItemProperty().addListener((observable, previous, current) -> action.run());
    }

    /** The currently selected node of any kind, if one is selected. */
    public Optional<NavigatorNode> selectedNode() {
        TreeItem<NavigatorNode> item = tree.getSelectionModel().getSelectedItem();
        return Optional.ofNullable(item).map(TreeItem::getValue);
    }

    /** The underlying tree view. */
    public TreeView<NavigatorNode> tree() {
        return tree;
    }

    private HBox groupingRow() {
        Label label = new Label("Group by");
        label.getStyleClass().add("form-label");
        HBox row = new HBox(6, label, grouping);
        row.setAlignment(Pos.CENTER_LEFT);
        // The combo box fills the row only with both the grow hint and an unbounded maximum width,
        // since by default it is capped at its preferred width.
        HBox.setHgrow(grouping, Priority.ALWAYS);
        grouping.setMaxWidth(Double.MAX_VALUE);
        return row;
    }

    private ConnectionProfileStore store() {
        return ui.application().require(ConnectionProfileStore.class);
    }

    private ConnectionManager connectionManager() {
        // Uses find rather than require so that the panel still works when no connection manager
        // is registered.
        return ui.application().find(ConnectionManager.class).orElse(null);
    }

    private void openSelected() {
        // Double-clicking anything other than a connection node does nothing here.
        if (selectedConnection().isEmpty()) {
            return;
        }
        /* Fire the connect action for the selected connection. */
        ui.actions().find("connection.connect").ifPresent(Action::fire);
    }

    // --- grouping ---------------------------------------------------------

    private List<String> groupKeys(ConnectionProfile profile, GroupBy groupBy) {
        // Each returned name becomes one parent level, and a blank name means the root. For
        // example, with PROJECT a profile in projects "A" and "B" appears once under each folder,
        // and one with no projects lands under Ungrouped.
        return switch (groupBy) {
            // A blank folder maps to "" and puts the profile directly at the root, whereas
            // LOCATION sends blank values to Ungrouped.
            case FOLDER -> List.of(Strings.defaultIfBlank(profile.getFolder(), ""));
            case ENVIRONMENT -> List.of(ui.application().require(EnvironmentRegistry.class)
                    .resolve(profile.getEnvironmentId()).name());
            case PROJECT -> profile.getProjects().isEmpty()
                    ? List.of(UNGROUPED) : List.copyOf(profile.getProjects());
            case LOCATION -> List.of(Strings.defaultIfBlank(profile.getLocation(), UNGROUPED));
            case NONE -> List.of("");
        };
    }

    // --- filtering --------------------------------------------------------

    private boolean matches(ConnectionProfile profile, String needle, EnvironmentRegistry environments) {
        // A blank filter keeps every profile; otherwise one field containing the text, ignoring
        // case, is enough, including the resolved environment name and any single project.
        if (Strings.isBlank(needle)) {
            return true;
        }
        return Strings.containsIgnoreCase(profile.getName(), needle)
                || Strings.containsIgnoreCase(profile.getUrl(), needle)
                || Strings.containsIgnoreCase(profile.getFolder(), needle)
                || Strings.containsIgnoreCase(profile.getLocation(), needle)
                || Strings.containsIgnoreCase(profile.getDescription(), needle)
                || Strings.containsIgnoreCase(environments.resolve(profile.getEnvironmentId()).name(), needle)
                || profile.getProjects().stream().anyMatch(project -> Strings.containsIgnoreCase(project, needle));
    }

    // --- grouping helpers -------------------------------------------------

    /** Returns (creating if needed) the tree level for a group name; blank = root. */
    private static TreeItem<NavigatorNode> parentFor(TreeItem<NavigatorNode> root,
                                                     Map<String, TreeItem<NavigatorNode>> groups, String groupName) {
        // Blank names never create a folder item. A non-blank one creates its folder on first use
        // and appends it to the root at that moment, so root-level connections and folders
        // interleave in the order they are met.
        if (Strings.isBlank(groupName)) {
            return root;
        }
        return groups.computeIfAbsent(groupName, name -> {
            TreeItem<NavigatorNode> folder = new TreeItem<>(StaticNode.folder(name));
            root.getChildren().add(folder);
            return folder;
        });
    }
}
