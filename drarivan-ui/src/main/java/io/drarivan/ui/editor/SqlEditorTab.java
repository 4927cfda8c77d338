/*
 * Builds one JavaFX editor tab that turns SQL text into statements, fills in declared variables,
 * adds standing WHERE conditions, and runs the result on a background task against the tab's
 * connection and, optionally, several others. The paths start at executeCurrent or
 * executeStatementAtCaret, go through resolve and the current splitter, and end in run. run may
 * first connect missing profiles through connectThenRun, which calls run again with afterConnect
 * set. On the worker, each statement is tried as an export, then as a guarded write, then run
 * plainly or through runOnAll, and the collected outcomes come back to the FX thread in
 * showResults. The running handle, the busy property that enables and disables the toolbar, and
 * exportSummary are shared between the FX thread and the worker. Text helpers (value lists,
 * layout, bracket selection, find and replace through EditorSearch) and file paste or drop, which
 * is handed to fileOpener, work on the same CodeArea.
 */
package io.drarivan.ui.editor;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.core.event.Subscription;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.connection.EnvironmentRegistry;
import io.drarivan.database.connection.EnvironmentsChangedEvent;
import io.drarivan.database.exec.ExecutionOptions;
import io.drarivan.database.exec.ExecutionResult;
import io.drarivan.database.exec.ResultCursor;
import io.drarivan.database.exec.ResultPage;
import io.drarivan.database.exec.SqlOutcome;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.exec.StatementKind;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.safety.GuardedExecution;
import io.drarivan.query.SqlFile;
import io.drarivan.query.SqlScriptSplitter;
import io.drarivan.query.SqlStatement;
import io.drarivan.query.StatementDelimiter;
import io.drarivan.query.search.TextSearch;
import io.drarivan.query.text.BracketMatch;
import io.drarivan.query.text.ValueList;
import io.drarivan.query.variable.QueryVariables;
import io.drarivan.query.where.DefaultWhere;
import io.drarivan.settings.ConnectionSettings;
import io.drarivan.settings.EditorSettings;
import io.drarivan.settings.GridSettings;
import io.drarivan.settings.SettingsChangedEvent;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.FindBar;
import io.drarivan.ui.control.Icons;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.dialogs.Dialogs;
import io.drarivan.ui.dialogs.RunOnConnectionsDialog;
import io.drarivan.ui.grid.ResultGrid;
import io.drarivan.utils.HumanReadable;
import io.drarivan.utils.Stopwatch;

import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

/**
 * One editor tab: the statement editor on top and a results area below, holding a Messages tab
 * and one tab per result set.
 *
 * <p>The statement under the caret can be executed on its own, selections on their own, and
 * running a whole script executes every statement in order and reports per statement into the
 * Messages tab — times, affected-row counts and the message of any failure. An error never stops
 * the statements after it.</p>
 */
public final class SqlEditorTab {

    /**
     * Stamps each line that appendMessage writes, on a 24-hour clock, so the lines of several runs
     * in the Messages tab can be told apart.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Most characters title keeps from the whitespace-collapsed SQL before it cuts the rest and
     * appends an ellipsis, so a 40-character statement shows its first 28.
     */
    private static final int TITLE_LENGTH = 28;

    /**
     * Gives access to settings, events, the task runner, the primary stage and themes, and to
     * application services looked up through application().find or require.
     */
    private final UiContext ui;
    /**
     * Key for this tab's own connection in both ConnectionProfileStore and ConnectionManager;
     * chooseConnections also leaves it out of the list of other connections.
     */
    private final String profileId;
    private final String connectionName;
    /**
     * Normalised to an empty string in the constructor, so target, title and the rest can test
     * isEmpty without a null check.
     */
    private final String catalog;

    /**
     * Single source of the text that is split, searched, saved by state and rewritten by every
     * text helper; all key and drag filters are installed on it.
     */
    private final CodeArea editor = new CodeArea();
    /**
     * Other connections this window's statements also run on, as profile ids.
     *
     * <p>Every statement is run on every connection one at a time, and the results are shown
     * next to each other.</p>
     */
    private final List<String> alsoRunOn = new ArrayList<>();
    /**
     * True only while connectThenRun's connect task is still open; a run asked for in that time
     * only shows a status. Each of the three completion callbacks clears it.
     */
    private boolean connecting;
    /** Set once the tab is closed, so a connect that ends afterwards runs nothing. */
    private boolean disposed;
    /** Set while run is called again after a connect, so the connect is not tried once more. */
    private boolean afterConnect;

    /**
     * Kept so that dispose can unsubscribe from environment changes when the tab closes.
     */
    private Subscription environmentChanges;
    /**
     * Kept so that dispose can stop font updates when the tab closes.
     */
    private Subscription settingsChanges;
    /**
     * Stays null until buildToolBar creates it, which is why labelRunOnButton checks it before
     * setting the text.
     */
    private Button runOnButton;
    /**
     * Conditions added to every SELECT's WHERE clause when the table it reads has the column.
     *
     * <p>Copied from the connection when the window opens, and from then on it belongs to this
     * window only.</p>
     */
    private final TextArea defaultWhere = new TextArea();
    /**
     * Grids currently shown in result tabs. Each one holds a cursor that is released when its tab
     * closes, when clearResultTabs runs before new results, or on dispose.
     */
    private final List<ResultGrid> grids = new ArrayList<>();
    /**
     * Run log. appendMessage adds time-stamped lines, while several methods call appendText
     * directly for indented continuation lines that carry no stamp.
     */
    private final MessageArea messages = new MessageArea();
    /**
     * Status text under the editor. setStatus must run on the FX thread, so worker code goes
     * through setStatusLater instead.
     */
    private final Label statusLine = new Label();
    /**
     * Holds the Messages tab and one tab per result set. New result tabs are inserted just before
     * the last tab, so Messages always stays at the end.
     */
    private final TabPane resultTabs = new TabPane();
    /**
     * Never closable and skipped by clearResultTabs, so it lives as long as the editor;
     * focusedGrid treats it as having no grid.
     */
    private final Tab messagesTab;
    /**
     * The tab the caller places in a TabPane. Its text comes from the SQL or from a loaded file's
     * name, and closing it disposes this editor.
     */
    private final Tab tab;
    /**
     * Looked up once in the constructor and used for every plain execution, for each connection in
     * a multi-connection run, and by the export runner.
     */
    private final StatementExecutor executor;

    /**
     * Replaced whenever the delimiter combo changes or restore reads a saved delimiter, so every
     * split and statementAt uses the chosen delimiter.
     */
    private SqlScriptSplitter splitter = new SqlScriptSplitter();
    /**
     * True while a run or a connect is in progress. Execute and Statement are disabled while it
     * holds, and Stop is enabled only then.
     */
    private final BooleanProperty busy = new SimpleBooleanProperty();
    /**
     * Offers every StatementDelimiter, starting at SEMICOLON; its value is also saved in state and
     * passed to the statement list dialog.
     */
    private final ComboBox<StatementDelimiter> delimiterCombo = new ComboBox<>();
    /**
     * Row limit for each statement; a value whose rows() is 0 means no limit is sent, and run then
     * caps multi-connection reads at 10,000 rows.
     */
    private final ComboBox<RowLimit> limitCombo = new ComboBox<>();

    /**
     * Volatile because the FX thread writes it while the worker reads it through currentHandle. It
     * is null when idle, set right after submit, and cleared by showResults, showFailure or
     * showCancelled.
     */
    private volatile TaskHandle<?> running;
    /** Summary of the export statements that ran, set on the worker thread. */
    private volatile String exportSummary;
    /**
     * Until setFileOpener is called, openFiles does nothing with pasted or dropped files.
     */
    private java.util.function.BiConsumer<SqlEditorTab, List<java.nio.file.Path>> fileOpener;
    /** The file this editor was opened from, whose name stays as the tab's title. */
    private String fileName;
    /**
     * Supplies the completion popup and also the column and key lookups used by default where, the
     * insert editor and the multi-connection merge.
     */
    private final CompletionController completion;
    /**
     * Declarations parsed by QueryVariables each time something is resolved, replaced now, or
     * checked on every edit.
     */
    private final TextArea variables = new TextArea();
    /**
     * Built once by variablesPane and then added to or removed from withVariables;
     * variablesShowing reports it as shown exactly when it is one of the split's items.
     */
    private final VBox variablesBox = new VBox();
    /**
     * Horizontal split holding the editor pane and, only while shown, the variables box on its
     * right.
     */
    private javafx.scene.control.SplitPane withVariables;
    /**
     * Kept in step with the pane by setVariablesShowing, so showing the pane from code also
     * selects the toggle.
     */
    private javafx.scene.control.ToggleButton showVariables;
    /**
     * Accepts 0 to 1,000,000 and starts at 1. policyFor reads its value into every guard policy,
     * including those of other connections; the toolbar shows it only when the profile has a
     * guard.
     */
    private final Spinner<Integer> expectedRows = new Spinner<>(0, 1_000_000, 1);
    /**
     * The find bar searches and replaces through EditorSearch, which works on this editor's text
     * and selection.
     */
    private final FindBar findBar = new FindBar(new EditorSearch(), true);

    public SqlEditorTab(UiContext ui, String profileId, String connectionName, String catalog,
                        String initialSql) {
        this.ui = ui;
        this.profileId = profileId;
        this.connectionName = connectionName;
        // An absent catalog becomes an empty string here, before completion and title read it.
        this.catalog = catalog == null ? "" : catalog;
        this.executor = ui.application().require(StatementExecutor.class);

        // Puts line numbers in the gutter of each paragraph.
        editor.setParagraphGraphicFactory(LineNumberFactory.get(editor));
        editor.getStyleClass().add("sql-editor");
        editor.setWrapText(false);
        // Applied once here and again on each SettingsChangedEvent, which subscribeOnFx delivers
        // on the FX thread so the style can be set directly.
        applyEditorFont();
        settingsChanges = io.drarivan.ui.control.FxTasks.subscribeOnFx(ui.events(), SettingsChangedEvent.class,
                event -> applyEditorFont());
        // Recomputes highlighting for the whole text from offset 0 on every change, so each edit
        // costs time in proportion to the document's length.
        editor.textProperty().addListener(
                (observable, previous, current) -> editor.setStyleSpans(
                        0, io.drarivan.ui.editor.SqlHighlighter.highlight(current)));
        // Only non-blank initial SQL is inserted, and the caret is moved to its end so typing
        // continues after it.
        if (initialSql != null && !initialSql.isBlank()) {
            editor.replaceText(initialSql);
            editor.moveTo(editor.getLength());
        }
        // Each of these installs event filters on the editor, so they see key and drag events
        // before the CodeArea's own handlers do.
        installFilePaste();
        installListToggle();
        installFileDrop();
        // Gets the normalised catalog rather than the parameter, so completion never sees null.
        this.completion = new CompletionController(ui, editor, profileId, this.catalog);
        // Filled before variablesPane attaches its change listener, so this first value does not
        // run checkDefaultWhere or change the status.
        defaultWhere.setText(inheritedWhere());

        messages.getStyleClass().add("messages-area");
        statusLine.getStyleClass().add("status-detail");
        // The Messages tab starts as the only result tab; result tabs are added in front of it
        // later.
        messagesTab = new Tab("Messages", new BorderPane(messages));
        messagesTab.setClosable(false);
        resultTabs.getTabs().add(messagesTab);

        // The find bar sits under the scrolling editor, and the scroll pane, the first child,
        // takes all extra height.
        var editorPane = new VBox(new VirtualizedScrollPane<>(editor), findBar);
        VBox.setVgrow(editorPane.getChildren().get(0), Priority.ALWAYS);

        // Only builds the box; it is not shown until setVariablesShowing(true) adds it to
        // withVariables.
        variablesPane();
        withVariables = new javafx.scene.control.SplitPane(editorPane);
        withVariables.setOrientation(Orientation.HORIZONTAL);
        SplitPane split = new SplitPane(withVariables, resultTabs);
        split.setOrientation(Orientation.VERTICAL);
        // Gives the editor about 45% of the height and the results the rest.
        split.setDividerPositions(0.45);

        BorderPane content = new BorderPane(split);
        content.setTop(buildToolBar());
        BorderPane.setMargin(statusLine, new Insets(3, 8, 3, 8));
        content.setBottom(statusLine);

        // Titled from the initial SQL, or from the catalog or connection name when there is none.
        this.tab = new Tab(title(initialSql), content);
        tab.setTooltip(new Tooltip(target()));
        // Sets the coloured dot now and again whenever environments change, so an edited
        // environment colour reaches tabs that are already open.
        showEnvironment();
        environmentChanges = io.drarivan.ui.control.FxTasks.subscribeOnFx(
                ui.events(), EnvironmentsChangedEvent.class, event -> showEnvironment());
        // Closing the tab releases subscriptions, cursors and any running task through dispose.
        tab.setOnClosed(event -> dispose());

        // The status line starts by naming the connection and catalog the statements will run
        // against.
        setStatus("Running against " + target());
    }

    /**
     * Apply the editor font from the settings to the editor, the variables and the default where.
     */
    private void applyEditorFont() {
        // This local shadows the editor field, so the CodeArea is reached through this.editor
        // below.
        EditorSettings editor = ui.settings().getEditor();
        // A null or blank family falls back to "monospace", and a size of zero or less falls back
        // to 13; for example, a blank family with size 15 gives -fx-font-family: "monospace";
        // -fx-font-size: 15px;.
        String family = editor.getFontFamily() == null || editor.getFontFamily().isBlank()
                ? "monospace" : editor.getFontFamily();
        int size = editor.getFontSize() > 0 ? editor.getFontSize() : 13;
        String style = "-fx-font-family: \"" + family + "\"; -fx-font-size: " + size + "px;";
        // The same inline style goes to all three text controls, so the variables and default
        // where panes match the editor.
        this.editor.setStyle(style);
        variables.setStyle(style);
        defaultWhere.setStyle(style);
    }

    private Node variablesPane() {
        variables.setPromptText("code = '002'\nlimit = 100\n{name} = dbo.tbl_Users");
        variables.getStyleClass().add("template-area");
        // Each edit re-validates the declarations and puts the first problem, if any, in the
        // status line.
        variables.textProperty().addListener((observable, was, now) -> checkVariables());
        Label title = new Label("Variables");
        title.getStyleClass().add("form-section");
        Label help = new Label(
                "The name is replaced exactly as written. Write it as {name} or @name if you want it to "
              + "stand out from ordinary words.");
        help.getStyleClass().add("form-hint");
        help.setWrapText(true);
        Button replaceNow = new Button("Replace Variables Now");
        replaceNow.setTooltip(new Tooltip("Rewrite the editor with the values filled in, without running anything"));
        replaceNow.setOnAction(event -> replaceVariablesNow());
        replaceNow.setMaxWidth(Double.MAX_VALUE);
        // Disabled only while the text is empty; whitespace alone still enables it, and
        // replaceVariablesNow then reports that no variables are declared.
        replaceNow.disableProperty().bind(variables.textProperty().isEmpty());
        // The default where section sits under the variables, so both are shown and hidden
        // together.
        variablesBox.getChildren().setAll(title, variables, help, replaceNow, defaultWherePane());
        variablesBox.setSpacing(4);
        variablesBox.setPadding(new Insets(6));
        // The variables area takes the box's spare height; the default where area keeps its four
        // preferred rows.
        VBox.setVgrow(variables, Priority.ALWAYS);
        return variablesBox;
    }

    /**
     * The standing conditions, shown under the variables.
     */
    private Node defaultWherePane() {
        defaultWhere.setPromptText("CO = '01'\nSTATUS in (1, 2, 3)\n-- DELETED is null");
        defaultWhere.getStyleClass().add("template-area");
        defaultWhere.setPrefRowCount(4);
        // Every edit runs DefaultWhere.problems and shows its first problem, or the target again
        // when there is none.
        defaultWhere.textProperty().addListener((observable, was, now) -> checkDefaultWhere());
        Label title = new Label("Default where");
        title.getStyleClass().add("form-section");
        Label help = new Label(
                "One condition per line, starting with the column. Each is added to a SELECT when a "
              + "table it reads has that column — and to nothing else. Put -- in front of a line to "
              + "switch it off. Inherited from the connection; changes here belong to this window only.");
        help.getStyleClass().add("form-hint");
        help.setWrapText(true);
        Button reset = new Button("Back to the connection's");
        reset.setTooltip(new Tooltip("Replace these with the conditions saved on the connection"));
        reset.setMaxWidth(Double.MAX_VALUE);
        // inheritedWhere reads the profile store on each call, so the text and the status both
        // reflect the connection's current value.
        reset.setOnAction(event -> {
            defaultWhere.setText(inheritedWhere());
            setStatus(inheritedWhere().isBlank()
                    ? "The connection has no default where" : "Taken from " + connectionName);
        });
        // Disabled while the text equals the connection's conditions. The binding listens only to
        // the text, so a change to the stored profile shows only after the next edit here.
        reset.disableProperty().bind(Bindings.createBooleanBinding(
                () -> defaultWhere.getText().equals(inheritedWhere()), defaultWhere.textProperty()));
        var box = new VBox(4, title, defaultWhere, help, reset);
        box.setPadding(new Insets(8, 0, 0, 0));
        return box;
    }

    /**
     * Returns an empty string when the store service, the profile or its default where is absent,
     * so callers can compare and test isBlank without a null check.
     */
    private String inheritedWhere() {
        return ui.application().find(ConnectionProfileStore.class)
                .flatMap(store -> store.find(profileId))
                .map(ConnectionProfile::getDefaultWhere)
                .orElse("");
    }

    /**
     * withVariables is null until the constructor builds it, so this returns false before then.
     */
    private boolean variablesShowing() {
        return withVariables != null && withVariables.getItems().contains(variablesBox);
    }

    /**
     * Only the first problem is shown; once none are left, the status goes back to naming the
     * target.
     */
    private void checkDefaultWhere() {
        var problems = io.drarivan.query.where.DefaultWhere.problems(defaultWhere.getText());
        setStatus(problems.isEmpty() ? "Running against " + target() : problems.get(0));
    }

    /**
     * Works like checkDefaultWhere, but on the variable declarations.
     */
    private void checkVariables() {
        var problems = QueryVariables.problems(variables.getText());
        setStatus(problems.isEmpty() ? "Running against " + target() : problems.get(0));
    }

    /**
     * Open the selected INSERT statements as a grid, and write the answer back in their place.
     */
    public void editInserts() {
        // A blank or absent selection stops here, before the dialog opens.
        String selection = editor.getSelectedText();
        if (selection == null || selection.isBlank()) {
            setStatus("Select the INSERT statements first");
            return;
        }
        // Parsed from the selection alone, so text outside it is never rewritten.
        var inserts = io.drarivan.query.edit.InsertSelection.parse(selection);
        if (!inserts.hasInserts()) {
            setStatus("The selection holds no INSERT with values in it");
            return;
        }
        // The selection start is taken before the dialog opens, because replaceSelection changes
        // the selection and the new text is selected again from this offset.
        int start = editor.getSelection().getStart();
        // The dialog gets completion's column and key lookups, so it can offer the real columns
        // and keys of the tables the inserts name.
        new io.drarivan.ui.dialogs.EditInsertsDialog(ui, inserts, completion::columnsOf, completion::keyOf)
                .showAndWait(ui)
                .ifPresent(sql -> {
                    editor.replaceSelection(sql);
                    editor.selectRange(start, start + sql.length());
                    setStatus("Statements rewritten");
                });
    }

    /** Fold the statement over one line, or lay it out over many. */
    public void toggleLayout() {
        String selection = editor.getSelectedText();
        if (selection == null || selection.isBlank()) {
            setStatus("Select the statement first");
            return;
        }
        // Taken before toggling, so the status can say which way the text went.
        boolean expanding = io.drarivan.query.format.SqlLayout.expands(selection);
        String laid = io.drarivan.query.format.SqlLayout.toggle(selection);
        // Text that SqlLayout returns unchanged leaves the editor and its undo history untouched.
        if (laid.equals(selection)) {
            setStatus("Nothing to lay out differently");
            return;
        }
        int start = editor.getSelection().getStart();
        editor.replaceSelection(laid);
        editor.selectRange(start, start + laid.length());
        setStatus(expanding ? "Laid out over lines" : "Folded onto one line");
    }

    /**
     * Join the selected lines into one single-quoted list, or split one into lines again.
     */
    public void toggleValueList() {
        String selection = editor.getSelectedText();
        if (selection == null || selection.isBlank()) {
            setStatus("Select the values first");
            return;
        }
        // Taken before converting, so the status and the nothing-to-do message match the direction
        // that was tried.
        boolean toList = ValueList.becomesList(selection);
        String converted = ValueList.toggle(selection);
        if (converted.equals(selection)) {
            setStatus(toList ? "Nothing to join" : "Nothing to split: there is no comma");
            return;
        }
        // The replacement is selected again, so a second keystroke undoes the first.
        int start = editor.getSelection().getStart();
        editor.replaceSelection(converted);
        editor.selectRange(start, start + converted.length());
        setStatus(toList ? "Joined into a list" : "Split into lines");
    }

    /**
     * Put the values from the Variables pane into the statements, without running anything.
     */
    public void replaceVariablesNow() {
        // Nothing declared opens the pane, so the user sees where declarations go.
        Map<String, String> values = QueryVariables.parse(variables.getText());
        if (values.isEmpty()) {
            setStatus("No variables are declared");
            setVariablesShowing(true);
            return;
        }
        String before = editor.getText();
        String after = QueryVariables.apply(before, values);
        // An unchanged text leaves the editor as it is, so no undo step is created.
        if (after.equals(before)) {
            setStatus("Nothing to replace: no declared name appears in the text");
            return;
        }
        // The old caret offset is clamped to the new length; if the caret was at 120 and
        // replacement shortens the text to 100 characters, it lands at 100.
        int caret = editor.getCaretPosition();
        editor.replaceText(after);
        editor.moveTo(Math.min(caret, editor.getLength()));
        setStatus("Variables replaced — nothing was run");
    }

    /**
     * Show or hide the Variables pane.
     */
    public void toggleVariables() {
        setVariablesShowing(!variablesShowing());
    }

    private void setVariablesShowing(boolean showing) {
        // Returning when the pane is already in the wanted state keeps the box from being added to
        // the split twice.
        if (showing == variablesShowing()) {
            return;
        }
        if (showing) {
            withVariables.getItems().add(variablesBox);
            // Gives the editor about three quarters of the width once the pane is shown.
            withVariables.setDividerPositions(0.74);
            variables.requestFocus();
        } else {
            withVariables.getItems().remove(variablesBox);
        }
        // showVariables is null until buildToolBar has run.
        if (showVariables != null) {
            showVariables.setSelected(showing);
        }
    }

    /**
     * List every statement in the selection, or in the whole editor, in a dialog.
     */
    private void showStatements() {
        // Uses the selection when it has non-whitespace text, otherwise the whole editor.
        String text = editor.getSelectedText() == null || editor.getSelectedText().isBlank()
                ? editor.getText() : editor.getSelectedText();
        // Splits with the current delimiter, without variable substitution, so the dialog lists
        // the statements as written.
        List<io.drarivan.query.SqlStatement> statements = splitter.split(text);
        if (statements.isEmpty()) {
            // Written without a time stamp, on its own line.
            messages.appendText("\nThere are no statements here yet.");
            return;
        }
        // Choosing a script in the dialog opens it in a new query for this connection and catalog,
        // but only when a QueryActions service is registered.
        new io.drarivan.ui.dialogs.StatementListDialog(
                "Statements — " + statements.size() + " in " + tab.getText(),
                statements, delimiterCombo.getValue(),
                script -> ui.application().find(QueryActions.class)
                        .ifPresent(actions -> actions.openQuery(profileId, catalog, script)))
                .show(ui);
    }

    private ToolBar buildToolBar() {
        Button execute = new Button("Execute", Icons.of("M8 5v14l11-7z"));
        execute.setTooltip(new Tooltip("Run the selection, or everything in the editor  (\u2318\u23CE)"));
        // Bound to busy, so Execute cannot start a second run while one runs or a connect is
        // pending.
        execute.disableProperty().bind(busy);
        execute.setOnAction(event -> executeCurrent());

        Button executeOne = new Button("Statement");
        executeOne.setTooltip(new Tooltip("Run only the statement under the caret  (\u2318\u2325\u23CE)"));
        executeOne.disableProperty().bind(busy);
        executeOne.setOnAction(event -> executeStatementAtCaret());

        Button listStatements = new Button("Statements\u2026");
        listStatements.setTooltip(new Tooltip("List every statement in this editor, and filter them by what they contain"));
        // Not bound to busy, so statements can be listed while a run is in progress.
        listStatements.setOnAction(event -> showStatements());

        Button stopButton = new Button("Stop", Icons.of("M6 6h12v12H6z"));
        // Enabled only while busy; stop then cancels the current run handle.
        stopButton.disableProperty().bind(busy.not());
        stopButton.setOnAction(event -> stop());

        delimiterCombo.getItems().setAll(StatementDelimiter.values());
        delimiterCombo.setValue(StatementDelimiter.SEMICOLON);
        delimiterCombo.setTooltip(new Tooltip("How this editor divides its text into statements"));
        // Every delimiter change builds a new splitter, which executeCurrent,
        // executeStatementAtCaret and showStatements then use.
        delimiterCombo.setOnAction(event -> splitter = new SqlScriptSplitter(delimiterCombo.getValue()));

        limitCombo.getItems().setAll(RowLimit.values());
        // Starts at the grid page size when it matches a choice; otherwise RowLimit.of falls back
        // to 200, so a page size of 250 shows 200 rows.
        limitCombo.setValue(RowLimit.of(ui.settings().getGrid().getPageSize()));
        limitCombo.setTooltip(new Tooltip("Most rows the server is asked for, per statement"));

        // Read once while the toolbar is built. A profile that later gains a guard does not add
        // the spinner to an open tab, though policyFor still reads its value.
        boolean guards = ui.application().require(ConnectionProfileStore.class).find(profileId)
                .map(profile -> profile.isProtectAgainstAccidents()
                        || profile.getUndoRowLimit() > 0)
                .orElse(false);
        expectedRows.setEditable(true);
        expectedRows.setPrefWidth(90);
        expectedRows.setTooltip(new Tooltip(
                "A statement that would change more rows than this is refused"));

        showVariables = new javafx.scene.control.ToggleButton("Variables & Where");
        showVariables.setTooltip(new Tooltip(
                "Values replaced in the statements, and standing conditions added to every SELECT "
              + "that reads the column they name"));
        // The toggle's new state is passed on directly; setVariablesShowing then adds or removes
        // the pane.
        showVariables.setOnAction(event -> setVariablesShowing(showVariables.isSelected()));

        Button listToggle = new Button("List \u21c4 Lines");
        listToggle.setTooltip(new Tooltip(
                "Selected lines become 'a', 'b', 'c' — and a list on one line becomes lines again  (Ctrl+,)"));
        listToggle.setOnAction(event -> toggleValueList());

        runOnButton = new Button();
        runOnButton.setTooltip(new Tooltip(
                "Also run this window's statements on other connections, and show a query's answers side by side"));
        runOnButton.setOnAction(event -> chooseConnections());
        // Gives the button its first text, showing how many connections are chosen.
        labelRunOnButton();

        Button editInserts = new Button("Inserts\u2026");
        editInserts.setTooltip(new Tooltip(
                "Show the selected INSERT statements as a grid: correct values, add or remove columns"));
        editInserts.setOnAction(event -> editInserts());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The target is fixed for the tab's life, so the label is built once from target().
        Label target = new Label(target());
        target.getStyleClass().add("status-detail");

        ToolBar toolBar = new ToolBar(execute, executeOne, stopButton, new Separator(),
                new Label("Delimiter"), delimiterCombo, new Label("Limit"), limitCombo,
                showVariables, listToggle, editInserts, listStatements, runOnButton, spacer, target);
        // The expected-rows spinner is added only when this profile guards writes or keeps undo.
        if (guards) {
            toolBar.getItems().addAll(new Separator(),
                    new Label("Expected rows affected"), expectedRows);
        }
        toolBar.getStyleClass().add("editor-toolbar");
        return toolBar;
    }

    /** The environment of this tab's connection, when its profile and the registry are found. */
    private Optional<io.drarivan.database.connection.Environment> environment() {
        // Empty when the store, the profile, its environment id, the registry or the resolved
        // environment is missing, because each step maps or flatMaps.
        return ui.application().find(ConnectionProfileStore.class)
                .flatMap(store -> store.find(profileId))
                .map(ConnectionProfile::getEnvironmentId)
                .flatMap(id -> ui.application().find(EnvironmentRegistry.class)
                        .map(registry -> registry.resolve(id)));
    }

    private void showEnvironment() {
        String colour = environment()
                .map(io.drarivan.database.connection.Environment::color)
                .orElse(null);
        // Without a colour the method returns before touching the tab's graphic.
        if (colour == null || colour.isBlank()) {
            return;
        }
        Circle dot = new Circle(4.5);
        try {
            // Color.web throws on text it cannot parse; that is caught, and the tab keeps its
            // current graphic.
            dot.setFill(Color.web(colour));
        } catch (RuntimeException invalid) {
            // An unreadable colour leaves the tab's graphic as it is.
            return;
        }
        // Each call puts a new dot on the tab, replacing the previous one.
        tab.setGraphic(dot);
    }

    public Tab tab() {
        return tab;
    }

    public String profileId() {
        return profileId;
    }

    public String catalog() {
        return catalog;
    }

    public String connectionName() {
        return connectionName;
    }

    /**
     * Intercept the value-list, bracket and layout shortcuts before the editor handles them as
     * typing.
     */
    private void installListToggle() {
        // Consuming the matched event keeps the CodeArea from treating the key as typing; any
        // other key passes on untouched.
        editor.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (LIST_TOGGLE.match(event)) {
                event.consume();
                toggleValueList();
            } else if (MATCH_BRACKET.match(event)) {
                event.consume();
                selectToMatchingBracket();
            } else if (LAYOUT.match(event)) {
                event.consume();
                toggleLayout();
            }
        });
    }

    /**
     * Select everything between the bracket under the caret and its match.
     *
     * <p>A selection rather than a move, so that whatever is inside can be deleted or replaced at
     * once.</p>
     */
    public void selectToMatchingBracket() {
        // Empty when no bracket is beside the caret or it has no partner; the status then says so
        // and nothing is selected.
        var match = BracketMatch.at(editor.getText(), editor.getCaretPosition());
        if (match.isEmpty()) {
            setStatus("No bracket beside the caret, or it has no match");
            return;
        }
        // The inner offsets leave out the brackets themselves, so for (abc) the selection covers
        // abc and the status reads Selected 3 characters.
        int from = match.get().innerStart();
        int to = match.get().innerEnd();
        editor.selectRange(from, to);
        // Scrolls so the caret end of the new selection is visible.
        editor.requestFollowCaret();
        setStatus(to > from ? "Selected " + (to - from) + " characters" : "There is nothing between those brackets");
    }

    /**
     * SHORTCUT means Command on macOS and Control elsewhere, so this is Shortcut+Shift+L on each
     * platform.
     */
    private static final KeyCombination LAYOUT =
            new KeyCodeCombination(KeyCode.L,
                    KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN);

    /**
     * Shortcut+B, checked by installListToggle's filter before the editor sees it.
     */
    private static final KeyCombination MATCH_BRACKET =
            new KeyCodeCombination(KeyCode.B, KeyCombination.SHORTCUT_DOWN);

    /**
     * Uses CONTROL_DOWN rather than SHORTCUT, so it is Ctrl+comma on every platform, as the
     * button's tooltip says.
     */
    private static final KeyCombination LIST_TOGGLE =
            new KeyCodeCombination(KeyCode.COMMA, KeyCombination.CONTROL_DOWN);

    /**
     * When the clipboard holds files, or text naming a file, open them instead of pasting.
     * Otherwise the paste happens as usual.
     */
    private void installFilePaste() {
        editor.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Only the two paste combinations are looked at; any other key passes through.
            if (!PASTE.match(event) && !PASTE_ALT.match(event)) {
                return;
            }
            // Read afresh on each paste, so the decision follows what was copied last.
            var board = Clipboard.getSystemClipboard();
            // Only regular files count, so a copied folder falls through to the text check.
            List<Path> files = filesOf(board);
            if (files.isEmpty()) {
                // A copied path may arrive as text rather than as a file.
                files = board.hasString()
                        ? SqlFile.pathIn(board.getString()).map(List::of).orElse(List.of())
                        : List.of();
            }
            // With no file found, the filter returns without consuming, and the CodeArea pastes
            // the text as usual.
            if (files.isEmpty()) {
                return;
            }
            // Consumed before opening, so the clipboard's text is not also pasted into the editor.
            event.consume();
            openFiles(files);
        });
    }

    /**
     * Shortcut+V: Command+V on macOS, Ctrl+V elsewhere.
     */
    private static final KeyCombination PASTE =
            new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN);

    /**
     * Shift+Insert, the other common paste combination.
     */
    private static final KeyCombination PASTE_ALT =
            new KeyCodeCombination(KeyCode.INSERT, KeyCombination.SHIFT_DOWN);

    /**
     * Open files dropped onto the editor the same way as files pasted into it.
     */
    private void installFileDrop() {
        // COPY is accepted only when the drag carries at least one regular file; other drags, such
        // as dragged text, go on to the editor.
        editor.addEventFilter(DragEvent.DRAG_OVER, event -> {
            if (filesOf(event.getDragboard()).isEmpty()) {
                return;
            }
            event.acceptTransferModes(TransferMode.COPY);
            event.consume();
        });
        // Highlighting is turned on only for file drags, and DRAG_EXITED turns it off under the
        // same test.
        editor.addEventFilter(DragEvent.DRAG_ENTERED, event -> {
            if (!filesOf(event.getDragboard()).isEmpty()) {
                markAsDropTarget(true);
                event.consume();
            }
        });
        editor.addEventFilter(DragEvent.DRAG_EXITED, event -> {
            if (!filesOf(event.getDragboard()).isEmpty()) {
                markAsDropTarget(false);
                event.consume();
            }
        });
        // The drop filter checks the files itself, since DRAG_OVER's acceptance does not pass the
        // list on.
        editor.addEventFilter(DragEvent.DRAG_DROPPED, event -> {
            List<Path> files = filesOf(event.getDragboard());
            if (files.isEmpty()) {
                return;
            }
            // Highlighting is removed before the files are opened, so the editor does not stay
            // marked if the opener changes the view.
            markAsDropTarget(false);
            openFiles(files);
            event.setDropCompleted(true);
            event.consume();
        });
    }

    /**
     * The contains check keeps the class from being listed twice, because remove below removes
     * only one occurrence.
     */
    private void markAsDropTarget(boolean active) {
        if (active) {
            if (!editor.getStyleClass().contains("drop-target")) {
                editor.getStyleClass().add("drop-target");
            }
        } else {
            editor.getStyleClass().remove("drop-target");
        }
    }

    /**
     * Used for drags too, since a Dragboard is a Clipboard. Directories and paths that are not
     * regular files are dropped, so a folder alone gives an empty list.
     */
    private static List<Path> filesOf(Clipboard board) {
        if (board == null || !board.hasFiles()) {
            return List.of();
        }
        return board.getFiles().stream()
                .map(java.io.File::toPath)
                .filter(java.nio.file.Files::isRegularFile)
                .toList();
    }

    /**
     * The opener gets this editor too, so it can decide whether to load into this tab or another.
     */
    private void openFiles(List<Path> files) {
        if (fileOpener != null) {
            fileOpener.accept(this, files);
        }
    }

    /** Sets what opens the files pasted or dropped onto the editor. */
    public void setFileOpener(java.util.function.BiConsumer<SqlEditorTab, List<Path>> opener) {
        this.fileOpener = opener;
    }

    /** Whether the editor holds nothing but whitespace. */
    public boolean isBlank() {
        return editor.getText().isBlank();
    }

    /**
     * Replace the editor's text with the file's and take the title from its name.
     *
     * @param file the file that was opened
     * @param text its contents
     */
    public void loadFile(Path file, String text) {
        // Replacing the text also runs the highlighting listener for the new content.
        editor.replaceText(text);
        // The caret goes to the start and the view follows it, so a loaded file opens at its first
        // line.
        editor.moveTo(0);
        editor.requestFollowCaret();
        // Setting fileName makes the tab keep this name after later runs instead of being retitled
        // from the SQL.
        fileName = file.getFileName().toString();
        tab.setText(fileName);
        // The tooltip names the full path on one line and the target on the next.
        tab.setTooltip(new Tooltip(file + "\n" + target()));
        setStatus("Opened " + fileName + " — running against " + target());
    }

    /**
     * What is needed to recreate this editor in a restored window.
     */
    public io.drarivan.ui.session.EditorState state() {
        // alsoRunOn is copied into an immutable list; the delimiter is saved by enum name or as an
        // empty string, the limit as its rows or 0, and the caret as an offset.
        return new io.drarivan.ui.session.EditorState(profileId, connectionName, catalog,
                editor.getText(),
                variables.getText(),
                defaultWhere.getText(),
                java.util.List.copyOf(alsoRunOn),
                delimiterCombo.getValue() == null ? "" : delimiterCombo.getValue().name(),
                limitCombo.getValue() == null ? 0 : limitCombo.getValue().rows(),
                editor.getCaretPosition());
    }

    /**
     * Put a restored editor back to where it was.
     */
    public void restore(io.drarivan.ui.session.EditorState state) {
        // A saved delimiter that does not parse leaves the current combo value and splitter.
        io.drarivan.query.StatementDelimiter.parse(state.delimiter()).ifPresent(delimiter -> {
            delimiterCombo.setValue(delimiter);
            splitter = new SqlScriptSplitter(delimiter);
        });
        // Only a positive saved limit is applied; 0 leaves the limit taken from the grid settings.
        if (state.rowLimit() > 0) {
            limitCombo.setValue(RowLimit.of(state.rowLimit()));
        }
        // Restored variables also open the pane, so the values in use are visible.
        if (!state.variables().isBlank()) {
            variables.setText(state.variables());
            setVariablesShowing(true);
        }
        // The saved list replaces the current one, and the button label is updated to match.
        alsoRunOn.clear();
        alsoRunOn.addAll(state.alsoRunOn());
        labelRunOnButton();
        // Restored conditions replace the inherited ones and open the pane that shows them.
        if (!state.defaultWhere().isBlank()) {
            defaultWhere.setText(state.defaultWhere());
            setVariablesShowing(true);
        }
        // The saved caret is clamped to the current text, so an offset past the end lands at the
        // end.
        editor.moveTo(Math.min(state.caret(), editor.getLength()));
        editor.requestFollowCaret();
    }

    private String target() {
        // Only the connection name without a catalog; otherwise the connection name, a separator
        // and the catalog.
        return catalog.isEmpty() ? connectionName : connectionName + " \u25B8 " + catalog;
    }

    /**
     * The grid of the selected result tab, or none when the Messages tab is selected.
     */
    public Optional<ResultGrid> focusedGrid() {
        // The selected tab's content is checked, so only a ResultGrid counts.
        Tab selected = resultTabs.getSelectionModel().getSelectedItem();
        if (selected == null || selected == messagesTab) {
            return Optional.empty();
        }
        return selected.getContent() instanceof ResultGrid grid
                ? Optional.of(grid) : Optional.empty();
    }

    /**
     * Open the in-tab search bar seeded from the current selection.
     */
    public void showFind() {
        findBar.show(editor.getSelectedText());
    }

    /**
     * Open the in-tab search bar with the replace row visible, seeded from the selection.
     */
    public void showReplace() {
        findBar.showForReplace(editor.getSelectedText());
    }

    private final class EditorSearch implements FindBar.Target {

        @Override
        public int find(String query, TextSearch.Options options, boolean forwards) {
            // The total counts every match in the text whichever way the search goes, and is
            // returned even when no next or previous match exists.
            String text = editor.getText();
            int total = TextSearch.findAll(text, query, options).size();
            // Searching forward from the selection's end and backward from its start skips the
            // match that is already selected.
            Optional<TextSearch.Match> match = forwards
                    ? TextSearch.next(text, query, editor.getSelection().getEnd(), options)
                    : TextSearch.previous(text, query, editor.getSelection().getStart(), options);
            // A found match is selected and scrolled into view; without one the selection stays as
            // it was.
            match.ifPresent(found -> {
                editor.selectRange(found.start(), found.end());
                editor.requestFollowCaret();
            });
            return total;
        }

        @Override
        public int replaceCurrent(String query, String replacement, TextSearch.Options options) {
            // Only replace when the selection is exactly the current match; otherwise the first
            // press selects the next match, so a second press replaces it.
            IndexRange selection = editor.getSelection();
            String selected = editor.getSelectedText();
            // The query is unescaped before the plain comparison, so the selection is compared
            // with the literal text that was searched for.
            String needle = TextSearch.unescape(query);
            // An empty needle never counts as a match, so an empty query only searches and
            // replaces nothing.
            boolean isMatch = !needle.isEmpty()
                    && (options.caseSensitive() ? selected.equals(needle) : selected.equalsIgnoreCase(needle));
            if (!isMatch) {
                find(query, options, true);
                return 0;
            }
            String with = TextSearch.unescape(replacement);
            // Replaces exactly the selected range, using the range saved before any call could
            // change the selection.
            editor.replaceText(selection.getStart(), selection.getEnd(), with);
            // Park the caret after the replacement, then bring in the following match so the next
            // press continues from there rather than re-selecting what was just changed.
            editor.selectRange(selection.getStart() + with.length(), selection.getStart() + with.length());
            find(query, options, true);
            return 1;
        }

        @Override
        public int replaceAll(String query, String replacement, TextSearch.Options options) {
            // The whole text is rewritten in one replaceText, so every replacement becomes a
            // single edit; with no match the editor is left alone.
            TextSearch.Replacement result = TextSearch.replaceAll(editor.getText(), query, replacement, options);
            if (result.count() > 0) {
                editor.replaceText(result.text());
            }
            return result.count();
        }

        @Override
        public void searchEnded() {
            // Focus goes back to the editor when the find bar closes.
            editor.requestFocus();
        }
    }

    public void showCompletion() {
        completion.trigger();
    }

    public void focusEditor() {
        editor.requestFocus();
    }

    /**
     * Run the selection, or the whole text when nothing is selected, as a script.
     */
    public void executeCurrent() {
        String selection = editor.getSelectedText();
        // Variables are filled in before splitting, so run receives statements that already hold
        // the values.
        String sql = resolve(selection == null || selection.isBlank() ? editor.getText() : selection);
        // A null from resolve stops here, with no status change.
        if (sql == null) {
            return;
        }
        List<SqlStatement> statements = splitter.split(sql);
        if (statements.isEmpty()) {
            setStatus("Nothing to execute");
            return;
        }
        // All statements, including ones that will fail, go to a single run.
        run(statements);
    }

    /**
     * Run only the statement under the caret.
     */
    public void executeStatementAtCaret() {
        // Only the statement under the caret is taken, using the current delimiter.
        var statement = splitter.statementAt(editor.getText(), editor.getCaretPosition());
        if (statement.isEmpty()) {
            setStatus("Nothing to execute");
            return;
        }
        // Only the found statement's text is resolved, so declarations affect just this statement.
        String sql = resolve(statement.get().text());
        if (sql == null) {
            return;
        }
        // Substitution can change the text's shape, so it is split again; if that yields nothing,
        // the statement as found is run.
        List<SqlStatement> resolved = splitter.split(sql);
        run(resolved.isEmpty() ? List.of(statement.get()) : resolved);
    }

    /** Apply the declared variables to a text to run. */
    private String resolve(String sql) {
        // Parsed on every call, so the latest edits to the Variables pane always apply.
        Map<String, String> variables = QueryVariables.parse(this.variables.getText());
        return QueryVariables.apply(sql, variables);
    }

    /**
     * Run a write through the protection, when the connection asks for one.
     *
     * <p>Only used when the run goes to this connection alone.</p>
     *
     * @return true when the statement was a write and has been handled
     */
    private boolean runGuarded(DatabaseSession live, io.drarivan.query.SqlStatement statement,
                               List<StatementOutcome> outcomes, io.drarivan.utils.Stopwatch elapsed) {
        // Reads this profile's guard settings and the expected-rows spinner.
        GuardedExecution.Policy policy = policyFor();
        // Returning false sends the statement back to the plain path in run, which still applies
        // the default where.
        if (!policy.isActive() || !io.drarivan.database.exec.StatementKind.isWrite(statement.text())) {
            return false;
        }
        try {
            // confirmWithoutUndo is handed over as the callback, and it blocks this worker thread
            // until the user answers on the FX thread.
            var outcome = new GuardedExecution(ui.application().paths())
                    .run(live, catalog, statement.text(), policy, this::confirmWithoutUndo);
            // A schema change reports Done rather than a row count.
            String note = StatementKind.isSchemaChange(statement.text())
                    ? "Done"
                    : outcome.rowsAffected() + " row(s) affected" + undoNote(outcome, policy);
            // Marks as quiet a row-changing statement that affected no rows, so reportQuiet and
            // summaryOf can list it.
            boolean quiet = outcome.rowsAffected() == 0 && StatementKind.changesRows(statement.text());
            outcomes.add(StatementOutcome.guarded(statement, note, elapsed.stop().elapsed(), quiet));
        } catch (RuntimeException failure) {
            outcomes.add(StatementOutcome.failed(statement, failure, elapsed.stop().elapsed()));
        }
        return true;
    }

    /**
     * Run one statement on several connections.
     *
     * <p>A write is run on each connection in turn; the answers of a read are merged, side by side,
     * on the key of the single table it reads.</p>
     */
    private StatementOutcome runOnAll(List<Target> targets, io.drarivan.query.SqlStatement statement,
                                      String sql, ExecutionOptions options, int rowCap,
                                      io.drarivan.utils.Stopwatch elapsed) {
        // Writes go to writeOnAll, so only reads are merged into one grid.
        if (io.drarivan.database.exec.StatementKind.isWrite(sql)) {
            return writeOnAll(targets, statement, sql, options, elapsed);
        }
        // One source per target, in target order, so positions match the numbering describeTargets
        // writes.
        List<io.drarivan.query.multi.UnifiedResult.Source> answers = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        for (Target target : targets) {
            try {
                // Passes this run's handle, so Stop can cancel the statement on each connection.
                ExecutionResult result = executor.execute(target.session(), catalog, sql, options,
                        currentHandle());
                answers.add(readAll(target.name(), result, rowCap));
            } catch (RuntimeException failure) {
                failures.add(target.name() + ": " + failure.getMessage());
                answers.add(new io.drarivan.query.multi.UnifiedResult.Source(
                        target.name(), java.util.List.of(), java.util.List.of()));
            }
        }
        // The merge key comes from the first target, which targets always makes this tab's own
        // connection.
        var merged = io.drarivan.query.multi.UnifiedResult.merge(answers, keyOf(targets.get(0).session(), sql));
        ResultCursor cursor = ResultCursor.of(merged.columns(), merged.rows());
        // The merged rows sit in memory behind a cursor, and the first page is cut to the run's
        // page size like any other result.
        ResultPage first = cursor.nextPage(options.pageSize());
        // Merge notes come first and then the failures, and a header is put before both; two
        // targets A and B with 3 differing rows give (1) A  (2) B; 3 row(s) differ.
        List<String> warnings = new ArrayList<>(merged.notes());
        warnings.addAll(failures);
        warnings.add(0, describeTargets(targets) + "; " + merged.differences() + " row(s) differ");
        // The update count is 0 and the second duration is zero, since the merged result stands
        // for reads only.
        ExecutionResult unified = new ExecutionResult(sql, SqlOutcome.ROWS, cursor, first,
                0, elapsed.stop().elapsed(), java.time.Duration.ZERO, warnings);
        return StatementOutcome.succeeded(statement, unified);
    }

    /**
     * The key of the single table a statement reads, found among {@code session}'s objects, or an
     * empty list when there is none.
     */
    private List<String> keyOf(DatabaseSession session, String sql) {
        // Empty when the statement does not read exactly one table; the key is looked up among the
        // given session's objects.
        return io.drarivan.query.SqlTableReference.singleTableOf(sql)
                .map(table -> completion.keyOf(session, table))
                .orElse(List.of());
    }

    private StatementOutcome writeOnAll(List<Target> targets, io.drarivan.query.SqlStatement statement,
                                        String sql, ExecutionOptions options,
                                        io.drarivan.utils.Stopwatch elapsed) {
        // One line per connection, in target order, joined into a single note for the Messages
        // tab.
        List<String> lines = new ArrayList<>();
        for (Target target : targets) {
            try {
                // Each connection is guarded by its own profile's settings.
                GuardedExecution.Policy policy = policyFor(target.profileId());
                if (policy.isActive()) {
                    var outcome = new GuardedExecution(ui.application().paths())
                            .run(target.session(), catalog, sql, policy, this::confirmWithoutUndo);
                    lines.add(target.name() + ": " + outcome.rowsAffected() + " row(s) affected"
                            + undoNote(outcome, policy));
                } else {
                    // Without a guard, the write runs plainly and its line shows the executor's
                    // own message.
                    ExecutionResult result = executor.execute(target.session(), catalog, sql,
                            options, currentHandle());
                    lines.add(target.name() + ": " + result.message());
                }
            } catch (RuntimeException failure) {
                // A failure on one connection is written as its line, and the loop goes on to the
                // next connection.
                lines.add(target.name() + ": FAILED — " + failure.getMessage());
            }
        }
        // Reported as one guarded outcome, never marked quiet, since the counts differ by
        // connection.
        return StatementOutcome.guarded(statement, String.join("\n       ", lines),
                elapsed.stop().elapsed(), false);
    }

    private static io.drarivan.query.multi.UnifiedResult.Source readAll(String name,
                                                                      ExecutionResult result, int rowCap) {
        // A result without rows, such as an update, becomes an empty source.
        if (!result.hasRows()) {
            return new io.drarivan.query.multi.UnifiedResult.Source(
                    name, java.util.List.of(), java.util.List.of());
        }
        // The cursor is closed when this block ends, whether or not the rows were read to the cap.
        try (var cursor = result.openCursor().orElseThrow()) {
            // Limited to rowCap, so that a statement without a TOP or a LIMIT is not loaded in full
            // from several connections at once.
            List<Object[]> rows = new ArrayList<>(result.firstPage().rows());
            while (rows.size() < rowCap && !cursor.isExhausted()) {
                // Pages are at most 1,000 rows and shrink near the cap; with a cap of 2,500 and a
                // 200-row first page, the fetches are 1,000, 1,000 and then 300.
                var page = cursor.nextPage(Math.min(1000, rowCap - rows.size()));
                // An empty page ends the loop even if the cursor is not yet marked exhausted.
                if (page.rows().isEmpty()) {
                    break;
                }
                rows.addAll(page.rows());
            }
            // Cut back to the cap when the first page alone held more; a 500-row first page with a
            // cap of 100 keeps 100 rows.
            return new io.drarivan.query.multi.UnifiedResult.Source(name, cursor.columns(),
                    rows.size() > rowCap ? rows.subList(0, rowCap) : rows);
        }
    }

    private static String describeTargets(List<Target> targets) {
        // Numbered, so that a connection can be pointed at by its position.
        List<String> names = new ArrayList<>();
        // Numbers start at 1, so three targets show as (1), (2) and (3), separated by two spaces.
        for (int index = 0; index < targets.size(); index++) {
            names.add("(" + (index + 1) + ") " + targets.get(index).name());
        }
        return String.join("  ", names);
    }

    private static String undoNote(GuardedExecution.Outcome outcome, GuardedExecution.Policy policy) {
        // When an undo file was written, the note gives its row count and file name.
        if (outcome.undoFile() != null) {
            return ", undo for " + outcome.undoRows() + " row(s) written to "
                    + outcome.undoFile().getFileName();
        }
        // Empty when the policy keeps no undo at all.
        if (!policy.writesUndo()) {
            return "";
        }
        // Otherwise says why no undo exists: too many rows for the limit, or rows that cannot be
        // found again after the change.
        return outcome.rowsAffected() > policy.undoRowLimit()
                ? ", no undo written: over the limit of " + policy.undoRowLimit()
                : ", no undo written: these rows cannot be addressed afterwards";
    }

    /**
     * Ask on the UI thread whether a change may be made without an undo file behind it.
     */
    private boolean confirmWithoutUndo(int rows, int limit) {
        // Runs the dialog on the FX thread; get() then blocks the calling thread until it is
        // answered, so this must be called off the FX thread, as it is from the run's worker.
        var asked = new java.util.concurrent.FutureTask<>(() -> Dialogs.confirm(ui.primaryStage(),
                ui.themes(), "No undo will be written",
                rows + " rows will be updated but the undo limit is " + limit
                        + ", so no undo will be generated.\n\nContinue?"));
        Platform.runLater(asked);
        try {
            return asked.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        } catch (java.util.concurrent.ExecutionException failed) {
            return false;
        }
    }

    /**
     * Pick the other connections this window's statements run on.
     */
    private void chooseConnections() {
        var store = ui.application().require(ConnectionProfileStore.class);
        // This tab's own profile is left out, since it always runs first.
        var others = store.all().stream()
                .filter(profile -> !profile.getId().equals(profileId))
                .toList();
        // The current choice is passed in so the dialog opens with it selected; cancelling leaves
        // it unchanged.
        new RunOnConnectionsDialog(connectionName, others, alsoRunOn).showAndWait(ui)
                .ifPresent(chosen -> {
                    alsoRunOn.clear();
                    alsoRunOn.addAll(chosen);
                    labelRunOnButton();
                    // The count includes this connection, so choosing two others reads Running
                    // against 3 connections.
                    setStatus(alsoRunOn.isEmpty()
                            ? "Running against " + target()
                            : "Running against " + (1 + alsoRunOn.size()) + " connections");
                });
    }

    private void labelRunOnButton() {
        // Same counting as the status: two chosen connections give Run on 3 followed by an
        // ellipsis.
        if (runOnButton != null) {
            runOnButton.setText(alsoRunOn.isEmpty()
                    ? "Run on\u2026" : "Run on " + (1 + alsoRunOn.size()) + "\u2026");
        }
    }

    /**
     * The sessions a run goes to: this connection first, then every other chosen one that is
     * connected.
     *
     * <p>One that is not connected is left out, and that is said in the Messages tab.</p>
     */
    private List<Target> targets(DatabaseSession primary) {
        List<Target> targets = new ArrayList<>();
        // This connection always comes first, so runOnAll reads the merge key from index 0 and
        // describeTargets numbers it 1.
        targets.add(new Target(profileId, connectionName, primary));
        var connections = ui.application().require(ConnectionManager.class);
        var store = ui.application().require(ConnectionProfileStore.class);
        for (String id : alsoRunOn) {
            // Sessions are captured now, on the FX thread, so the worker uses the same ones for
            // the whole script.
            DatabaseSession session = connections.session(id).orElse(null);
            // Falls back to the raw id when the profile is no longer stored.
            String name = store.find(id).map(ConnectionProfile::displayName).orElse(id);
            if (session == null) {
                appendMessage(name + " is not connected, so it was left out of this run.");
                continue;
            }
            targets.add(new Target(id, name, session));
        }
        return targets;
    }

    private GuardedExecution.Policy policyFor() {
        return policyFor(profileId);
    }

    private GuardedExecution.Policy policyFor(String id) {
        // An unknown profile gets an inactive policy, so its writes run unguarded.
        return ui.application().require(ConnectionProfileStore.class).find(id)
                .map(profile -> new GuardedExecution.Policy(
                        profile.isProtectAgainstAccidents(), expectedRows.getValue(),
                        profile.getUndoRowLimit()))
                .orElse(new GuardedExecution.Policy(false, 1, 0));
    }

    /**
     * Run an export, when the statement is one.
     *
     * @param exports this run's export runner
     * @return true when the statement was an export and has been handled
     */
    private boolean runExport(io.drarivan.export.ExportRunner exports, SqlStatement statement,
                              List<StatementOutcome> outcomes) {
        // Returning false lets run try the statement as a guarded write or plain SQL.
        if (!io.drarivan.query.ExportCommand.looksLikeExport(statement.text())) {
            return false;
        }
        io.drarivan.utils.Stopwatch elapsed = io.drarivan.utils.Stopwatch.start();
        try {
            // written adds up the rows of every command in the statement, while table ends up
            // holding the name of the last one.
            long written = 0;
            String table = "";
            for (var command : io.drarivan.query.ExportCommand.commandsOf(statement.text())) {
                table = command.table();
                // Runs on the worker, so the status is updated through Platform.runLater.
                setStatusLater("Exporting " + table + "\u2026");
                // Copied into a final local so the progress lambda can capture this command's
                // table.
                String named = table;
                // The run's handle is passed so Stop reaches the export, and each progress
                // callback posts the current row count.
                written += exports.run(command, currentHandle(), rows -> setStatusLater(
                        "Exporting " + named + ": "
                                + io.drarivan.utils.HumanReadable.count(rows) + " row(s)\u2026"));
            }
            outcomes.add(StatementOutcome.exported(statement, table, written, elapsed.stop().elapsed()));
        } catch (java.io.IOException e) {
            // An I/O failure is wrapped in an DrarivanException so the Messages tab shows its
            // user-facing message.
            outcomes.add(StatementOutcome.failed(statement,
                    new io.drarivan.core.DrarivanException(
                            "Cannot write the export: " + e.getMessage(), e),
                    elapsed.stop().elapsed()));
        } catch (RuntimeException e) {
            outcomes.add(StatementOutcome.failed(statement, e, elapsed.stop().elapsed()));
        }
        // True even after a failure, so an export statement is never also sent to the database as
        // SQL.
        return true;
    }

    private void setStatusLater(String text) {
        Platform.runLater(() -> setStatus(text));
    }

    /**
     * Cancel whatever is running, cooperatively.
     */
    public void stop() {
        // running is read once, so a concurrent clear between the checks cannot turn into a null
        // dereference.
        TaskHandle<?> current = running;
        if (current == null) {
            return;
        }
        // A finished handle whose result has not yet been shown is treated as cancelled at once.
        if (current.isDone()) {
            showCancelled();
            return;
        }
        // Cancellation is cooperative: the status is reset by showCancelled when the task's end
        // reaches the FX thread through onFx, which can happen inside cancel(), so it is set first.
        setStatus("Cancelling\u2026");
        current.cancel();
    }

    private void showCancelled() {
        // Clears the run state and re-enables Execute.
        running = null;
        busy.set(false);
        setStatus("Cancelled — " + target());
        appendMessage("Cancelled.");
    }

    public boolean isRunning() {
        // A finished handle that showResults has not yet cleared counts as not running.
        return running != null && !running.isDone();
    }

    /**
     * Cancel anything running and release the result cursors this editor holds.
     */
    public void dispose() {
        // Set before anything else, so a connect that finishes afterwards does not start a run in
        // this closed tab.
        disposed = true;
        // Cancels any running task; the cancel callback then clears busy and the handle.
        stop();
        if (environmentChanges != null) {
            environmentChanges.unsubscribe();
        }
        if (settingsChanges != null) {
            settingsChanges.unsubscribe();
        }
        // Completion is disposed too, since it lives only as long as this editor.
        completion.dispose();
        // Releases every grid's cursor and removes the result tabs.
        clearResultTabs();
    }

    private void clearResultTabs() {
        // Released before the tabs are removed; their onClosed handlers do not fire, since the
        // tabs are removed rather than closed.
        grids.forEach(ResultGrid::release);
        grids.clear();
        // Every tab except Messages is removed.
        resultTabs.getTabs().removeIf(candidate -> candidate != messagesTab);
    }

    private void run(List<SqlStatement> statements) {
        // Only one run at a time: a second request only sets the status.
        if (isRunning()) {
            setStatus("A statement is already running");
            return;
        }
        // afterConnect is true only during the nested call from connectThenRun, so a connection
        // that stayed down does not start another connect.
        List<ConnectionProfile> missing = afterConnect ? List.of() : missingConnections();
        if (!missing.isEmpty()) {
            // Connecting first and then calling run again means the session check in this
            // method repeats once the connect has finished.
            connectThenRun(missing, statements);
            return;
        }
        // Only this tab's own connection is required; others that are not connected are dropped
        // later by targets.
        Optional<DatabaseSession> session = ui.application().require(ConnectionManager.class)
                .session(profileId);
        if (session.isEmpty()) {
            appendMessage("Not connected. Reconnect '" + connectionName + "' and try again.");
            return;
        }
        // The environment's confirmation is asked on the FX thread before any work is submitted.
        if (!confirmModifications(statements)) {
            setStatus("Not run");
            return;
        }
        // Options are read on the FX thread before the task starts, so every statement in the run
        // uses the same ones.
        ExecutionOptions options = executionOptions();
        // A single statement is named by its first 40 characters; three statements read 3
        // statements.
        String label = statements.size() == 1 ? statements.get(0).summary(40)
                : statements.size() + " statements";
        setStatus("Running " + label + "\u2026");
        DatabaseSession live = session.get();
        // Targets are worked out once, and any that are not connected are reported in Messages
        // right away.
        List<Target> targets = targets(live);
        // No limit, or no value, caps each connection's read at 10,000 rows; a 500-row limit caps
        // it at 500.
        int rowCap = limitCombo.getValue() == null || limitCombo.getValue().rows() <= 0
                ? 10_000 : limitCombo.getValue().rows();
        // Parsed once for the whole run, so edits made while it runs do not change the statements
        // already running.
        List<DefaultWhere.Rule> standing = DefaultWhere.parse(defaultWhere.getText());
        // Synchronised because the worker adds to them and the FX thread reads them in
        // reportFilters; linked sets keep the first-use order and merge repeats across statements.
        Set<String> filtersUsed = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
        Set<String> filtersSkipped = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
        // Gate that the worker waits on until running holds this run's handle.
        var published = new java.util.concurrent.CompletableFuture<Void>();
        TaskHandle<List<StatementOutcome>> handle = ui.tasks().submit("Execute " + label, () -> {
            // Waits until this run's handle is in running, so currentHandle() returns it.
            published.join();
            // The worker's own list, returned as the task's result and handed to showResults.
            List<StatementOutcome> outcomes = new ArrayList<>();
            // One export runner for the whole run.
            try (io.drarivan.export.ExportRunner exports = new io.drarivan.export.ExportRunner(
                    ui.application().paths(), executor,
                    ui.application().require(MetadataService.class), live, catalog)) {
                for (SqlStatement statement : statements) {
                    // Empty statements are skipped and leave no outcome.
                    if (statement.isEmpty()) {
                        continue;
                    }
                    // Each statement is timed on its own; the failure path stops this stopwatch.
                    Stopwatch elapsed = Stopwatch.start();
                    try {
                        // Writes are guarded here only when the run goes to this connection alone.
                        if (runExport(exports, statement, outcomes)
                                || (targets.size() == 1
                                        && runGuarded(live, statement, outcomes, elapsed))) {
                            continue;
                        }
                        // The default where is added to the text that actually runs.
                        var filtered = DefaultWhere.apply(statement.text(), standing,
                                table -> completion.columnsOf(live, table));
                        // Conditions used and conditions skipped are gathered over all statements
                        // and reported once after the results.
                        filtersUsed.addAll(filtered.added());
                        filtersSkipped.addAll(filtered.skipped());
                        // With several targets, reads are merged and writes are run on each
                        // connection in turn.
                        if (targets.size() > 1) {
                            outcomes.add(runOnAll(targets, statement, filtered.sql(), options,
                                    rowCap, elapsed));
                            continue;
                        }
                        // The single-connection path runs the filtered text and keeps the result
                        // with its open cursor for the grid.
                        ExecutionResult result = executor.execute(live, catalog, filtered.sql(),
                                options, currentHandle());
                        outcomes.add(StatementOutcome.succeeded(statement, result));
                    } catch (RuntimeException failure) {
                        outcomes.add(StatementOutcome.failed(statement, failure, elapsed.stop().elapsed()));
                    }
                }
                // The summary is taken once the export files are closed.
                if (exports.hasRun()) {
                    // Closed explicitly before summary() is read; the try-with-resources still
                    // closes it on the way out.
                    exports.close();
                    exportSummary = exports.summary();
                }
            }
            return outcomes;
        });
        // Set before the gate opens, so currentHandle on the worker sees this handle.
        this.running = handle;
        // Opens the gate that the worker is blocked on.
        published.complete(null);
        busy.set(true);
        // The three callbacks run on the FX thread: results, failure of the whole task, or
        // cancellation.
        io.drarivan.ui.control.FxTasks.onFx(handle.future(), outcomes -> {
            showResults(outcomes);
            // Filters and the autocommit notice come after the per-statement lines in Messages.
            reportFilters(filtersUsed, filtersSkipped);
            reportAutoCommit();
        },
                this::showFailure,
                this::showCancelled);
    }

    /**
     * Ask before a run that holds a statement other than a plain read, when this connection's
     * environment asks before modifications and the settings allow asking.
     *
     * @return whether the run may go ahead
     */
    private boolean confirmModifications(List<SqlStatement> statements) {
        // Present only when the environment asks before modifications.
        var environment = environment().filter(io.drarivan.database.connection.Environment::confirmModifications);
        // The first write is the one the dialog quotes.
        var write = statements.stream().filter(statement -> StatementKind.isWrite(statement.text())).findFirst();
        // Any of three things skips the question: no asking environment, no write in the run, or
        // confirmation turned off in the connection settings.
        if (environment.isEmpty() || write.isEmpty() || !ui.settings().getConnection().isConfirmDataModifications()) {
            return true;
        }
        // The first write's summary is cut to 160 characters in the dialog text.
        return Dialogs.confirm(ui.primaryStage(), ui.themes(), "Run on " + environment.get().name() + "?",
                connectionName + " is on " + environment.get().name() + ", which asks before anything "
                        + "that is not a plain read:\n\n" + write.get().summary(160) + "\n\nRun it?");
    }

    /**
     * Say, in the Messages tab, when a run happened with autocommit off and so has committed
     * nothing.
     *
     * <p>This application has no Commit command, so such a change is rolled back when the
     * connection goes back to the pool.</p>
     */
    private void reportAutoCommit() {
        // A connection that no longer has a session counts as autocommit on, so nothing is said.
        boolean off = ui.application().require(ConnectionManager.class).session(profileId)
                .map(session -> !session.isAutoCommit())
                .orElse(false);
        if (!off) {
            return;
        }
        // The heading gets a time stamp; the explanation follows as its own indented stamped line.
        appendMessage("AUTOCOMMIT OFF");
        appendMessage("       Nothing above was committed. This application has no Commit command yet, "
                + "so a change made here is rolled back when the connection goes back to the pool. "
                + "Switch the connection, or its environment, to auto-commit.");
    }

    /**
     * Say, in the Messages tab, which standing conditions went into this run's statements, and
     * which were skipped.
     */
    private void reportFilters(Set<String> used, Set<String> skipped) {
        if (!used.isEmpty()) {
            // Conditions used are joined with AND, in the order they were first applied.
            appendMessage("Default where applied: " + String.join(" AND ", used));
        }
        // Each skip is its own stamped line, as DefaultWhere worded it.
        skipped.forEach(this::appendMessage);
    }

    private List<ConnectionProfile> missingConnections() {
        var connections = ui.application().require(ConnectionManager.class);
        var store = ui.application().require(ConnectionProfileStore.class);
        List<String> wanted = new ArrayList<>();
        // Checks this tab's connection first, then each chosen other connection.
        wanted.add(profileId);
        wanted.addAll(alsoRunOn);
        List<ConnectionProfile> missing = new ArrayList<>();
        for (String id : wanted) {
            if (connections.session(id).isEmpty()) {
                // An id that has no stored profile is left out, so it is never connected here;
                // targets reports it as not connected later.
                store.find(id).ifPresent(missing::add);
            }
        }
        return missing;
    }

    private void connectThenRun(List<ConnectionProfile> missing, List<SqlStatement> statements) {
        // A second request while connecting only sets the status; the statements of that request
        // are not queued.
        if (connecting) {
            setStatus("Connecting\u2026");
            return;
        }
        connecting = true;
        // busy disables Execute and Statement while the connect runs.
        busy.set(true);
        String names = String.join(", ", missing.stream()
                .map(ConnectionProfile::displayName).toList());
        setStatus("Connecting to " + names + "\u2026");
        appendMessage("Connecting to " + names + "\u2026");
        var connections = ui.application().require(ConnectionManager.class);
        var store = ui.application().require(ConnectionProfileStore.class);
        // Profiles are connected one after another on a task; a failure is collected as text, so
        // the rest are still tried.
        TaskHandle<List<String>> handle = ui.tasks().submit("Connect " + names, () -> {
            List<String> failures = new ArrayList<>();
            for (ConnectionProfile profile : missing) {
                try {
                    connections.connect(profile);
                } catch (RuntimeException e) {
                    failures.add(profile.displayName() + ": " + e.getMessage());
                }
            }
            return failures;
        });
        io.drarivan.ui.control.FxTasks.onFx(handle.future(), failures -> {
                    connecting = false;
                    busy.set(false);
                    // Every profile that is now connected is marked connected in the store,
                    // whatever happened to the others.
                    missing.stream()
                            .filter(profile -> connections.isConnected(profile.getId()))
                            .forEach(profile -> store.markConnected(profile.getId()));
                    // Failures are written to Messages before deciding whether to go on.
                    failures.forEach(this::appendMessage);
                    // The run goes on only when this tab's own connection is up; other connections
                    // that failed are dropped by targets.
                    if (connections.session(profileId).isEmpty()) {
                        setStatus("Cannot connect to " + connectionName);
                        return;
                    }
                    // A tab closed while connecting runs nothing.
                    if (disposed) {
                        return;
                    }
                    // The nested run skips its missing-connection check; finally clears the flag
                    // even if run throws.
                    afterConnect = true;
                    try {
                        run(statements);
                    } finally {
                        afterConnect = false;
                    }
                },
                error -> {
                    // A failure of the whole task clears the flags like success does, and reports
                    // the unwrapped cause.
                    connecting = false;
                    busy.set(false);
                    setStatus("Cannot connect to " + connectionName);
                    appendMessage("Cannot connect: " + io.drarivan.ui.control.FxTasks.unwrap(error).getMessage());
                },
                () -> {
                    // Cancelling the connect clears the flags and does not run the statements.
                    connecting = false;
                    busy.set(false);
                    setStatus("Cancelled — " + connectionName);
                });
    }

    private TaskHandle<?> currentHandle() {
        // Read by the worker; it returns this run's handle because the worker only starts after
        // the gate in run opens.
        return running;
    }

    private void showResults(List<StatementOutcome> outcomes) {
        // Clears the run state first, so Execute is enabled again even if showing the results
        // fails.
        running = null;
        busy.set(false);
        // The previous run's grids are released before any new ones are shown.
        clearResultTabs();
        if (outcomes.isEmpty()) {
            setStatus("Nothing executed");
            return;
        }
        Tab firstResult = null;
        // index counts result tabs only, position counts every outcome: for an update followed by
        // two selects, the positions are 1 to 3 and the result tabs are 1 and 2.
        int index = 1;
        int position = 1;
        for (StatementOutcome outcome : outcomes) {
            reportToMessages(outcome, position++, outcomes.size());
            // Outcomes without rows appear only in Messages.
            if (!outcome.hasRows()) {
                continue;
            }
            ResultGrid resultGrid = new ResultGrid(ui, profileId, catalog);
            // A grid merged from several connections has no one database to write back to.
            if (!alsoRunOn.isEmpty()) {
                resultGrid.setReadOnly("This grid holds the answers of several connections side by "
                        + "side, so there is no one row and no one database to write back to.\n\n"
                        + "Run the statement on a single connection to edit its rows.");
            }
            // The grid takes over the result's cursor, which is released when its tab closes or on
            // the next clear.
            resultGrid.show(outcome.result());
            grids.add(resultGrid);
            // Named after the first table after FROM, or Result plus its index.
            Tab resultTab = new Tab(resultTitle(outcome.result(), index++), resultGrid);
            resultTab.setTooltip(new Tooltip(outcome.result().statement()));
            // Closing the tab releases the grid's cursor.
            resultTab.setOnClosed(event -> {
                resultGrid.release();
                grids.remove(resultGrid);
            });
            // Inserted before the last tab, which keeps Messages at the end and the results in
            // statement order.
            resultTabs.getTabs().add(resultTabs.getTabs().size() - 1, resultTab);
            if (firstResult == null) {
                firstResult = resultTab;
            }
        }
        // Read and cleared, so an export summary shows only for the run that wrote it.
        String exported = exportSummary;
        exportSummary = null;
        if (exported != null) {
            appendMessage("EXPORT  " + exported);
        }
        reportQuiet(outcomes);

        // The first result grid is selected only when nothing failed and nothing was exported;
        // otherwise Messages is selected.
        boolean anyFailed = outcomes.stream().anyMatch(StatementOutcome::failed);
        if (!anyFailed && firstResult != null && exported == null) {
            resultTabs.getSelectionModel().select(firstResult);
        } else {
            resultTabs.getSelectionModel().select(messagesTab);
        }
        // After an export the status shows the summary's first line; otherwise summaryOf.
        setStatus(exported != null ? exported.split("\n")[0] : summaryOf(outcomes));
        // An editor without a file is retitled from its current text after each run.
        if (fileName == null) {
            tab.setText(title(editor.getText()));
        }
    }

    /**
     * Say, in the Messages tab, which statements ran and changed nothing.
     *
     * <p>Only for a script of more than one statement.</p>
     */
    private void reportQuiet(List<StatementOutcome> outcomes) {
        if (outcomes.size() < 2) {
            return;
        }
        // Uses the flag set when each outcome was built.
        List<StatementOutcome> quiet = outcomes.stream()
                .filter(StatementOutcome::changedNothing).toList();
        if (quiet.isEmpty()) {
            return;
        }
        appendMessage(quiet.size() == 1
                ? "1 statement changed nothing:" : quiet.size() + " statements changed nothing:");
        for (StatementOutcome outcome : quiet) {
            // Each quiet statement is listed by its line and a 120-character summary, without a
            // time stamp.
            messages.appendText("\n          line " + outcome.statement().lineNumber()
                    + ":  " + outcome.statement().summary(120));
        }
    }

    private void reportToMessages(StatementOutcome outcome, int position, int total) {
        // With several outcomes each line is numbered, such as [2/5] followed by two spaces; a
        // single outcome has no prefix.
        String prefix = total == 1 ? "" : "[" + position + "/" + total + "]  ";
        appendMessage(prefix + outcome.statement().summary(160));
        String indent = "          ";
        // A failure shows the elapsed time and message, and nothing else for that statement.
        if (outcome.failed()) {
            Throwable cause = io.drarivan.ui.control.FxTasks.unwrap(outcome.error());
            // An DrarivanException supplies its user-facing message. String.valueOf turns a missing
            // message into "null" instead of throwing.
            String message = cause instanceof io.drarivan.core.DrarivanException drarivan
                    ? drarivan.userMessage() : String.valueOf(cause.getMessage());
            messages.appendText("\n" + indent + "FAILED after "
                    + io.drarivan.utils.HumanReadable.duration(outcome.elapsed()) + ": " + message);
            return;
        }
        // Exports, guarded writes and multi-connection writes describe themselves by a note and
        // the elapsed time.
        if (outcome.note() != null) {
            messages.appendText("\n" + indent + outcome.note() + " in "
                    + io.drarivan.utils.HumanReadable.duration(outcome.elapsed()));
            return;
        }
        // A plain result shows the executor's message and then each warning on its own indented
        // line.
        ExecutionResult result = outcome.result();
        messages.appendText("\n" + indent + result.message());
        result.warnings().forEach(warning ->
                messages.appendText("\n" + indent + "Warning: " + warning));
    }

    private static String summaryOf(List<StatementOutcome> outcomes) {
        // For example, 4 outcomes with 2 holding rows and 1 failure read 4 statements, 2 with
        // rows, 1 failed.
        long failed = outcomes.stream().filter(StatementOutcome::failed).count();
        long withRows = outcomes.stream().filter(StatementOutcome::hasRows).count();
        // A single outcome is summed up as Failed, or by its result's message, or by its note.
        if (outcomes.size() == 1) {
            StatementOutcome only = outcomes.get(0);
            if (only.failed()) {
                return "Failed";
            }
            return only.result() != null ? only.result().message() : only.note();
        }
        String summary = outcomes.size() + " statements, " + withRows + " with rows";
        if (failed > 0) {
            summary += ", " + failed + " failed";
        }
        long quiet = outcomes.stream().filter(StatementOutcome::changedNothing).count();
        if (quiet > 0) {
            summary += ", " + quiet + " changed nothing";
        }
        return summary;
    }

    /**
     * Takes the first word after FROM made of letters, digits, underscores, dots, square brackets,
     * double quotes or backticks, in any letter case.
     */
    private static final java.util.regex.Pattern FROM_TABLE =
            java.util.regex.Pattern.compile("\\bFROM\\s+([A-Za-z0-9_.\\[\\]\"`]+)",
                    java.util.regex.Pattern.CASE_INSENSITIVE);

    private static String resultTitle(ExecutionResult result, int index) {
        // SELECT * FROM [dbo].[Users] matches [dbo].[Users]; removing the quoting leaves
        // dbo.Users, and the part after the last dot gives Users.
        var matcher = FROM_TABLE.matcher(result.statement());
        if (matcher.find()) {
            String table = matcher.group(1).replaceAll("[\\[\\]\"`]", "");
            int dot = table.lastIndexOf('.');
            return dot >= 0 ? table.substring(dot + 1) : table;
        }
        // Without a FROM the tab is named by its index, such as Result 2.
        return "Result " + index;
    }

    private void showFailure(Throwable error) {
        // A failure of the whole task rather than of one statement; per-statement failures are
        // already outcomes.
        running = null;
        busy.set(false);
        Throwable cause = io.drarivan.ui.control.FxTasks.unwrap(error);
        String message = cause instanceof io.drarivan.core.DrarivanException drarivan
                ? drarivan.userMessage() : String.valueOf(cause.getMessage());
        appendMessage(message);
        resultTabs.getSelectionModel().select(messagesTab);
        setStatus("Failed");
    }

    private ExecutionOptions executionOptions() {
        GridSettings grid = ui.settings().getGrid();
        ConnectionSettings connection = ui.settings().getConnection();
        // A missing or unlimited choice gives 0, which is passed on as no limit.
        int limit = limitCombo.getValue() == null ? 0 : limitCombo.getValue().rows();
        // A page is never larger than the number of rows the query may return.
        int pageSize = limit > 0 ? Math.min(grid.getPageSize(), limit) : grid.getPageSize();
        // The profile's own fetch size and query timeout, when set, apply instead of the global ones.
        Optional<ConnectionProfile> profile = ui.application().require(ConnectionProfileStore.class).find(profileId);
        // The arguments are page size, fetch size, timeout and row limit; with a page size of 500
        // and a limit of 100, pages are 100 rows.
        return new ExecutionOptions(pageSize,
                profile.map(ConnectionProfile::getFetchSize).orElse(grid.getFetchSize()),
                profile.map(ConnectionProfile::getQueryTimeoutSeconds).orElse(connection.getQueryTimeoutSeconds()),
                limit);
    }

    private void appendMessage(String text) {
        // Each line starts with the time and two spaces.
        String stamped = LocalTime.now().format(TIME) + "  " + text;
        // The first line has no leading line break; later lines are added after one.
        messages.setText(messages.getText().isEmpty() ? stamped
                : messages.getText() + "\n" + stamped);
        // Moving the caret to the end scrolls the newest line into view.
        messages.positionCaret(messages.getText().length());
    }

    private void setStatus(String text) {
        // Must be called on the FX thread; worker code uses setStatusLater.
        statusLine.setText(text);
    }

    private String title(String sql) {
        // A blank text gives a Query title naming the catalog, or the connection when there is no
        // catalog.
        if (sql == null || sql.isBlank()) {
            return "Query \u2014 " + (catalog.isEmpty() ? connectionName : catalog);
        }
        // Runs of whitespace become one space, so SELECT *, a line break and FROM t give SELECT *
        // FROM t, which fits within the limit.
        String single = sql.replaceAll("\\s+", " ").strip();
        return single.length() <= TITLE_LENGTH ? single
                : single.substring(0, TITLE_LENGTH) + "\u2026";
    }

    /**
     * The editor control itself.
     */
    public Node editorNode() {
        return editor;
    }

    /**
     * One connection a script's statements are run on.
     *
     * @param profileId  which connection
     * @param name       what to call it in messages and warnings
     * @param session    its session, captured once so that it cannot change mid-script
     */
    private record Target(String profileId, String name, DatabaseSession session) {}

    /**
     * Choices in the Limit combo; the rows are sent as the execution row limit.
     */
    private enum RowLimit {
        HUNDRED(100), TWO_HUNDRED(200), FIVE_HUNDRED(500),
        /**
         * UNLIMITED carries 0, which the rest of this class reads as no limit.
         */
        THOUSAND(1_000), FIVE_THOUSAND(5_000), TEN_THOUSAND(10_000), UNLIMITED(0);

        private final int rows;

        RowLimit(int rows) {
            this.rows = rows;
        }

        int rows() {
            return rows;
        }

        /**
         * Looks for an exact match only; any other count, such as 250, falls back to 200 rows.
         */
        static RowLimit of(int rows) {
            for (RowLimit limit : values()) {
                if (limit.rows == rows) {
                    return limit;
                }
            }
            return TWO_HUNDRED;
        }

        @Override
        public String toString() {
            // Text shown in the combo: No limit for 0, otherwise the count as HumanReadable writes
            // it, followed by rows.
            return rows == 0 ? "No limit" : HumanReadable.count(rows) + " rows";
        }
    }

    /**
     * What happened to one statement of a script, kept so that the Messages tab can be filled
     * only once the last of them has finished.
     */
    private record StatementOutcome(SqlStatement statement, ExecutionResult result,
                                    Throwable error, java.time.Duration elapsed,
                                    String note, boolean changedNothing) {

        /**
         * Takes its time and its changed-nothing flag from the result itself.
         */
        static StatementOutcome succeeded(SqlStatement statement, ExecutionResult result) {
            return new StatementOutcome(statement, result, null, result.totalTime(), null,
                    result.changedNothing());
        }

        /**
         * Holds no result, so hasRows is false and the failure goes only to Messages.
         */
        static StatementOutcome failed(SqlStatement statement, Throwable error,
                                       java.time.Duration elapsed) {
            return new StatementOutcome(statement, null, error, elapsed, null, false);
        }

        /**
         * A statement without a result set, described by a note.
         */
        static StatementOutcome guarded(SqlStatement statement, String note,
                                        java.time.Duration elapsed, boolean changedNothing) {
            // Holds neither result nor error, so reportToMessages prints the note.
            return new StatementOutcome(statement, null, null, elapsed, note, changedNothing);
        }

        static StatementOutcome exported(SqlStatement statement, String table, long rows,
                                         java.time.Duration elapsed) {
            // Zero rows means only the table's structure was exported, and the note says so.
            String what = rows == 0 ? "structure of " + table + " exported"
                    : io.drarivan.utils.HumanReadable.count(rows) + " row(s) of " + table + " exported";
            return new StatementOutcome(statement, null, null, elapsed, what, false);
        }

        /**
         * An outcome counts as failed exactly when it holds an error.
         */
        boolean failed() {
            return error != null;
        }

        /**
         * False for failures and notes, and for results without rows, so no grid tab is made for
         * them.
         */
        boolean hasRows() {
            return result != null && result.hasRows();
        }
    }
}
