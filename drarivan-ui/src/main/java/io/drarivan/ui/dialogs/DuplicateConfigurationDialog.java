/*
 * Builds a script that copies rows selected by column values into new rows with replacement
 * values, and shows it for review without running it. Generate checks the rules, reads the chosen
 * schema's metadata once on a background task, and caches the result in loaded. write then narrows
 * the user tables by the name pattern and, optionally, by whether they carry a rule's column, and
 * hands them to DuplicationScript. Any action on the schema box drops the cache, so the next
 * Generate reads again. The status area reports how many tables are copied or skipped, and any
 * foreign key cycles.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.database.compare.TableSelection;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.duplicate.DuplicationScript;
import io.drarivan.database.metadata.SchemaCandidates;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.TableFilter;
import io.drarivan.database.metadata.TableInfo;
import io.drarivan.query.StatementDelimiter;
import io.drarivan.query.StatementTerminator;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.ClipboardSupport;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.editor.QueryActions;
import io.drarivan.utils.HumanReadable;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Duplicates a configuration inside the open database: the rows identified by {@code 002}
 * become the rows identified by {@code 033}, in every table that carries them, written as
 * one script in foreign key order.
 *
 * <p>The user lists the columns and the values; this dialog decides which tables hold any
 * of them, and the generated script does the copying.</p>
 *
 * <p>It runs no statement. It produces a script to be reviewed and run.</p>
 */
public final class DuplicateConfigurationDialog extends AbstractDialog<Void> {

    /**
     * OTHER button data, together with registerNonClosingButton in buildContent, lets Generate be
     * pressed again and again while the dialog stays open.
     */
    private static final ButtonType GENERATE = new ButtonType("Generate", ButtonBar.ButtonData.OTHER);

    private final UiContext ui;
    private final String profileId;
    private final String catalog;

    private final javafx.scene.control.ComboBox<String> schemaChoice = new ComboBox<>();
    private final javafx.scene.control.TextField namePattern = new TextField();
    private final javafx.scene.control.CheckBox byColumns = new CheckBox("Only tables holding a rule's column");
    private final ComboBox<StatementDelimiter> delimiter = new ComboBox<>();
    private final TableView<RuleRow> rules = new TableView<>();
    private final ObservableList<RuleRow> ruleRows = FXCollections.observableArrayList();
    private final TextArea script = new TextArea();
    private final MessageArea status = new MessageArea();

    /**
     * Cached metadata of the selected schema; null means it has not been read yet or the schema
     * choice has since fired an action. Set only by the success callback in generate and read by
     * write and matchingByColumns.
     */
    private SchemaContents loaded;

    public DuplicateConfigurationDialog(UiContext ui, String profileId, String catalog) {
        super(ConnectionLabel.titled("Duplicate a Configuration", ui, profileId, catalog));
        this.ui = ui;
        this.profileId = profileId;
        // A null catalog becomes an empty string, so the metadata read and openQuery never receive
        // null.
        this.catalog = catalog == null ? "" : catalog;
    }

    @Override
    protected List<ButtonType> buildButtons() {
        return List.of(GENERATE, ButtonType.CLOSE);
    }

    @Override
    protected ButtonType confirmButton() {
        // No button is named as the confirming one; the dialog yields no result and ends through
        // Close or through openScript.
        return null;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(940, 760);
        setHeader("Copies rows identified by one value under another — 002 becomes 033 — across every table that holds them.\n"
                + "The script is generated, not run.");

        registerNonClosingButton(GENERATE, this::generate);

        namePattern.setPromptText("Tables — empty for all, or CFG_*, ICSR1A00");
        // Selected by default, so candidates are limited to tables holding at least one rule's
        // column unless the user clears it.
        byColumns.setSelected(true);

        script.setEditable(false);
        script.getStyleClass().add("template-area");
        script.setPromptText("The statements appear here.");

        buildRuleTable();
        // Starts with one blank rule to edit; generate drops blank rules, so leaving it unfilled
        // is harmless.
        ruleRows.add(new RuleRow());

        Button addRule = new Button("Add rule");
        addRule.setOnAction(event -> ruleRows.add(new RuleRow()));
        Button removeRule = new Button("Remove");
        removeRule.setOnAction(event -> {
            RuleRow selected = rules.getSelectionModel().getSelectedItem();
            if (selected != null) {
                ruleRows.remove(selected);
            }
        });

        FormBuilder form = new FormBuilder();
        form.row("Schema", schemaChoice);
        form.row("Tables", namePattern, "Names and patterns, separated by commas. Both * and % work as the wildcard.");
        form.wide(byColumns);

        delimiter.getItems().setAll(StatementDelimiter.values());
        delimiter.setValue(StatementDelimiter.SEMICOLON);
        form.row("Statement separator", delimiter, "How the script separates its statements. GO for sqlcmd batches.");

        Label rulesTitle = new Label(
                "Rules — the column, the value that picks the rows, and the value to write instead");
        rulesTitle.getStyleClass().add("form-section");
        rulesTitle.setWrapText(true);

        HBox ruleActions = new HBox(6, addRule, removeRule);
        ruleActions.setPadding(new Insets(4, 0, 0, 0));

        VBox top = new VBox(6, form.build(), rulesTitle, rules, ruleActions);
        top.setPadding(new Insets(4));
        VBox.setVgrow(rules, Priority.ALWAYS);

        Button copy = new Button("Copy script");
        copy.setOnAction(event -> {
            ClipboardSupport.copy(script.getText());
            status.showSuccess("Script copied");
        });
        // Both buttons stay disabled while the script is empty, which includes the case where
        // write produced no statements.
        copy.disableProperty().bind(script.textProperty().isEmpty());
        Button open = new Button("Open in a query window");
        open.setOnAction(event -> openScript());
        open.disableProperty().bind(script.textProperty().isEmpty());
        HBox actions = new HBox(6, copy, open);
        actions.setPadding(new Insets(6, 0, 4, 0));

        SplitPane split = new SplitPane(top, new BorderPane(script, new Label("Script"), null, actions, null));
        split.setOrientation(javafx.geometry.Orientation.VERTICAL);
        split.setDividerPositions(0.55);

        BorderPane content = new BorderPane(split);
        content.setBottom(status);
        BorderPane.setMargin(status, new Insets(6, 2, 0, 2));

        // Runs last, once schemaChoice is built; it fills the box synchronously from the open
        // session.
        loadSchemas();
        return content;
    }

    @Override
    protected Void buildResult(ButtonType button) {
        return null;
    }

    private void buildRuleTable() {
        TableColumn<RuleRow, String> column = new TableColumn<>("Column");
        column.setCellValueFactory(cell -> cell.getValue().columnProperty());
        column.setCellFactory(TextFieldTableCell.forTableColumn());
        // Committed edits go straight into the row's property, which toRule reads when Generate is
        // pressed.
        column.setOnEditCommit(event -> event.getRowValue().columnProperty().set(event.getNewValue()));
        column.setPrefWidth(220);

        TableColumn<RuleRow, String> oldValue = new TableColumn<>("Value to copy from");
        oldValue.setCellValueFactory(cell -> cell.getValue().oldValueProperty());
        oldValue.setCellFactory(TextFieldTableCell.forTableColumn());
        oldValue.setOnEditCommit(event -> event.getRowValue().oldValueProperty().set(event.getNewValue()));
        oldValue.setPrefWidth(220);

        TableColumn<RuleRow, String> newValue = new TableColumn<>("Value to write");
        newValue.setCellValueFactory(cell -> cell.getValue().newValueProperty());
        newValue.setCellFactory(TextFieldTableCell.forTableColumn());
        newValue.setOnEditCommit(event -> event.getRowValue().newValueProperty().set(event.getNewValue()));
        newValue.setPrefWidth(220);

        rules.getColumns().setAll(List.of(column, oldValue, newValue));
        rules.setItems(ruleRows);
        rules.setEditable(true);
        rules.setPlaceholder(new Label("Add a rule: the column, 002, 033."));
    }

    private void loadSchemas() {
        var session = session().orElse(null);
        // With no session the schema box stays empty, so a later Generate stops on its null schema
        // check.
        if (session == null) {
            status.showFailure("The connection is closed. Reconnect and try again.");
            return;
        }
        List<String> candidates = new ArrayList<>(SchemaCandidates.forSession(session, ""));
        // Blank candidates are dropped so the box never offers an empty schema; on an empty list
        // selectFirst selects nothing and the value stays null.
        candidates.removeIf(String::isEmpty);
        schemaChoice.getItems().setAll(candidates);
        schemaChoice.getSelectionModel().selectFirst();
        // Any action on the box, even choosing the same schema again, clears the cache and forces
        // a fresh read.
        schemaChoice.setOnAction(event -> loaded = null);
    }

    private java.util.Optional<io.drarivan.database.connection.DatabaseSession> session() {
        return ui.application().require(ConnectionManager.class).session(profileId);
    }

    private void generate() {
        var session = session().orElse(null);
        String schema = schemaChoice.getValue();
        if (session == null || schema == null) {
            status.showFailure("Choose a schema on an open connection.");
            return;
        }
        // Each row becomes a Rule, and rules that report themselves empty are dropped before any
        // check.
        List<DuplicationScript.Rule> ruleList = ruleRows.stream()
                .map(RuleRow::toRule).filter(rule -> !rule.isEmpty()).toList();
        if (ruleList.isEmpty()) {
            status.showFailure("Add at least one rule: a column and the value that picks the rows to copy.");
            return;
        }
        // At least one rule has to filter rows; rules that only write a value are allowed
        // alongside it.
        if (ruleList.stream().noneMatch(DuplicationScript.Rule::filters)) {
            status.showFailure("At least one rule needs a value to copy from. Without it every row of "
                    + "every table would be copied.");
            return;
        }
        // With cached metadata, changes to the name pattern, the column option, the separator or
        // the rules need no new read.
        if (loaded != null) {
            write(ruleList, session);
            return;
        }

        // Busy is set before the task is submitted and cleared in both callbacks, so it is
        // released on success and on failure.
        setBusy(true);
        status.showProgress("Reading " + schema + "…");
        var metadata = ui.application().require(io.drarivan.database.metadata.MetadataService.class);
        TaskHandle<SchemaContents> handle = ui.tasks().submit("Read " + schema,
                () -> metadata.schema(session, catalog, schema));
        FxTasks.onFx(handle.future(),
                contents -> {
                    setBusy(false);
                    // A read for a schema that was changed meanwhile is not kept.
                    if (!schema.equals(schemaChoice.getValue())) {
                        status.clearMessage();
                        return;
                    }
                    // The rules written are those captured when Generate was pressed; edits made
                    // during the read take effect on the next Generate.
                    loaded = contents;
                    write(ruleList, session);
                },
                error -> {
                    setBusy(false);
                    // The failure is unwrapped first, so the message shows the underlying cause
                    // rather than its wrapper.
                    status.showFailure("Cannot read " + schema + ": " + FxTasks.unwrap(error).getMessage());
                });
    }

    private void write(List<DuplicationScript.Rule> ruleList, io.drarivan.database.connection.DatabaseSession session) {
        // Names of all user tables that match the comma-separated patterns; per the field's
        // prompt, an empty field means every table.
        List<String> byName = TableSelection.matching(
                loaded.userTables().stream().map(table -> table.name().name()).toList(),
                namePattern.getText());
        List<TableInfo> candidates = new ArrayList<>();
        // The pool is then intersected with the name matches, keeping the pool's order; for
        // example, a pool of A, B, C and name matches B, C, D give candidates B, C.
        List<TableInfo> pool = byColumns.isSelected() ? matchingByColumns(ruleList) : loaded.userTables();
        for (TableInfo table : pool) {
            if (byName.contains(table.name().name())) {
                candidates.add(table);
            }
        }

        // The result carries the statements, the reasons tables were skipped, and the tables
        // caught in foreign key cycles.
        var generated = DuplicationScript.forTables(loaded, candidates, loaded.schema(), ruleList, session.family());
        StringBuilder sql = new StringBuilder();
        for (String statement : generated.statements()) {
            // Each statement is ended with the chosen separator and put on its own line.
            sql.append(StatementTerminator.apply(statement, delimiter.getValue())).append('\n');
        }
        script.setText(sql.toString());

        List<String> skipped = generated.skipped();
        int written = generated.statements().size();
        // With no statements, at most the first five skip reasons are listed; eight skipped tables
        // show five lines.
        if (written == 0) {
            status.showFailure("No table matched both the name and the rules."
                    + (skipped.isEmpty() ? "" : "\n" + String.join("\n", skipped.subList(0, Math.min(5, skipped.size())))));
            return;
        }
        // For example, 3 statements and 2 skips give "3 tables will be copied, 2 skipped, in
        // foreign key order…", the count formatted by HumanReadable.
        String summary = HumanReadable.count(written) + (written == 1 ? " table" : " tables")
                + " will be copied" + (skipped.isEmpty() ? "" : ", " + skipped.size() + " skipped")
                + ", in foreign key order. Read the script before running it.";
        // A cycle does not block the script; it only turns the message into a warning that names
        // the tables, with "is" or "are" chosen by their count.
        if (generated.cycles().isEmpty()) {
            status.showSuccess(summary);
        } else {
            status.showWarning(summary + "\n" + String.join(", ", generated.cycles())
                    + (generated.cycles().size() == 1 ? " is" : " are")
                    + " in a foreign key cycle, so no order satisfies every key; those statements may "
                    + "have to be reordered or the keys disabled while the script runs.");
        }
    }

    /**
     * Collects, across all rules, the tables that TableFilter matches for each rule's column,
     * keeping each table once in first-seen order; duplicates are detected with List.contains, a
     * linear scan that relies on TableInfo equality.
     */
    private List<TableInfo> matchingByColumns(List<DuplicationScript.Rule> ruleList) {
        List<TableInfo> matched = new ArrayList<>();
        for (DuplicationScript.Rule rule : ruleList) {
            TableFilter.apply(loaded, new TableFilter.Criteria("", List.of(rule.column()), false)).stream()
                    .map(TableFilter.Match::table)
                    .filter(table -> !matched.contains(table))
                    .forEach(matched::add);
        }
        return matched;
    }

    private void openScript() {
        // When no QueryActions is registered the button does nothing and the dialog stays open;
        // otherwise the script opens on the same profile and catalog and the dialog closes.
        ui.application().find(QueryActions.class).ifPresent(actions -> {
            actions.openQuery(profileId, catalog, script.getText());
            close(null);
        });
    }

    /** One rule: the column to look by, and the value to copy from and the value to write. */
    public static final class RuleRow {

        /**
         * The three properties start as empty strings, so a fresh row yields a Rule of empty
         * strings rather than nulls.
         */
        private final javafx.beans.property.StringProperty column = new javafx.beans.property.SimpleStringProperty("");
        private final javafx.beans.property.StringProperty oldValue = new javafx.beans.property.SimpleStringProperty("");
        private final javafx.beans.property.StringProperty newValue = new javafx.beans.property.SimpleStringProperty("");

        public javafx.beans.property.StringProperty columnProperty() {
            return column;
        }

        public javafx.beans.property.StringProperty oldValueProperty() {
            return oldValue;
        }

        public javafx.beans.property.StringProperty newValueProperty() {
            return newValue;
        }

        /**
         * Reads the current property values at call time, so later edits to the row do not change
         * a Rule already built.
         */
        DuplicationScript.Rule toRule() {
            return new DuplicationScript.Rule(column.get(), oldValue.get(), newValue.get());
        }
    }
}
