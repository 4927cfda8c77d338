/*
 * Collects an export request from a form and runs DatabaseExport as a background task on the open
 * session, keeping the dialog open while it runs. start checks the connection, the schema and the
 * chosen parts, builds the request and switches the Export and Stop buttons. Progress reported on
 * the task thread is posted to the FX thread. The task's outcome, failure or stop is shown in the
 * status area. Two fields carry state between these steps: running, the handle stop cancels
 * through, and written, the file copyPath offers once an export finishes. The session is looked up
 * again on each use, so a connection closed after the dialog opened is caught when the export
 * starts.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.SchemaCandidates;
import io.drarivan.export.DatabaseExport;
import io.drarivan.export.ScriptSeparator;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.ClipboardSupport;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.utils.FileManagerLauncher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * What to write, and where it goes.
 *
 * <p>The dialog stays open while the export runs, so that it can be stopped,
 * the path of what was written can be copied, and a failure can be read.
 */
public final class ExportDatabaseDialog extends AbstractDialog<Void> {

    /**
     * Borrowing OK's and Cancel's button data places Export and Stop where the platform's button
     * bar puts those two buttons.
     */
    private static final ButtonType EXPORT = new ButtonType("Export", ButtonType.OK.getButtonData());
    private static final ButtonType STOP = new ButtonType("Stop", ButtonType.CANCEL.getButtonData());

    private final UiContext ui;
    private final String profileId;
    /**
     * Never null: the constructor turns a null catalog into an empty string before it reaches the
     * export.
     */
    private final String catalog;

    private final ComboBox<String> schemaChoice = new ComboBox<>();
    private final TextField tablesField = new TextField();
    private final TextField viewsField = new TextField();
    private final TextField routinesField = new TextField();
    private final ComboBox<ScriptSeparator> separator = new ComboBox<>();
    private final ComboBox<DatabaseFamily> target = new ComboBox<>();
    private final TextField targetSchema = new TextField();
    /**
     * A LinkedHashMap keeps the parts in enum order, so the checkboxes appear in that order and
     * start walks them the same way.
     */
    private final Map<DatabaseExport.Part, CheckBox> parts = new LinkedHashMap<>();
    /**
     * From 0 to 10,000,000 rows, starting at 0, which the form's hint describes as every row; the
     * arrows step by 1000.
     */
    private final Spinner<Integer> rowsPerTable = new Spinner<>(0, 10_000_000, 0, 1000);
    private final CheckBox filePerObject = new CheckBox("One file per table, in a folder of their own");
    private final CheckBox skipLog = new CheckBox("Skip the log — record only what could not be exported");
    private final ProgressBar progress = new ProgressBar(0);
    private final Label progressText = new Label();
    private final MessageArea status = new MessageArea();

    /**
     * Set by start and kept after the task ends; stop cancels through it.
     */
    private TaskHandle<DatabaseExport.Outcome> running;
    /**
     * The file of the last finished export: cleared at each start and set only from a returned
     * outcome, so a failure or a stop callback leaves it null.
     */
    private Path written;

    public ExportDatabaseDialog(UiContext ui, String profileId, String catalog) {
        super(ConnectionLabel.titled("Export Database", ui, profileId, catalog));
        this.ui = ui;
        this.profileId = profileId;
        this.catalog = catalog == null ? "" : catalog;
    }

    @Override
    protected List<ButtonType> buildButtons() {
        // Only Close shuts the dialog; Export and Stop are registered as non-closing in
        // buildContent.
        return List.of(EXPORT, STOP, ButtonType.CLOSE);
    }

    @Override
    protected ButtonType confirmButton() {
        // Export keeps the dialog open; there is nothing to return.
        return null;
    }

    @Override
    protected Void buildResult(ButtonType button) {
        // Always null: the dialog's work is the export itself, not a returned value.
        return null;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(760, 560);
        setHeader("Writes the schema to one script, in an order it can be run in: tables before the rows that go into them,"
                + " and both before the views that read them.\nThe script is generated, never run.");

        // Non-closing buttons run their action and leave the dialog open, which is what lets Stop
        // reach a running export.
        registerNonClosingButton(EXPORT, this::start);
        registerNonClosingButton(STOP, this::stop);
        // Stop stays disabled until an export runs; start and idle switch the two buttons.
        setButtonDisabled(STOP, true);

        tablesField.setPromptText("empty for all, or CFG_*, ORDERS, !*_HIST");
        viewsField.setPromptText("empty for all, or V_*, !V_REPORT_*");
        routinesField.setPromptText("empty for all, or SP_*, !*_TEST");
        targetSchema.setPromptText("empty to keep the schema it was read from");
        rowsPerTable.setEditable(true);
        rowsPerTable.setPrefWidth(120);

        target.getItems().setAll(DatabaseFamily.SQLSERVER, DatabaseFamily.ORACLE,
                DatabaseFamily.POSTGRESQL, DatabaseFamily.MYSQL, DatabaseFamily.MARIADB,
                DatabaseFamily.DB2, DatabaseFamily.H2);
        // Shows each family by its display name; the combo is never made editable, so fromString
        // has no text to convert.
        target.setConverter(new StringConverter<>() {
            @Override
            public String toString(DatabaseFamily value) {
                return value == null ? "" : value.displayName();
            }

            @Override
            public DatabaseFamily fromString(String text) {
                return null;
            }
        });
        // Preselects the open connection's family; with no session the choice stays empty, and the
        // request carries a null target.
        session().map(DatabaseSession::family).ifPresent(target::setValue);
        // The handler is installed after the initial value is set, so it does not run for that
        // value; the separator's first value is set on its own below.
        target.setOnAction(event -> {
            if (target.getValue() != null) {
                // Follow the target; the operator can still choose differently.
                separator.setValue(ScriptSeparator.forFamily(target.getValue()));
            }
        });

        separator.getItems().setAll(ScriptSeparator.values());
        // The same choice the target handler would make, taken from the session; with no open
        // session it falls back to a semicolon.
        separator.setValue(session().map(open -> ScriptSeparator.forFamily(open.family()))
                .orElse(ScriptSeparator.SEMICOLON));

        TilePane choices = new TilePane(10, 6);
        choices.setPrefColumns(3);
        for (DatabaseExport.Part part : DatabaseExport.Part.values()) {
            CheckBox box = new CheckBox(part.toString());
            // Everything but the rows is ticked to begin with.
            box.setSelected(part != DatabaseExport.Part.DATA);
            parts.put(part, box);
            choices.getChildren().add(box);
        }

        FormBuilder form = new FormBuilder();
        form.row("Schema", schemaChoice);
        form.row("Tables", tablesField, "Names and patterns separated by commas. A name after ! is left out: *, !*_HIST writes everything but the history tables.");
        form.row("Views", viewsField, "The same, for views alone.");
        form.row("Programmability", routinesField, "The same, for procedures, functions and triggers.");
        form.row("Rows per table", rowsPerTable,
                "0 writes every row. Applies only when Data is ticked. Worth setting on a large database: "
                        + "several drivers hold a whole result set in memory whatever the fetch size says, and a cap is what bounds it.");
        form.row("Created into", targetSchema,
                "The schema the script creates into, if it is not the one it was read from. The schema itself is not created; it has to exist.");
        form.row("Written for", target,
                "The product the script is meant to run on. Column types are translated; defaults, views, "
                        + "routines and triggers are that product's own SQL and are copied as they were written.");
        form.row("Separator", separator,
                "A semicolon is what most tools split on. GO ends a SQL Server batch. A slash is what Oracle and DB2 need, "
                        + "because the body of a procedure has semicolons of its own and a semicolon separator would cut it in half at the first one.");

        filePerObject.setTooltip(new Tooltip("0001_ORDERS.sql, 0002_ORDER_LINE.sql … numbered in the order they have to run, "
                + "under a folder named for the connection and the time. For a repository, where a changed table should be a change to one file."));

        Button copyPath = new Button("Copy the path");
        copyPath.setOnAction(event -> copyPath());
        Button openFolder = new Button("Open the folder");
        openFolder.setOnAction(event -> openFolder());
        HBox actions = new HBox(6, copyPath, openFolder);
        actions.setPadding(new Insets(6, 0, 0, 0));

        progress.setMaxWidth(Double.MAX_VALUE);
        HBox progressLine = new HBox(8, progress, progressText);
        HBox.setHgrow(progress, Priority.ALWAYS);

        skipLog.setTooltip(new Tooltip("A line written and flushed per table is time spent on a record nobody reads. "
                + "What could not be exported is still reported."));
        VBox settings = new VBox(10, form.build(), new Label("Include"), choices, filePerObject, skipLog);
        ScrollPane scroller = new ScrollPane(settings);
        scroller.setFitToWidth(true);

        status.setPrefRowCount(3);

        BorderPane content = new BorderPane();
        content.setCenter(scroller);
        content.setBottom(new VBox(8, progressLine, actions, status));

        // Runs while the content is built, so a closed connection is reported in the status area
        // as soon as the dialog opens.
        loadSchemas();
        return content;
    }

    /** Fills the schema choice from the open connection. */
    private void loadSchemas() {
        // Blank names are dropped; if none remain, nothing is selected and start asks for a
        // schema.
        DatabaseSession session = session().orElse(null);
        if (session == null) {
            status.showFailure("This connection is not open.");
            return;
        }
        schemaChoice.getItems().setAll(SchemaCandidates.forSession(session, "").stream()
                .filter(name -> !name.isEmpty()).toList());
        if (!schemaChoice.getItems().isEmpty()) {
            schemaChoice.getSelectionModel().selectFirst();
        }
    }

    private Optional<DatabaseSession> session() {
        // Resolved anew on every call rather than kept, so each caller sees whether the connection
        // is open at that moment.
        return ui.application().require(ConnectionManager.class).session(profileId);
    }

    // -------------------------------------------------------------------------
    // Exporting.
    // -------------------------------------------------------------------------

    private void start() {
        // The checks run in order, each stopping at its first failure: an open connection, a
        // chosen schema, then at least one ticked part.
        DatabaseSession session = session().orElse(null);
        if (session == null) {
            status.showFailure("This connection is not open.");
            return;
        }
        String schema = schemaChoice.getValue();
        if (schema == null || schema.isBlank()) {
            status.showFailure("Choose a schema first.");
            return;
        }
        EnumSet<DatabaseExport.Part> chosen = EnumSet.noneOf(DatabaseExport.Part.class);
        parts.forEach((part, box) -> {
            if (box.isSelected()) {
                chosen.add(part);
            }
        });
        if (chosen.isEmpty()) {
            status.showFailure("Tick at least one thing to export.");
            return;
        }

        // The filter fields go in as typed, blank meaning all; a blank targetSchema keeps the
        // source schema, as its prompt says.
        DatabaseExport.Request request = new DatabaseExport.Request(schema, chosen,
                tablesField.getText(), viewsField.getText(), routinesField.getText(),
                rowsPerTable.getValue(), separator.getValue(), filePerObject.isSelected(),
                skipLog.isSelected(), target.getValue(), targetSchema.getText());
        DatabaseExport export = new DatabaseExport(ui.application().paths(),
                ui.application().require(StatementExecutor.class),
                ui.application().require(MetadataService.class));

        // Cleared so copyPath cannot offer the file of an earlier run while this one runs or after
        // it fails.
        written = null;
        progress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        progressText.setText("");
        // Export is disabled so a second run cannot start alongside this one; idle switches both
        // buttons back.
        setButtonDisabled(EXPORT, true);
        setButtonDisabled(STOP, false);
        status.showProgress("Reading the tables of " + schema + "…");

        // The task waits for its own handle, which exists only once submit has returned.
        CompletableFuture<TaskHandle<DatabaseExport.Outcome>> self = new CompletableFuture<>();
        // The body runs on a task thread and blocks in self.join() until self is completed just
        // below, so export.run receives the very handle stored in running.
        running = ui.tasks().submit("Export " + schema, () -> export.run(session, catalog,
                request, self.join(), new DatabaseExport.Progress() {
                    @Override
                    public void reading(String what) {
                        // Progress arrives on the task thread; controls are touched only on the FX
                        // thread, hence runLater.
                        Platform.runLater(() -> {
                            progress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                            progressText.setText("Reading the tables of " + what + "…");
                        });
                    }

                    @Override
                    public void at(String object, int done, int of) {
                        Platform.runLater(() -> {
                            // of is zero when there is nothing to count, which would otherwise
                            // divide by zero; 3 done of 12 shows 0.25.
                            progress.setProgress(of == 0 ? 0 : (double) done / of);
                            progressText.setText(object);
                        });
                    }
                }));
        // This must follow the assignment to running; without it, the task would wait in join
        // forever.
        self.complete(running);

        // Three callbacks follow: one for a returned outcome, one for a failure and one for a
        // stop, and each resets the buttons first with idle.
        FxTasks.onFx(running.future(), outcome -> {
            idle();
            progress.setProgress(1);
            progressText.setText("");
            written = outcome.file();
            // A stopped outcome still sets written, so the path of the partial file can be copied.
            if (outcome.stopped()) {
                status.showWarning("Stopped. " + outcome.summary());
            } else if (outcome.notes().isEmpty()) {
                status.showSuccess(outcome.summary());
            } else {
                // Written, but with notes: shown as a warning.
                status.showWarning(outcome.summary());
            }
        }, error -> {
            idle();
            status.showFailure("The export failed: " + FxTasks.unwrap(error).getMessage());
        }, () -> {
            idle();
            status.showWarning("Stopped. What was written before the stop is in the file, "
                    + "and the file says so at the end.");
        });
    }

    private void stop() {
        if (running != null) {
            // With no export ever started there is nothing to cancel, but the buttons are still
            // reset.
            running.cancel();
        }
        // The buttons return now, without waiting for the task to finish.
        idle();
    }

    private void idle() {
        setButtonDisabled(EXPORT, false);
        setButtonDisabled(STOP, true);
    }

    private void copyPath() {
        if (written == null) {
            // written is null before any run finishes, during a run, and after a failure.
            status.showFailure("Nothing has been written yet.");
            return;
        }
        ClipboardSupport.copy(written.toString());
        status.showSuccess("Path copied");
    }

    private void openFolder() {
        // Always the application's exports folder, not necessarily the folder of the file just
        // written.
        Path folder = ui.application().paths().exports();
        // The folder is created and opened on a task thread, so file-system and desktop calls do
        // not block the dialog; createDirectories does nothing if the folder already exists.
        TaskHandle<Path> handle = ui.tasks().submit("Open the exports folder", () -> {
            Files.createDirectories(folder);
            FileManagerLauncher.open(folder);
            return folder;
        });
        // Success needs no message; only a failure is reported, naming the folder it tried.
        FxTasks.onFx(handle.future(), opened -> {
        }, error -> status.showFailure(
                "Cannot open " + folder + ": " + FxTasks.unwrap(error).getMessage()));
    }
}
