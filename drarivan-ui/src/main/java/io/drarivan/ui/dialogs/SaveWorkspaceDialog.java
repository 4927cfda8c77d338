package io.drarivan.ui.dialogs;

import io.drarivan.ui.session.SavedWorkspaces;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Names a workspace to save: a new name, or one of the workspaces already saved, picked from the list.
 */
public final class SaveWorkspaceDialog extends AbstractDialog<String> {

    private final List<SavedWorkspaces.Saved> existing;
    /** The number of windows open now, named in the header so that the count saved is not a surprise. */
    private final int windows;
    private final TextField name = new TextField();
    private final ListView<SavedWorkspaces.Saved> list = new ListView<>();

    public SaveWorkspaceDialog(List<SavedWorkspaces.Saved> existing, int windows) {
        super("Save Workspace");
        this.existing = existing;
        this.windows = windows;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(480, 420);
        // Only exactly one window takes the singular, so zero reads "0 query windows will be
        // saved."
        setHeader(windows == 1
                ? "One query window will be saved."
                : windows + " query windows will be saved.");

        name.setPromptText("A name you will recognise later");
        validation().require(name, "A workspace needs a name to be found by again");

        list.getItems().setAll(existing);
        list.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(SavedWorkspaces.Saved saved, boolean empty) {
                super.updateItem(saved, empty);
                // Cells are reused, so an empty cell must clear its text or it keeps showing an
                // old workspace.
                setText(empty || saved == null ? null
                        : saved.name() + "  —  " + saved.windows() + " window(s)");
            }
        });
        // Picking an entry copies its name into the field, and saving under that name replaces it.
        // Editing the field afterwards leaves the list selection as it is.
        list.getSelectionModel().selectedItemProperty().addListener((observable, was, now) -> {
            if (now != null) {
                name.setText(now.name());
            }
        });
        VBox.setVgrow(list, Priority.ALWAYS);

        Label heading = new Label(existing.isEmpty()
                ? "Nothing has been saved yet."
                : "Or replace one of these:");
        heading.getStyleClass().add("form-section");

        FormBuilder form = new FormBuilder();
        form.row("Name", name);

        return new VBox(8, form.build(), heading, list);
    }

    /**
     * @return the name to save under, or {@code null} when the dialog was not confirmed
     */
    @Override
    protected String buildResult(ButtonType button) {
        // Only the confirm button yields a name, stripped of surrounding spaces. Every other way
        // of closing yields null.
        return button == confirmButton() ? name.getText().strip() : null;
    }
}
