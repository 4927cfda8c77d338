/*
 * A dialog that runs a script file, or a folder of them, against a chosen connection profile on a
 * background task through ScriptRunner. Run first looks for an open session for the profile in
 * ConnectionManager; without one it connects on another task and calls start again once connected.
 * The worker reports progress through a Coalescing consumer that updates the bar and counts.
 * FxTasks.onFx maps the task's result, error and cancel outcomes to status messages, and each
 * outcome puts the buttons back to idle. Edits to the path field summarise a chosen folder and
 * pick up a separator the file declares, while the undo and single-transaction boxes exclude each
 * other.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.query.SqlFile;
import io.drarivan.query.StatementDelimiter;
import io.drarivan.query.script.ScriptHeader;
import io.drarivan.query.script.ScriptRunner;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.Coalescing;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.utils.HumanReadable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

/**
 * Runs a script file of any size against a chosen connection.
 * <p>
 * The file is read a statement at a time, and the run happens on a background task with the bar
 * moving along with it.
 * <p>
 * Pointing it at a folder runs every {@code .sql} file in it, alphabetically, one after the other.
 * <p>
 * Statements that fail and statements that change nothing are written to files of their own.
 * <p>
 * When the file declares the separator it was written with, that separator is chosen for reading it.
 */
public final class RunScriptDialog extends AbstractDialog<Void> {

    private final UiContext ui;
    private final ComboBox<ConnectionProfile> connection = new ComboBox<>();
    private final TextField fileField = new TextField();
    private final ComboBox<StatementDelimiter> delimiter = new ComboBox<>();
    private final CheckBox writeUndo =
            new CheckBox("Write undo SQL for every change");

    /**
     * Off by default. Turning it on records only the statements that fail; the two report files are
     * written either way.
     */
    private final CheckBox skipLog =
            new CheckBox("Skip the log — record only the statements that fail");
    /**
     * The whole file commits or rolls back together.
     * <p>
     * Locks taken by the file are held until the end of the transaction, which is what the warning
     * below the boxes names.
     */
    private final CheckBox singleTransaction =
            new CheckBox("Run the whole file as one transaction, rolling back on the first error");
    private final Label transactionWarning = new Label();
    private final ProgressBar progress = new ProgressBar(0);
    private final Label progressText = new Label("");
    private final MessageArea status = new MessageArea();
    /**
     * Written on the FX thread in run() and read from the worker through Progress.isCancelled, so
     * it is volatile to make the newest handle visible there; null reads as not cancelled.
     */
    private volatile TaskHandle<ScriptRunner.Result> running;
    /** The connection being opened for a run, or {@code null}. Used on the FX thread only. */
    private TaskHandle<DatabaseSession> connecting;
    /**
     * The worker packs fraction, statement count and failure count into one double array, and the
     * counts are cast back to long here; for {0.425, 1200, 3} the bar sits at 0.425 and the text
     * starts with "43%".
     */
    private final Coalescing<double[]> showProgress = new Coalescing<>(raw -> {
        double fraction = raw[0];
        progress.setProgress(fraction);
        progressText.setText(percent(fraction) + " — " + HumanReadable.count((long) raw[1])
                + " statement(s), " + HumanReadable.count((long) raw[2]) + " failed");
    });

    /**
     * The profile to select when the dialog opens, or {@code null} to select the first one.
     */
    private final String preferredProfileId;

    /**
     * Both are registered as non-closing buttons in buildContent, so pressing them calls start()
     * or cancel() and leaves the dialog open.
     */
    private static final ButtonType RUN = new ButtonType("Run", ButtonBar.ButtonData.OTHER);
    private static final ButtonType STOP = new ButtonType("Stop", ButtonBar.ButtonData.OTHER);

    public RunScriptDialog(UiContext ui) {
        // A null id matches no profile, so the first profile is selected.
        this(ui, null);
    }

    /**
     * Opens with a given connection selected, for callers that already have one.
     *
     * @param connectionId the connection to select, or {@code null} to select the first one
     */
    public RunScriptDialog(UiContext ui, String connectionId) {
        super("Run a Script File");
        this.ui = ui;
        this.preferredProfileId = connectionId;
    }

    @Override
    protected List<ButtonType> buildButtons() {
        return List.of(RUN, STOP, ButtonType.CLOSE);
    }

    @Override
    protected ButtonType confirmButton() {
        /*
         * No button confirms: Run and Stop keep the dialog open, and Close only closes it.
         */
        return null;
    }
    
    @Override
    protected Node buildContent() {
        setPreferredSize(720, 460);
        setHeader("The file is read a statement at a time, so its size does not matter. "
                + "A folder runs every .sql file in it, alphabetically.\n"
                + "Statements that fail and statements that change nothing are written to files of their own.");

        registerNonClosingButton(RUN, this::start);
        registerNonClosingButton(STOP, this::cancel);

        ConnectionProfileStore profiles = ui.application().require(ConnectionProfileStore.class);
        // The items are filled once, when the content is built, from the profiles the store holds
        // at that moment.
        connection.getItems().setAll(profiles.all());
        // The combo box is not editable, so text is never turned back into a profile and
        // fromString can return null.
        connection.setConverter(new StringConverter<>() {
            @Override
            public String toString(ConnectionProfile profile) {
                return profile == null ? "" : profile.displayName();
            }

            @Override
            public ConnectionProfile fromString(String text) {
                return null;
            }
        });
        // With a null preferred id, equals is false for every profile and selectFirst runs; with
        // no profiles at all nothing is selected, and start() then reports that a connection must
        // be chosen.
        connection.getItems().stream()
                .filter(profile -> profile.getId().equals(preferredProfileId))
                .findFirst().ifPresentOrElse(
                        connection::setValue, () -> connection.getSelectionModel().selectFirst());
        connection.setMaxWidth(Double.MAX_VALUE);

        fileField.setPromptText("A .sql file, or a folder of them");
        // Every edit re-runs the folder summary and the separator lookup; Path.of can throw
        // InvalidPathException in either, and a throw from describeChoice skips the separator
        // lookup.
        fileField.textProperty().addListener((observable, was, now) -> {
            try {
                describeChoice();
                readSeparatorFrom(now == null || now.isBlank() ? null : Path.of(now.strip()));
            } catch (InvalidPathException e) {
                status.showFailure("That is not a valid path: " + e.getReason());
            }
        });
        HBox.setHgrow(fileField, Priority.ALWAYS);
        Button browse = new Button("File…");
        browse.setOnAction(event -> chooseFile());
        Button browseFolder = new Button("Folder…");
        browseFolder.setOnAction(event -> chooseFolder());
        HBox file = new HBox(6, fileField, browse, browseFolder);

        delimiter.getItems().setAll(StatementDelimiter.values());
        // SEMICOLON is only the starting choice; readSeparatorFrom replaces it when a chosen file
        // declares another separator.
        delimiter.setValue(StatementDelimiter.SEMICOLON);
        delimiter.setConverter(new StringConverter<>() {
            @Override
            public String toString(StatementDelimiter value) {
                return value == null ? "" : value.displayName();
            }

            @Override
            public StatementDelimiter fromString(String text) {
                return null;
            }
        });

        FormBuilder form = new FormBuilder();
        form.row("Connection", connection);
        form.row("File", file, "Nothing is held in memory but the statement being run. "
                + "A folder runs every .sql file in it, in alphabetical order.");
        form.row("Separator", delimiter, "How the file divides into statements. GO keeps a whole batch together.");
        form.wide(writeUndo);
        form.wide(singleTransaction);
        form.wide(skipLog);
        skipLog.setTooltip(new Tooltip(
                "A line written and flushed per statement is time spent on a record nobody reads. "
                        + "The two report files and the failures are unaffected."));
        transactionWarning.setWrapText(true);
        transactionWarning.getStyleClass().add("status-detail");
        // Invisible and unmanaged, the label takes no layout space until showTransactionWarning
        // fills it in.
        transactionWarning.setVisible(false);
        transactionWarning.setManaged(false);
        form.wide(transactionWarning);
        // The note on schema changes depends on the open session of the chosen profile, so a new
        // connection recomputes the warning.
        connection.valueProperty().addListener(
                (observable, was, now) -> showTransactionWarning(singleTransaction.isSelected()));
        // Ticking clears and disables the undo box, and unticking enables it again, so the two
        // options are never both on.
        singleTransaction.selectedProperty().addListener((observable, was, now) -> {
            if (now) {
                writeUndo.setSelected(false);
            }
            // Undo SQL and a single transaction exclude each other.
            writeUndo.setDisable(now);
            showTransactionWarning(now);
        });
        // The reverse direction: ticking undo clears the single-transaction box, which also
        // re-enables the undo box through the listener above.
        writeUndo.selectedProperty().addListener((observable, was, now) -> {
            if (now) {
                singleTransaction.setSelected(false);
            }
        });
        form.row("", new Label("The statements that would put every changed row back are written to "
                + "~/.drarivan/undo. It reads the rows before each change, so it makes a long script longer."));

        progress.setMaxWidth(Double.MAX_VALUE);
        progressText.getStyleClass().add("status-detail");
        VBox bottom = new VBox(6, progress, progressText, status);
        bottom.setPadding(new Insets(10, 0, 0, 0));

        BorderPane content = new BorderPane(form.build());
        content.setBottom(bottom);
        return content;
    }

    @Override
    protected void onShown() {
        // Nothing is running when the dialog appears, so only Run is usable.
        setButtonDisabled(STOP, true);
    }

    @Override
    protected Void buildResult(ButtonType button) {
        // Cancels a run in flight and any pending connect; clearing connecting also makes the
        // identity check in connectThenStart fail, so a connection finishing later does not start
        // a run.
        cancel();
        if (connecting != null) {
            connecting.cancel();
            connecting = null;
        }
        return null;
    }

    /** Tells the user what a chosen folder holds, so nothing is run by surprise. */
    private void describeChoice() {
        String text = fileField.getText();
        // A blank field clears the status line with an empty progress message.
        if (text == null || text.isBlank()) {
            status.showProgress("");
            return;
        }
        Path path = Path.of(text.strip());
        // A path that is not a directory also clears the status; single files are not described
        // here.
        if (!Files.isDirectory(path)) {
            status.showProgress("");
            return;
        }
        try {
            // Names the first and last of the files filesOf returns; for a folder holding a.sql,
            // b.sql and c.sql the status reads "3 file(s), starting with a.sql and ending with
            // c.sql".
            List<Path> files = ScriptRunner.filesOf(path);
            if (files.isEmpty()) {
                status.showFailure("There is no .sql file in that folder.");
                return;
            }
            status.showProgress(files.size() + " file(s), starting with " + files.get(0).getFileName()
                    + " and ending with " + files.get(files.size() - 1).getFileName());
        } catch (IOException e) {
            status.showFailure("That folder cannot be read: " + e.getMessage());
        }
    }

    private void chooseFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Choose a folder of scripts");
        // The dialog's own window is the owner, so the chooser stays in front of it.
        File chosen = chooser.showDialog(pane().getScene().getWindow());
        if (chosen != null) {
            fileField.setText(chosen.getAbsolutePath());
        }
    }

    private void chooseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose a script");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("SQL scripts", "*.sql"),
                new FileChooser.ExtensionFilter("Every file", "*.*"));
        File chosen = chooser.showOpenDialog(pane().getScene().getWindow());
        if (chosen != null) {
            fileField.setText(chosen.getAbsolutePath());
        }
    }

    /** Stops after the statement in flight. */
    private void cancel() {
        // Cancelling only raises the flag. The runner checks isCancelled between statements, so
        // the statement in flight still finishes. The cancelled handler can run inside cancel(),
        // so this message goes first and its "Stopped" stays.
        if (running != null && !running.isDone()) {
            status.showProgress("Stopping after the statement now running…");
            running.cancel();
        }
    }

    /** Reads the separator the chosen file declares, if it declares one. */
    private void readSeparatorFrom(Path file) {
        // Only a single file is read for a declared separator; a folder or blank field leaves the
        // current choice alone.
        if (file == null || Files.isDirectory(file)) {
            return;
        }
        ScriptHeader.separatorOf(file, encodingOf(file)).ifPresent(found -> {
            // When the declared separator is already selected, nothing changes and the status from
            // describeChoice stays.
            if (found == delimiter.getValue()) {
                return;
            }
            // Overrides whatever separator the user had picked, each time the path text changes to
            // a file that declares one.
            delimiter.setValue(found);
            status.showSuccess(
                    "The file says it was written with " + found.displayName()
                            + ", so that is what it will be read with.");
        });
    }

    private void start() {
        // A second run while one is in flight is refused rather than queued.
        if (running != null && !running.isDone()) {
            status.showProgress("Already running. Stop it first.");
            return;
        }
        ConnectionProfile profile = connection.getValue();
        if (profile == null) {
            status.showFailure("Choose a connection.");
            return;
        }
        Path file;
        try {
            // The same parsing as the field listener, repeated because start() can be called again
            // after connecting and reads the field afresh.
            file = fileField.getText() == null || fileField.getText().isBlank() ? null
                    : Path.of(fileField.getText().strip());
        } catch (InvalidPathException e) {
            status.showFailure("That is not a valid path: " + e.getReason());
            return;
        }
        if (file == null || !Files.exists(file)) {
            status.showFailure("Choose a file or a folder that exists.");
            return;
        }
        /*
         * Reuse the open session for this profile; without one, connect first and start again.
         */
        DatabaseSession session =
                ui.application().require(ConnectionManager.class)
                        .session(profile.getId())
                        .orElse(null);
        // start() is entered again after the connection opens, so every check above runs again
        // against the current field values.
        if (session == null) {
            connectThenStart(profile);
            return;
        }
        run(session, file);
    }

    /**
     * Opens the chosen profile and starts the run once it is connected.
     */
    private void connectThenStart(ConnectionProfile profile) {
        status.showProgress("Connecting to " + profile.displayName() + "…");
        TaskHandle<DatabaseSession> opening =
                ui.tasks().submit("Connect " + profile.displayName(),
                        () -> ui.application().require(ConnectionManager.class)
                                .connect(profile));
        // Records the newest attempt; a finished connect whose handle no longer matches, because
        // the dialog closed or another attempt replaced it, is ignored.
        connecting = opening;
        FxTasks.onFx(opening.future(),
                opened -> {
                    // On the success path the handle is cleared before start() so the next run
                    // does not see a stale connect.
                    if (connecting == opening) {
                        connecting = null;
                        start();
                    }
                },
                error -> status.showFailure("Cannot connect to " + profile.displayName()
                        + ": " + FxTasks.unwrap(error).getMessage()),
                () -> status.showProgress(""));
    }

    private void run(DatabaseSession session, Path file) {
        // For a folder the encoding of its first file is used for the whole request.
        Charset charset = encodingOf(file);
        ScriptRunner.Request request = new ScriptRunner.Request(file, charset,
                delimiter.getValue(), writeUndo.isSelected(), singleTransaction.isSelected(),
                skipLog.isSelected());
        // Run stays disabled and Stop enabled until one of the three outcomes below calls idle().
        setButtonDisabled(RUN, true);
        setButtonDisabled(STOP, false);
        progress.setProgress(0);
        status.showProgress("Running " + file.getFileName() + "…");

        // A fresh runner is built for each run from the application paths and the shared
        // StatementExecutor.
        ScriptRunner runner = new ScriptRunner(ui.application().paths(),
                ui.application().require(StatementExecutor.class));
        running = ui.tasks().submit("Run " + file.getFileName(),
                () -> runner.run(session, "", request, new ScriptRunner.Progress() {
                    @Override
                    public void at(double fraction, long statements, long failed) {
                        showProgress.accept(new double[]{fraction, statements, failed});
                    }

                    @Override
                    public boolean isCancelled() {
                        // Polled by the runner between statements, which is how Stop takes effect.
                        return running != null && running.isCancelled();
                    }
                }));
        // Every outcome calls idle() first so the buttons recover whatever the result.
        FxTasks.onFx(running.future(), result -> {
                    idle();
                    progress.setProgress(1);
                    // A rollback or any failed statement is shown as a warning even though the
                    // task itself completed.
                    if (result.rolledBack() || result.failed() > 0) {
                        status.showWarning(result.summary());
                    } else {
                        status.showSuccess(result.summary());
                    }
                },
                error -> {
                    idle();
                    status.showFailure("The script could not be run: " + FxTasks.unwrap(error).getMessage());
                },
                () -> {
                    idle();
                    status.showWarning("Stopped. What ran before the stop stays run.");
                });
    }

    /**
     * Names the locking cost plainly, and names the second limit when the server is known.
     * <p>
     * Shown only while the box is ticked, because the cost it names is a cost of ticking it.
     */
    private void showTransactionWarning(boolean wholeFile) {
        // Unticking hides the label and removes it from layout again.
        if (!wholeFile) {
            transactionWarning.setVisible(false);
            transactionWarning.setManaged(false);
            return;
        }
        StringBuilder text = new StringBuilder(
                "Every lock the file takes is held until it finishes, so a long file can block other "
                        + "sessions on a busy server, and the server's transaction log grows with everything written.");
        // The family is known only when the chosen profile already has an open session; without
        // one, only the general locking text is shown.
        Optional.ofNullable(connection.getValue())
                .flatMap(chosen -> ui.application().require(ConnectionManager.class)
                        .session(chosen.getId()))
                .map(DatabaseSession::family)
                .filter(DatabaseFamily::commitsOnSchemaChange)
                .ifPresent(family -> text.append("\n\nOn ").append(family.displayName()).append(
                        ", CREATE, ALTER and DROP commit by themselves. A file containing one is not "
                                + "all-or-nothing however it is run: what came before it is already committed "
                                + "when the rollback arrives."));
        transactionWarning.setText(text.toString());
        transactionWarning.setVisible(true);
        transactionWarning.setManaged(true);
    }

    private void idle() {
        setButtonDisabled(RUN, false);
        setButtonDisabled(STOP, true);
    }

    /**
     * UTF-8 is used when filesOf finds no file or cannot list the path; otherwise SqlFile decides
     * from the first file.
     */
    private static Charset encodingOf(Path path) {
        try {
            List<Path> files = ScriptRunner.filesOf(path);
            return files.isEmpty() ? StandardCharsets.UTF_8 : SqlFile.encodingOf(files.get(0));
        } catch (IOException e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static String percent(double fraction) {
        // Math.round gives whole percents: 0.425 becomes 42.5 and rounds to 43.
        return Math.round(fraction * 100) + "%";
    }
}
