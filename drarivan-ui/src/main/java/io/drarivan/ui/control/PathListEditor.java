package io.drarivan.ui.control;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * An editable, ordered list of file paths.
 * <p>
 * The {@code Add} button opens a file chooser filtered to {@code extensions} (with an "All files" fallback) and can
 * take several files at once; they are appended in the order chosen, skipping any already listed. {@code Up} and
 * {@code Down} move the selected entry, so the order is shown and controllable.
 */
public final class PathListEditor extends BorderPane
{

    /**
     * The ListView shows this list directly, so every edit to it appears on screen without further
     * calls.
     */
    private final ObservableList<String> paths = FXCollections.observableArrayList();
    private final ListView<String> list = new ListView<>(paths);
    private final FileChooser.ExtensionFilter filter;
    private final String chooserTitle;
    /**
     * A no-op default means the listener can be run without a null check.
     */
    private Runnable changeListener = () -> { };

    public PathListEditor(String chooserTitle, String filterDescription, String... extensions)
    {
        this.chooserTitle = chooserTitle;
        this.filter = new FileChooser.ExtensionFilter(filterDescription, extensions);
        getStyleClass().add("path-list-editor");

        list.setPrefHeight(120);
        // Several rows can be selected for Remove, but Up and Down move only the row at
        // getSelectedIndex.
        list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        list.setCellFactory(view -> new PathCell());
        setCenter(list);

        var add = new Button("Add…");
        add.setMaxWidth(Double.MAX_VALUE);
        add.setOnAction(event -> chooseFiles());

        var remove = new Button("Remove");
        remove.setMaxWidth(Double.MAX_VALUE);
        remove.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        remove.setOnAction(event -> removeSelected());

        var up = new Button("Up");
        up.setMaxWidth(Double.MAX_VALUE);
        up.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        up.setOnAction(event -> move(-1));

        var down = new Button("Down");
        down.setMaxWidth(Double.MAX_VALUE);
        down.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        down.setOnAction(event -> move(+1));

        var buttons = new VBox(6, add, remove, up, down);
        buttons.setPadding(new Insets(0, 0, 0, 8));
        setRight(buttons);

        // The field is read on each change, so a listener set later with setOnChanged still takes
        // effect.
        paths.addListener((javafx.collections.ListChangeListener<String>) change -> changeListener.run());
    }

    /** The live, editable list. */
    public ObservableList<String> paths()
    {
        return paths;
    }

    /** Replaces the contents without firing the change listener once per entry. */
    public void setPaths(Collection<String> values)
    {
        // setAll reports a single change, so the listener runs once. A null collection clears the
        // list.
        paths.setAll(values == null ? List.of() : values);
    }

    /** @param listener called after every change, including ones made by this editor and by those setting the paths. */
    public void setOnChanged(Runnable listener)
    {
        // Null puts back the no-op, so the field is never null.
        this.changeListener = listener == null ? () -> { } : listener;
    }

    private void chooseFiles()
    {
        var chooser = new FileChooser();
        chooser.setTitle(chooserTitle);
        chooser.getExtensionFilters().addAll(filter, new FileChooser.ExtensionFilter("All files", "*.*"));
        lastUsedDirectory().ifPresent(chooser::setInitialDirectory);

        // With no scene yet, the dialog opens without an owner window.
        var owner = getScene() == null ? null : getScene().getWindow();
        var chosen = chooser.showOpenMultipleDialog(owner);
        // The dialog returns null when it is cancelled.
        if (chosen == null)
        {
            return;
        }
        for (var file : chosen)
        {
            // Duplicates are found by comparing absolute path strings. Each file that is added
            // runs the listener once.
            var path = file.getAbsolutePath();
            if (!paths.contains(path))
            {
                paths.add(path);
            }
        }
    }

    private void removeSelected()
    {
        // The selected items are copied first because removing rows changes the selection's live
        // list while removeAll is still reading it.
        paths.removeAll(java.util.List.copyOf(list.getSelectionModel().getSelectedItems()));
    }

    private void move(int offset)
    {
        var index = list.getSelectionModel().getSelectedIndex();
        var target = index + offset;
        // Moves off either end are ignored. For example, index 0 moving -1 gives target -1, and
        // the last row moving +1 gives target == size.
        if (index < 0 || target < 0 || target >= paths.size())
        {
            return;
        }
        // The move is a remove followed by an add, so the change listener runs twice for each
        // move.
        var moved = paths.remove(index);
        paths.add(target, moved);
        // The row is selected again at its new place so that repeated clicks keep moving the same
        // entry.
        list.getSelectionModel().select(target);
    }

    /** The directory of the last entry in the list, so the next chooser opens where that file is. */
    private Optional<File> lastUsedDirectory()
    {
        if (paths.isEmpty())
        {
            return Optional.empty();
        }
        var parent = Path.of(paths.getLast()).getParent();
        // A bare file name has no parent, and a directory deleted since the file was added is
        // skipped.
        return parent != null && Files.isDirectory(parent) ? Optional.of(parent.toFile()) : Optional.empty();
    }

    /**
     * Shows the file name first with its directory after it, and marks an entry whose file does not exist with the
     * {@code missing-file} style class and a tooltip saying so.
     */
    private static final class PathCell extends ListCell<String>
    {
        @Override
        protected void updateItem(String path, boolean empty)
        {
            super.updateItem(path, empty);
            // Cells are reused, so an empty cell must clear the text, tooltip and mark left by an
            // earlier item.
            if (empty || path == null)
            {
                setText(null);
                setTooltip(null);
                getStyleClass().remove("missing-file");
                return;
            }
            var file = Path.of(path);
            // For example, "/data/a.sql" is shown as "a.sql  —  /data".
            setText(file.getFileName() + "  —  " + file.getParent());
            setTooltip(new Tooltip(path));

            // Existence is only checked when the cell is updated. A file deleted later is not
            // marked until the row is redrawn.
            boolean missing = !Files.isRegularFile(file);
            // The class is removed before it may be added, so a reused cell never keeps a stale
            // mark or gets the class twice.
            getStyleClass().remove("missing-file");
            if (missing)
            {
                getStyleClass().add("missing-file");
                setTooltip(new Tooltip(path + "\nThis file does not exist."));
            }
        }
    }
}
