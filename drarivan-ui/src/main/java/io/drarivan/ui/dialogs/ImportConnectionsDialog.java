/*
 * Reads a connection list through LegacyConnectionImport, lists each entry as a tickable Row in a
 * table, and on Import writes the ticked, usable profiles into the ConnectionProfileStore. Browse
 * leads through choose, read and show; Import leads through save, which closes the dialog itself.
 * setBusy is kept true while no usable entry is loaded. The saved field is shared between save and
 * buildResult, so the dialog's result is the number of profiles written by the last save, or 0 if
 * Import never ran.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.database.connection.LegacyConnectionImport;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.shell.MainWindow;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Pulls the connections of the previous tool into Drarivan.
 *
 * <p>A file is picked with the Browse button, what was found is listed in a
 * table so it can be checked before anything is written, and only Import
 * saves. A row that could not be used is shown with why, so a line that read
 * wrong does not vanish without a word.
 */
public final class ImportConnectionsDialog extends AbstractDialog<Integer> {

    /**
     * One instance is used for buildButtons, confirmButton and registerNonClosingButton, so all
     * three refer to the same button.
     */
    private static final ButtonType IMPORT = new ButtonType("Import", ButtonBar.ButtonData.OK_DONE);

    private final UiContext ui;

    private final MessageArea status = new MessageArea();
    private final TableView<Row> rows = new TableView<>();
    private final TextField file = new TextField();
    private final CheckBox skipExisting = new CheckBox("Skip a connection whose name is taken");

    /**
     * Set only by save and returned by buildResult, so a cancelled dialog yields 0.
     */
    private int saved;

    public ImportConnectionsDialog(UiContext ui) {
        super("Import Connections");
        this.ui = ui;
    }

    @Override
    protected List<ButtonType> buildButtons() {
        return List.of(IMPORT, ButtonType.CANCEL);
    }

    @Override
    protected ButtonType confirmButton() {
        return IMPORT;
    }

    @Override
    protected Integer buildResult(ButtonType button) {
        return saved;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(1000, 640);
        setHeader("""
                Reads the connection list of the previous tool: one JSON object per line.
                Nothing is saved until Import is pressed.""");

        file.setPromptText("Choose the file to read…");
        // Not editable, so the path shown always comes from the file chooser.
        file.setEditable(false);
        HBox.setHgrow(file, Priority.ALWAYS);
        Button browse = new Button("Browse…");
        browse.setOnAction(event -> choose());
        HBox chooser = new HBox(6, file, browse);

        rows.getColumns().add(chosenColumn());
        rows.getColumns().add(column("Name", 200, Row::getName));
        rows.getColumns().add(column("Folder", 160, Row::getFolder));
        rows.getColumns().add(column("URL", 300, Row::getUrl));
        rows.getColumns().add(column("Notes", 300, Row::getNotes));
        rows.setEditable(true);
        rows.setPlaceholder(new Label("Choose a file to see what is in it."));

        skipExisting.setSelected(true);

        VBox content = new VBox(8, chooser, rows, skipExisting);
        VBox.setVgrow(rows, Priority.ALWAYS);
        content.setPadding(new Insets(4, 0, 0, 0));

        // Registered as non-closing, so pressing Import runs save and nothing else; save calls
        // close(saved) when it is done.
        registerNonClosingButton(IMPORT, this::save);
        // Starts busy because no file has been read yet; show clears this once a read finds at
        // least one usable entry.
        setBusy(true);

        BorderPane pane = new BorderPane(content);
        pane.setBottom(status);
        return pane;
    }

    private TableColumn<Row, Boolean> chosenColumn() {
        TableColumn<Row, Boolean> column = new TableColumn<>("Import");
        // Returns the row's own property rather than a copy, so ticking a box writes into
        // Row.chosen, which save later reads.
        column.setCellValueFactory(cell -> cell.getValue().chosenProperty());
        column.setCellFactory(CheckBoxTableCell.forTableColumn(column));
        column.setEditable(true);
        column.setPrefWidth(70);
        return column;
    }

    private static TableColumn<Row, String> column(String title, int width, Function<Row, String> read) {
        TableColumn<Row, String> column = new TableColumn<>(title);
        // Wraps a fresh property around the current value; these columns are shown but never
        // edited.
        column.setCellValueFactory(cell -> new SimpleStringProperty(read.apply(cell.getValue())));
        column.setPrefWidth(width);
        return column;
    }

    private void choose() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Connection list to read");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Connection lists", "*.json", "*.txt"),
                new FileChooser.ExtensionFilter("Every file", "*.*"));
        File picked = chooser.showOpenDialog(ui.primaryStage());
        // Null means the chooser was cancelled, and the current file and rows are left as they
        // are.
        if (picked != null) {
            read(picked.toPath());
        }
    }

    private void read(Path path) {
        file.setText(path.toString());
        try (Reader source = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            show(LegacyConnectionImport.read(source));
        } catch (IOException | RuntimeException e) {
            // Clears the rows and sets busy again so rows from an earlier file cannot be imported
            // after a failed read.
            rows.setItems(FXCollections.observableArrayList());
            setBusy(true);
            status.showFailure("Cannot read " + path.getFileName() + ": " + e.getMessage());
        }
    }

    private void show(LegacyConnectionImport.Outcome outcome) {
        List<Row> found = new ArrayList<>();
        outcome.entries().forEach(entry -> found.add(new Row(entry)));
        rows.setItems(FXCollections.observableArrayList(found));
        rows.setPlaceholder(new Label("The file held nothing that looks like a connection."));

        long usable = outcome.usable();
        setBusy(usable == 0);
        // Lines that produced no usable entry, e.g. 10 lines with 7 usable gives "7 connection(s)
        // read, 3 line(s) could not be used".
        long unusable = outcome.lines() - usable;
        status.showSuccess(usable + " connection(s) read"
                + (unusable > 0 ? ", " + unusable + " line(s) could not be used" : ""));
    }

    private void save() {
        ConnectionProfileStore store = ui.application().require(ConnectionProfileStore.class);

        Set<String> taken = new HashSet<>();
        // Names are lower-cased with Locale.ROOT so the check ignores case in the same way
        // whatever the default locale is.
        store.all().forEach(existing -> taken.add(existing.getName().toLowerCase(Locale.ROOT)));

        saved = 0;
        int skipped = 0;
        for (Row row : rows.getItems()) {
            // An unusable row is passed over even if its box has been ticked.
            if (!row.chosen.get() || !row.imported.isUsable()) {
                continue;
            }
            ConnectionProfile profile = row.imported.profile();
            if (skipExisting.isSelected() && taken.contains(profile.getName().toLowerCase(Locale.ROOT))) {
                skipped++;
                continue;
            }
            store.save(profile);
            // Adding the name after saving also catches duplicates within the file: with "Prod"
            // then "prod" and skipping on, the first is saved and the second is counted as
            // skipped.
            taken.add(profile.getName().toLowerCase(Locale.ROOT));
            saved++;
        }

        String outcome = "Imported " + saved + " connection(s)"
                + (skipped > 0 ? ", skipped " + skipped + " already there" : "");
        // If no main window is found, the navigator and status bar are left untouched, but the
        // dialog still closes with the count.
        ui.application().find(MainWindow.class).ifPresent(window -> {
            window.navigator().refresh();
            window.statusBar().setMessage(outcome);
        });
        close(saved);
    }

    /** One line of the file, shown and ticked for import. */
    public static final class Row {

        private final LegacyConnectionImport.Imported imported;
        private final SimpleBooleanProperty chosen;

        Row(LegacyConnectionImport.Imported imported) {
            this.imported = imported;
            // Usable entries start ticked and failed ones unticked, so pressing Import right away
            // saves every usable entry.
            this.chosen = new SimpleBooleanProperty(imported.isUsable());
        }

        public SimpleBooleanProperty chosenProperty() {
            return chosen;
        }

        public String getName() {
            return imported.name();
        }

        public String getFolder() {
            return imported.isUsable() ? imported.profile().getFolder() : "";
        }

        public String getUrl() {
            return imported.isUsable() ? imported.profile().getUrl() : "";
        }

        public String getNotes() {
            // For a failed row this column shows why it failed instead of its notes.
            return imported.isUsable() ? String.join("; ", imported.notes()) : imported.failure();
        }
    }
}
