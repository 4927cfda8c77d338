/*
 * Lets the user pick a source and a target connection and schema, a table filter and structure and
 * data options, then writes a script that would bring the target into line with the source.
 * buildContent lays out the form and calls loadConnections, which fills both connection lists and
 * loads each side's schemas. Schemas come from an open session, or from a background connect task
 * when there is none. The Compare button checks the choices, builds a ComparisonRunner request and
 * runs it as a task, with report posting per-table progress to the FX thread. finished then stores
 * the written file and target, which the three result buttons read, and enables those buttons.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.core.DrarivanException;
import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.core.config.AppPaths;
import io.drarivan.database.compare.ComparisonRunner;
import io.drarivan.database.compare.RowComparison;
import io.drarivan.database.compare.StructureComparison;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.SchemaCandidates;
import io.drarivan.query.SqlFile;
import io.drarivan.query.StatementDelimiter;
import io.drarivan.query.StatementTerminator;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.editor.QueryActions;
import io.drarivan.utils.FileManagerLauncher;
import io.drarivan.utils.HumanReadable;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Compares a source and a target connection and writes a script that would bring the target into
 * line with the source. The script is written to the exports folder, never run; once it is written
 * it can be opened, shown in the file manager, or opened in a query window.
 */
public final class CompareDatabasesDialog extends AbstractDialog<Void> {

    /**
     * Uses OTHER button data, so the dialog does not treat Compare as its confirm or cancel
     * button.
     */
    private static final ButtonType COMPARE = new ButtonType("Compare", ButtonBar.ButtonData.OTHER);

    private final UiContext ui;
    /**
     * Holds Connection records; the combo shows each record's name, and lookups use its profile
     * id.
     */
    private final ComboBox<Connection> sourceConnection = new ComboBox<>();
    private final ComboBox<String> sourceSchema = new ComboBox<>();
    private final ComboBox<Connection> targetConnection = new ComboBox<>();
    private final ComboBox<String> targetSchema = new ComboBox<>();
    /**
     * The text is passed to the request exactly as typed; the runner does the splitting and
     * wildcard matching.
     */
    private final TextField tables = new TextField();
    /**
     * Read inside the terminator lambda each time a statement is terminated, not captured once
     * when Compare is pressed.
     */
    private final ComboBox<StatementDelimiter> delimiter = new ComboBox<>();
    private final CheckBox compareStructure = new CheckBox("Compare structure");
    private final CheckBox createTables = new CheckBox("Create missing tables");
    private final CheckBox addColumns = new CheckBox("Add missing columns");
    private final CheckBox widenColumns = new CheckBox("Widen columns that are too narrow");
    private final CheckBox addIndexes = new CheckBox("Add missing indexes");
    private final CheckBox addForeignKeys = new CheckBox("Add missing foreign keys");
    private final CheckBox compareSizes = new CheckBox("Compare column sizes");
    private final CheckBox compareDefaults = new CheckBox("Compare column defaults");
    private final CheckBox compareForeignKeys = new CheckBox("Compare foreign keys");
    private final CheckBox compareData = new CheckBox("Compare data, matched on the primary key");
    private final CheckBox insertMissing = new CheckBox("Insert rows the source has and the target does not");
    private final CheckBox updateDifferent = new CheckBox("Update rows whose values differ");
    private final CheckBox deleteExtra = new CheckBox("Delete rows the target has and the source does not");
    private final ProgressBar progress = new ProgressBar(0);
    private final Label progressText = new Label();
    private final MessageArea status = new MessageArea();

    /** The file the run wrote, held for the buttons and for opening in the editor. */
    private Path written;
    /** Its size in bytes. */
    private long writtenBytes;
    /** The profile id of the target connection the script was written for. */
    private String writtenTarget;

    /**
     * Created in buildContent, so they are null until it runs; setButtons and finished assume they
     * exist.
     */
    private Button openFile;
    private Button showFolder;
    private Button toEditor;

    public CompareDatabasesDialog(UiContext ui) {
        super("Compare Databases");
        this.ui = ui;
    }

    @Override
    protected List<ButtonType> buildButtons() {
        // Compare is registered in buildContent as a button that keeps the dialog open.
        return List.of(COMPARE, ButtonType.CLOSE);
    }

    @Override
    protected ButtonType confirmButton() {
        // No button acts as the default.
        return null;
    }

    @Override
    protected Node buildContent() {
        // The fixed preferred size leaves room for the two option groups side by side above the
        // progress and status area.
        setPreferredSize(940, 780);
        setHeader("The script is generated, never run. Source is copied from; target is the one it would change.");

        // Compare runs without closing the dialog, so its results and the buttons that act on them
        // stay on screen.
        registerNonClosingButton(COMPARE, this::compare);

        tables.setPromptText("Tables \u2014 empty for all, or tbl_*, ICSR1A00, *_history");

        // The bar fills the width, and it is both invisible and unmanaged so it takes no layout
        // space until a run shows it.
        progress.setMaxWidth(Double.MAX_VALUE);
        progress.setVisible(false);
        progress.setManaged(false);
        progressText.getStyleClass().add("status-detail");

        // By default every structure sub-option is on except comparing column defaults.
        compareStructure.setSelected(true);
        createTables.setSelected(true);
        addColumns.setSelected(true);
        widenColumns.setSelected(true);
        addIndexes.setSelected(true);
        addForeignKeys.setSelected(true);
        compareSizes.setSelected(true);
        compareForeignKeys.setSelected(true);
        compareDefaults.setSelected(false);
        compareSizes.setTooltip(new Tooltip(
                "Unticked, a column that is wider or narrower is not a difference."));
        compareDefaults.setTooltip(new Tooltip(
                "Compared as text, with brackets and case ignored. Never written: one "
                        + "product's GETDATE() is not another's."));
        compareForeignKeys.setTooltip(new Tooltip(
                "Keys are matched on the columns they are defined on and the columns they point "
                        + "at, never on their names."));
        // Data comparison is off by default; when turned on it inserts and updates, but deleting
        // extra rows must be ticked on purpose.
        compareData.setSelected(false);
        insertMissing.setSelected(true);
        updateDifferent.setSelected(true);
        deleteExtra.setSelected(false);

        FormBuilder where = new FormBuilder();
        where.section("Source \u2014 copied from");
        where.row("Connection", sourceConnection);
        where.row("Schema", sourceSchema);
        where.section("Target \u2014 brought into line");
        where.row("Connection", targetConnection);
        where.row("Schema", targetSchema);
        where.section("Tables");
        where.row("Include", tables,
                "Names and patterns, separated by commas. Both * and % work as the wildcard; "
                        + "empty means every table.");
        // Every delimiter value is offered, and semicolon is preselected so the request never
        // starts with a null delimiter.
        delimiter.getItems().setAll(StatementDelimiter.values());
        delimiter.setValue(StatementDelimiter.SEMICOLON);
        where.row("Statement separator", delimiter, "How the script separates its statements. GO for sqlcmd batches.");

        // Structure options and data options, side by side.
        VBox structure = optionGroup(compareStructure,
                compareSizes, compareDefaults, compareForeignKeys,
                createTables, addColumns, widenColumns, addIndexes, addForeignKeys);
        // A fixed maximum width with wrapping keeps this hint from widening the structure column.
        Label warning = new Label("Narrowing a column, changing its type and dropping anything are "
                + "reported but never written. Keys are matched on what they are defined on, not "
                + "on their names, and two products are compared on the type JDBC gives them rather "
                + "than on the name each vendor uses.");
        warning.getStyleClass().add("form-hint");
        warning.setWrapText(true);
        warning.setMaxWidth(360);
        structure.getChildren().add(warning);

        VBox data = optionGroup(compareData, insertMissing, updateDifferent, deleteExtra);
        Label keyNote = new Label("Rows are matched on the primary key. A table without one is "
                + "skipped and said so.");
        keyNote.getStyleClass().add("form-hint");
        keyNote.setWrapText(true);
        keyNote.setMaxWidth(360);
        data.getChildren().add(keyNote);

        // Both groups grow equally, so spare width is split between structure and data options.
        HBox groups = new HBox(24, structure, data);
        groups.setPadding(new Insets(4, 0, 0, 0));
        HBox.setHgrow(structure, Priority.ALWAYS);
        HBox.setHgrow(data, Priority.ALWAYS);

        VBox top = new VBox(6, where.build(), groups);
        top.setPadding(new Insets(4));

        // loadConnections touches only the connection and schema combos and the status area, so it
        // can run before the action buttons below are made.
        loadConnections();

        // The three result buttons start disabled and are enabled only by finished, once a script
        // exists.
        openFile = new Button("Open the script");
        openFile.setOnAction(event -> openWritten());
        openFile.setDisable(true);
        showFolder = new Button("Show in the file manager");
        showFolder.setOnAction(event -> revealWritten());
        showFolder.setDisable(true);
        toEditor = new Button("Open in a query window");
        toEditor.setOnAction(event -> openInEditor());
        toEditor.setDisable(true);
        HBox actions = new HBox(6, openFile, toEditor, showFolder);
        actions.setPadding(new Insets(8, 0, 0, 0));

        // Only the options scroll; progress, result buttons and status stay fixed at the bottom of
        // the BorderPane.
        ScrollPane options = new ScrollPane(top);
        options.setFitToWidth(true);
        options.getStyleClass().add("form-scroll");

        VBox bottom = new VBox(4, progressText, progress, actions, status);
        bottom.setPadding(new Insets(6, 2, 0, 2));

        BorderPane content = new BorderPane(options);
        content.setBottom(bottom);
        return content;
    }

    @Override
    protected Void buildResult(ButtonType button) {
        // The dialog produces no value; its work is the file written by a run.
        return null;
    }

    /**
     * Puts the heading checkbox first and each child in its own indented row, then binds every
     * child's disable state to the heading.
     */
    private static VBox optionGroup(CheckBox heading, CheckBox... children) {
        heading.getStyleClass().add("option-heading");
        heading.setWrapText(true);
        VBox group = new VBox(4);
        group.getChildren().add(heading);
        for (CheckBox child : children) {
            child.setWrapText(true);
            HBox row = new HBox(child);
            // Indented under the heading.
            row.setPadding(new Insets(0, 0, 0, 20));
            group.getChildren().add(row);
        }
        // With the binding, unticking Compare data greys out its three children but keeps their
        // ticks; compare still reads them, and the request's data flag is false.
        bindTo(heading, children);
        return group;
    }

    private static void bindTo(CheckBox parent, CheckBox... children) {
        for (CheckBox child : children) {
            // A bound property cannot be set directly, so any later setDisable on a child would
            // fail while this binding holds.
            child.disableProperty().bind(parent.selectedProperty().not());
        }
    }

    /**
     * Maps every stored profile to a Connection of id and display name, and gives the same list to
     * both sides.
     */
    private void loadConnections() {
        List<Connection> all = ui.application().require(ConnectionProfileStore.class).all().stream()
                .map(profile -> new Connection(profile.getId(), profile.displayName()))
                .toList();
        sourceConnection.getItems().setAll(all);
        targetConnection.getItems().setAll(all);
        // With no profiles the method returns before attaching handlers or loading schemas, so
        // both sessions stay empty and compare refuses to run.
        if (all.isEmpty()) {
            status.showFailure("There are no connections to compare. Create one first.");
            return;
        }
        sourceConnection.getSelectionModel().selectFirst();
        // The target starts on a different connection when there is more than one.
        targetConnection.getSelectionModel().select(all.size() > 1 ? 1 : 0);
        // The handlers are attached after the initial selection, so the two explicit loads below
        // do the first fill, and later choices reload that side's schemas.
        sourceConnection.setOnAction(event -> loadSchemas(sourceConnection, sourceSchema));
        targetConnection.setOnAction(event -> loadSchemas(targetConnection, targetSchema));
        loadSchemas(sourceConnection, sourceSchema);
        loadSchemas(targetConnection, targetSchema);
    }

    /**
     * Returns without change when nothing is selected.
     */
    private void loadSchemas(ComboBox<Connection> connection, ComboBox<String> schema) {
        Connection selected = connection.getValue();
        if (selected == null) {
            return;
        }
        // Reuse an open session; otherwise connect first.
        Optional<DatabaseSession> session = session(connection);
        if (session.isPresent()) {
            showSchemas(session.get(), schema);
            return;
        }
        connectThenLoad(selected, schema);
    }

    private void showSchemas(DatabaseSession open, ComboBox<String> schema) {
        // Copied into an ArrayList so removeIf can edit it; if nothing is left, selectFirst
        // selects nothing and the schema value stays null.
        List<String> candidates = new ArrayList<>(SchemaCandidates.forSession(open, ""));
        // An empty schema name is not offered in the list.
        candidates.removeIf(String::isEmpty);
        schema.getItems().setAll(candidates);
        schema.getSelectionModel().selectFirst();
    }

    /**
     * Looks the profile up again by id, since it may have been deleted after the list was filled.
     */
    private void connectThenLoad(Connection connection, ComboBox<String> schema) {
        ConnectionProfile profile = ui.application().require(ConnectionProfileStore.class)
                .find(connection.profileId()).orElse(null);
        if (profile == null) {
            status.showFailure("That connection no longer exists.");
            return;
        }
        status.showProgress("Connecting to " + connection.name() + "\u2026");
        // Connecting runs as a background task; success clears the status and fills this side's
        // schema list, failure names the connection and the cause, and the last callback also
        // clears the message.
        TaskHandle<DatabaseSession> handle = ui.tasks()
                .submit("Connect " + connection.name(),
                        () -> ui.application().require(ConnectionManager.class).connect(profile));
        FxTasks.onFx(handle.future(),
                opened -> {
                    status.clearMessage();
                    showSchemas(opened, schema);
                },
                error -> status.showFailure("Cannot connect to " + connection.name() + ": "
                        + FxTasks.unwrap(error).getMessage()),
                () -> status.clearMessage());
    }

    /**
     * Finds an already-open session for the selected profile id; it never connects, and gives
     * empty when nothing is selected.
     */
    private Optional<DatabaseSession> session(ComboBox<Connection> choice) {
        Connection selected = choice.getValue();
        return selected == null
                ? Optional.empty()
                : ui.application().require(ConnectionManager.class).session(selected.profileId());
    }

    private void compare() {
        // Checks run in order: both sides have an open session, at least one comparison kind is
        // ticked, and the two sides are not the same schema.
        DatabaseSession source = session(sourceConnection).orElse(null);
        DatabaseSession target = session(targetConnection).orElse(null);
        if (source == null || target == null) {
            status.showFailure("Choose a connection on both sides. One of them is not open \u2014 select "
                    + "it again to connect.");
            return;
        }
        if (!compareStructure.isSelected() && !compareData.isSelected()) {
            status.showFailure("Nothing is selected to compare.");
            return;
        }
        // Same session object means the same connection; choosing schemas sales and dbo on one
        // connection passes, and so does a null source schema.
        if (source == target && sourceSchema.getValue() != null
                && sourceSchema.getValue().equals(targetSchema.getValue())) {
            status.showFailure("Source and target are the same schema of the same connection.");
            return;
        }

        // Named after the target connection and the time of the run.
        Path file = ui.application().paths().exports().resolve("compare_"
                + AppPaths.sanitize(target.profile().displayName()) + "_"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".sql");

        // Both catalogs are given as empty strings, and the row options carry a lambda that ends
        // each generated statement with the chosen delimiter.
        ComparisonRunner.Request request = new ComparisonRunner.Request(source, "", sourceSchema.getValue(),
                target, "", targetSchema.getValue(), tables.getText(), compareStructure.isSelected(),
                new StructureComparison.Options(createTables.isSelected(), addColumns.isSelected(),
                        widenColumns.isSelected(), addIndexes.isSelected(), addForeignKeys.isSelected(),
                        compareSizes.isSelected(), compareDefaults.isSelected(), compareForeignKeys.isSelected()),
                compareData.isSelected(),
                new RowComparison.Options(insertMissing.isSelected(), updateDifferent.isSelected(),
                        deleteExtra.isSelected(), statement -> StatementTerminator.apply(statement, delimiter.getValue())),
                file);

        // Disables the result buttons, so a previous run's file cannot be opened while a new one
        // is being written; -1 makes the bar indeterminate until the first table report.
        setBusy(true);
        setButtons(false);
        progress.setVisible(true);
        progress.setManaged(true);
        progress.setProgress(-1);
        progressText.setText("Writing results to " + file.getFileName() + " - reading both schemas\u2026");
        status.showProgress("Comparing\u2026");

        ComparisonRunner runner = new ComparisonRunner(ui.application().require(StatementExecutor.class),
                ui.application().require(MetadataService.class));
        // The runner calls report for each table from the task thread; the request and runner are
        // built here, on the FX thread.
        TaskHandle<ComparisonRunner.Result> handle = ui.tasks()
                .submit("Compare databases", () -> runner.run(request, this::report));
        FxTasks.onFx(handle.future(),
                outcome -> {
                    setBusy(false);
                    // The target id is recorded only on success; openInEditor needs it together
                    // with the written file.
                    writtenTarget = target.profile().getId();
                    finished(outcome);
                },
                error -> {
                    // On failure the progress area is hidden again and the result buttons stay
                    // disabled; a DrarivanException shows its userMessage, and any other error
                    // shows its message, printed as null when it has none.
                    setBusy(false);
                    progress.setVisible(false);
                    progress.setManaged(false);
                    progressText.setText("");
                    status.showFailure(FxTasks.unwrap(error) instanceof DrarivanException drarivan
                            ? drarivan.userMessage() : String.valueOf(FxTasks.unwrap(error).getMessage()));
                });
    }

    /**
     * Called once per table from the comparison thread, and posted to the FX thread, which owns the
     * progress controls.
     */
    private void report(String table, int number, int total, long bytes) {
        Platform.runLater(() -> {
            // Counts tables finished before this one: table 3 of 10 shows 0.2; when total is 0 the
            // bar shows 0 rather than dividing by zero.
            progress.setProgress(total == 0 ? 0 : (double) (number - 1) / total);
            progressText.setText("Comparing " + table + "  (" + number + " of " + total + ")  -  writing to "
                    + written(bytes));
        });
    }

    private String written(long bytes) {
        // Formats the running byte count, for example as the results file size so far.
        return "results file, " + HumanReadable.bytes(bytes) + " so far";
    }

    private void finished(ComparisonRunner.Result result) {
        // Stores the file, which runOnFile and openInEditor read later, and its size.
        written = result.file();
        writtenBytes = result.bytes();
        progress.setProgress(1);
        progressText.setText("Written to " + result.file() + "   (" + HumanReadable.bytes(result.bytes()) + ")");
        // All three buttons are enabled first, then the size check may disable the editor button
        // again; the opposite order would undo the check.
        setButtons(true);
        // Scripts over 20 MiB are not offered to the query window.
        toEditor.setDisable(result.bytes() > 20971520L);

        // The summary comes first, with each note on its own line below it.
        String message = result.summary();
        if (!result.notes().isEmpty()) {
            message = message + "\n" + String.join("\n", result.notes());
        }
        status.showSuccess(message);
    }

    /**
     * One flag drives all three result buttons together.
     */
    private void setButtons(boolean enabled) {
        openFile.setDisable(!enabled);
        showFolder.setDisable(!enabled);
        toEditor.setDisable(!enabled);
    }

    private void openWritten() {
        // Opens the script itself, while revealWritten below opens its parent folder.
        runOnFile(() -> FileManagerLauncher.openFile(written));
    }

    private void revealWritten() {
        runOnFile(() -> FileManagerLauncher.open(written.getParent()));
    }

    /**
     * Does nothing before a run has written a file; the task returns the path only because submit
     * expects a value, and success is ignored.
     */
    private void runOnFile(FileAction action) {
        if (written == null) {
            return;
        }
        // Launched off the FX thread so a slow launch does not freeze the window.
        TaskHandle<Path> handle = ui.tasks().submit("Open the comparison", () -> {
            action.run();
            return written;
        });
        FxTasks.onFx(handle.future(),
                ignored -> {},
                error -> status.showFailure("Cannot open " + written + ": "
                        + FxTasks.unwrap(error).getMessage()));
    }

    /**
     * Opens the written script in a query window on the target connection and closes the dialog.
     */
    private void openInEditor() {
        // Copied to a local for the lambda; the file is read on the FX thread, and if no
        // QueryActions is registered nothing happens and the dialog stays open.
        String target = writtenTarget;
        if (written == null || target == null) {
            return;
        }
        try {
            String sql = SqlFile.read(written);
            ui.application().find(QueryActions.class).ifPresent(actions -> {
                actions.openQuery(target, "", sql);
                // The dialog closes only after the query window has been asked to open.
                close(null);
            });
        } catch (IOException | RuntimeException e) {
            // Catching runtime exceptions too keeps a failed read or open in the status area
            // instead of leaving the button's handler.
            status.showFailure("Cannot open the script: " + e.getMessage());
        }
    }

    /**
     * As a record, two entries are equal only when both id and name match; toString is what the
     * combo displays.
     */
    private record Connection(String profileId, String name) {
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Like Runnable but allowed to throw IOException, so the launcher calls can throw it inside
     * the task, where onFx reports it.
     */
    @FunctionalInterface
    private interface FileAction {
        void run() throws IOException;
    }
}
