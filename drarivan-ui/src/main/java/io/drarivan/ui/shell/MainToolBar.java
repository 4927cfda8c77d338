/*
 * Lays out the main tool bar as buttons for registered action ids in fixed groups, followed by the
 * contributions from the TOOLBAR extension point in order of their order value. rebuild clears and
 * refills the items, so it can run again when actions or extensions change. Ids missing from the
 * registry are skipped, and a group with no registered ids leaves no trace, not even a separator.
 */
package io.drarivan.ui.shell;

import io.drarivan.ui.UiContext;
import io.drarivan.ui.UiExtensionPoints;
import io.drarivan.ui.spi.ToolbarContribution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

/** The main tool bar: connection, execution and tool actions, grouped by separators. */
final class MainToolBar extends ToolBar {

    /** Groups of action ids; a separator is rendered between non-empty groups. */
    private static final String[][] GROUPS = {
        {"connection.new", "connection.connect", "connection.disconnect", "connection.refresh"},
        {"editor.new"},
        {"execute.statement", "execute.script", "execute.stop"},
        {
            "tools.compareDatabases",
            "tools.duplicateConfiguration",
            "tools.findTables",
            "tools.searchDatabase",
            "tools.exportDatabase",
            "tools.sqlTemplate",
            "tools.runScript"
        },
        {"app.toggleTheme", "app.preferences", "app.about"}
    };

    private final UiContext ui;

    MainToolBar(UiContext ui) {
        this.ui = ui;
        getStyleClass().add("main-toolbar");
        rebuild();
    }

    void rebuild() {
        getItems().clear();
        // A separator goes before a group only if the bar already has items, so none leads the bar
        // and skipped groups add none. Example: with only editor.new and app.about registered, the
        // bar shows those two buttons with one separator between them.
        for (String[] group : GROUPS) {
            List<Node> buttons = new ArrayList<>();
            for (String actionId : group) {
                ui.actions().find(actionId).ifPresent(action -> buttons.add(action.toButton()));
            }
            if (buttons.isEmpty()) {
                continue;
            }
            if (!getItems().isEmpty()) {
                getItems().add(new Separator());
            }
            getItems().addAll(buttons);
        }
        appendContributions();
    }

    private void appendContributions() {
        // Every toolbar contribution is appended with no filtering, and null items are skipped.
        List<ToolbarContribution> contributions = new ArrayList<>(ui.extensions().extensions(UiExtensionPoints.TOOLBAR));
        if (contributions.isEmpty()) {
            return;
        }
        contributions.sort(Comparator.comparingInt(ToolbarContribution::order));
        if (!getItems().isEmpty()) {
            getItems().add(new Separator());
        }
        for (ToolbarContribution contribution : contributions) {
            Node item = contribution.createItem(ui);
            if (item != null) {
                getItems().add(item);
            }
        }
    }
}
