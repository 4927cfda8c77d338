package io.drarivan.ui.shell;

import java.util.List;
import java.util.Optional;

import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;

/**
 * Central workspace hosting open editors/result tabs, with an empty-state
 * placeholder when nothing is open.
 */
public final class WorkspaceArea extends StackPane {

    private final TabPane tabs = new TabPane();
    private final Label placeholder = new Label(
            "No editor open.\nConnect to a database, then open a SQL editor.");

    public WorkspaceArea() {
        getStyleClass().add("workspace");

        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
        tabs.getStyleClass().add("workspace-tabs");
        // Any change to the tab list updates the placeholder, including changes made directly
        // through tabs().
        tabs.getTabs().addListener((ListChangeListener<Tab>) change -> updatePlaceholder());

        placeholder.getStyleClass().add("placeholder-message");
        placeholder.setWrapText(true);

        // The StackPane overlays both nodes; updatePlaceholder keeps exactly one of them visible.
        getChildren().addAll(tabs, placeholder);
        // The listener only reacts to later changes, so the initial empty state is set here.
        updatePlaceholder();
    }

    /**
     * Opens a new tab and selects it.
     *
     * @param title   the tab title
     * @param content the tab content
     * @return the created tab
     */
    public Tab addTab(String title, Node content) {
        Tab tab = new Tab(title, content);
        tabs.getTabs().add(tab);
        // Selecting the new tab brings it to the front.
        tabs.getSelectionModel().select(tab);
        return tab;
    }

    public TabPane tabs() {
        return tabs;
    }

    /**
     * @return the content currently shown in the selected tab, if any
     */
    public Optional<Node> selectedContent() {
        Tab selected = tabs.getSelectionModel().getSelectedItem();
        return Optional.ofNullable(selected).map(Tab::getContent);
    }

    /**
     * Closes every open tab and runs each tab's {@link Tab#setOnClosed}
     * handler, which clearing the tab list alone would skip.
     */
    public void closeAll() {
        // The tabs are copied first because clear() empties the live list. Handlers run only after
        // every tab is removed, so each handler sees an empty tab pane.
        List<Tab> open = List.copyOf(tabs.getTabs());
        tabs.getTabs().clear();
        for (Tab tab : open) {
            if (tab.getOnClosed() != null) {
                tab.getOnClosed().handle(new Event(Tab.CLOSED_EVENT));
            }
        }
    }

    private void updatePlaceholder() {
        boolean empty = tabs.getTabs().isEmpty();
        placeholder.setVisible(empty);
        tabs.setVisible(!empty);
    }
}
