/*
 * Lists the workspaces that SavedWorkspaces holds and returns the chosen one as a Choice, with
 * whether to close the windows open now. openNow, the count of windows open now, sets the close
 * checkbox's default and whether it can be changed. A validation rule requires a selection. Delete
 * asks for confirmation, removes the workspace's file and reloads the list from the store.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.ui.session.SavedWorkspaces;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/// Opens a workspace saved under a name.
///
/// A workspace is the set of query windows. The dialog offers to close the
/// windows open now, and lets a saved workspace be deleted.
public final class OpenWorkspaceDialog extends AbstractDialog<OpenWorkspaceDialog.Choice> {

    /**
     * Formats savedAt in the system time zone as day, short month, year, then 24-hour time.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter
            .ofPattern("d MMM yyyy, HH:mm")
            .withZone(ZoneId.systemDefault());

    private final SavedWorkspaces workspaces;
    private final int openNow;
    private final ListView<SavedWorkspaces.Saved> list = new ListView<>();
    private final CheckBox closeOthers = new CheckBox("Close the query windows open now");

    public OpenWorkspaceDialog(SavedWorkspaces workspaces, int openNow) {
        super("Open Workspace");
        this.workspaces = workspaces;
        this.openNow = openNow;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(520, 440);
        setHeader("A workspace is the set of query windows you saved under a name.");

        list.getItems().setAll(workspaces.all());
        list.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(SavedWorkspaces.Saved saved, boolean empty) {
                super.updateItem(saved, empty);
                // Empty or reused cells are cleared to null so they keep no old text. A workspace
                // "reports" with 3 windows reads "reports  —  3 window(s), saved " and then the
                // time.
                setText(empty || saved == null
                        ? null
                        : saved.name() + "  —  " + saved.windows() + " window(s), saved "
                                + WHEN.format(saved.savedAt()));
            }
        });
        // Preselecting the first entry lets the dialog be confirmed at once when any workspace
        // exists.
        list.getSelectionModel().selectFirst();
        list.setPlaceholder(new Label("No workspace has been saved yet."));
        VBox.setVgrow(list, Priority.ALWAYS);

        // The rule is checked again each time the selected item changes.
        validation().check(list,
                () -> list.getSelectionModel().getSelectedItem() != null,
                "Choose a workspace to open",
                list.getSelectionModel().selectedItemProperty());

        // With no windows open the box is unchecked and disabled; otherwise it starts checked.
        closeOthers.setSelected(openNow > 0);
        closeOthers.setDisable(openNow == 0);

        Button delete = new Button("Delete");
        delete.setOnAction(event -> deleteSelected());
        delete.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(6, closeOthers, spacer, delete);
        return new VBox(8, list, actions);
    }

    @Override
    protected Choice buildResult(ButtonType button) {
        SavedWorkspaces.Saved chosen = list.getSelectionModel().getSelectedItem();
        // Any other button, or no selection, gives null rather than a Choice.
        return button == confirmButton() && chosen != null
                ? new Choice(chosen, closeOthers.isSelected())
                : null;
    }

    private void deleteSelected() {
        SavedWorkspaces.Saved chosen = list.getSelectionModel().getSelectedItem();
        if (chosen == null) {
            return;
        }
        if (!Dialogs.confirm(pane().getScene().getWindow(), null,
                "Delete workspace",
                "Delete '" + chosen.name() + "'?\n\nThe query windows it holds are only "
                        + "written down here; nothing else keeps a copy.")) {
            return;
        }
        workspaces.delete(chosen.file());
        // The list is reloaded from the store rather than having one item removed, so it shows
        // what was actually kept.
        list.getItems().setAll(workspaces.all());
    }

    /// @param workspace  what to open
    /// @param closeOthers whether to close the windows open now first
    public record Choice(SavedWorkspaces.Saved workspace, boolean closeOthers) {}
}
