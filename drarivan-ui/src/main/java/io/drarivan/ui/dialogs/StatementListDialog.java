/*
 * Lists the statements of a fixed script in a multi-select table and filters them as the user
 * types words to include and exclude. Each edit calls refresh, which builds Criteria from both
 * fields and runs StatementFilter.apply over the full list. refresh then refills the rows with
 * Found records numbered from 1. Copy and open both act on chosen(), which is the selected rows
 * or, when none are selected, every row showing. Both join the statements with asScript and the
 * dialog's delimiter. The dialog is non-modal, so it can stay open beside the editor.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.query.SqlStatement;
import io.drarivan.query.StatementDelimiter;
import io.drarivan.query.StatementFilter;
import io.drarivan.ui.control.ClipboardSupport;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.utils.HumanReadable;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * The statements found in the current script, listed and filtered by words to include
 * and words to exclude. The dialog is non-modal; the chosen statements can be copied
 * or opened in a new editor.
 */
public final class StatementListDialog extends AbstractDialog<Void> {

    private final List<SqlStatement> statements;
    private final StatementDelimiter delimiter;
    private final Consumer<String> openInEditor;

    private final TextField includeField = new TextField();
    private final TextField excludeField = new TextField();
    private final TableView<Found> list = new TableView<>();
    private final ObservableList<Found> rows = FXCollections.observableArrayList();
    private final Label count = new Label();
    private final MessageArea status = new MessageArea();

    public StatementListDialog(String title,
                               List<SqlStatement> statements,
                               StatementDelimiter delimiter,
                               Consumer<String> openInEditor) {
        super(title, Modality.NONE);
        // A null list becomes empty; otherwise List.copyOf takes a fixed copy, so later changes by
        // the caller do not reach the dialog, and a null element makes it throw.
        this.statements = statements == null ? List.of() : List.copyOf(statements);
        // Without a delimiter, scripts are joined with the semicolon delimiter.
        this.delimiter = delimiter == null ? StatementDelimiter.SEMICOLON : delimiter;
        // openInEditor may be null; the open button is then disabled and extract refuses.
        this.openInEditor = openInEditor;
    }

    @Override protected List<ButtonType> buildButtons() { return List.of(ButtonType.CLOSE); }
    @Override protected ButtonType confirmButton() { return null; }
    @Override protected Void buildResult(ButtonType pressed) { return null; }

    @Override
    protected Node buildContent() {
        setPreferredSize(940, 640);
        setHeader("Every statement in the editor. Words to include are required together; words to exclude are forbidden outright.\n"
                + "INSERT, TBL_USERS finds the inserts into that table — either word alone would return most of the file.");

        includeField.setPromptText("Containing — INSERT, TBL_USERS");
        excludeField.setPromptText("But not — _HIST, TEMP_");
        HBox.setHgrow(includeField, Priority.ALWAYS);
        HBox.setHgrow(excludeField, Priority.ALWAYS);
        // Every keystroke in either field filters the full statement list again.
        includeField.textProperty().addListener((observable, was, now) -> refresh());
        excludeField.textProperty().addListener((observable, was, now) -> refresh());

        buildList();

        Button copy = new Button("Copy");
        copy.setOnAction(event -> copy());
        Button extract = new Button("Open in a new editor");
        extract.setOnAction(event -> extract());
        extract.setDisable(openInEditor == null);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(6, count, spacer, copy, extract);
        actions.setPadding(new Insets(6, 0, 0, 0));
        actions.setAlignment(Pos.CENTER_LEFT);

        BorderPane content = new BorderPane();
        content.setTop(new VBox(6, new HBox(6, includeField, excludeField)));
        content.setCenter(list);
        content.setBottom(new VBox(6, actions, status));
        BorderPane.setMargin(list, new Insets(8, 0, 0, 0));

        // Fills the table and the count before the user types anything.
        refresh();
        return content;
    }

    private void buildList() {
        TableColumn<Found, Integer> number = new TableColumn<>("#");
        // PropertyValueFactory finds values by JavaBean getter name, which is why Found declares
        // getNumber and the other getters beside its record accessors.
        number.setCellValueFactory(new PropertyValueFactory<>("number"));
        number.setPrefWidth(54);
        number.getStyleClass().add("numeric-column");

        TableColumn<Found, String> line = new TableColumn<>("Line");
        line.setCellValueFactory(new PropertyValueFactory<>("line"));
        // Line values are held as strings, so this comparator parses them as longs to sort 20
        // before 100 instead of by text.
        line.setComparator(Comparator.comparingLong(Long::parseLong));
        line.setPrefWidth(64);
        line.getStyleClass().add("numeric-column");

        TableColumn<Found, String> keyword = new TableColumn<>("Kind");
        keyword.setCellValueFactory(new PropertyValueFactory<>("keyword"));
        keyword.setPrefWidth(90);

        TableColumn<Found, String> text = new TableColumn<>("Statement");
        text.setCellValueFactory(new PropertyValueFactory<>("text"));
        text.setPrefWidth(700);

        list.getColumns().setAll(List.of(number, line, keyword, text));
        list.setItems(rows);
        // Multiple selection lets chosen() act on several rows at once.
        list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        list.setPlaceholder(new Label("Nothing matches."));
    }

    private void refresh() {
        StatementFilter.Criteria criteria = StatementFilter.Criteria.of(includeField.getText(),
                excludeField.getText());
        List<SqlStatement> matched = StatementFilter.apply(statements, criteria);
        rows.clear();
        // Numbers follow match order, not script order: the third match shows 3 even if it is the
        // fortieth statement.
        int number = 1;
        for (SqlStatement statement : matched) {
            rows.add(new Found(number++, String.valueOf(statement.lineNumber()), statement.keyword(),
                    statement.summary(300), statement));
        }
        // The label gives matches against the full list size, e.g. 12 of 340.
        count.setText(HumanReadable.count(matched.size()) + " of "
                + HumanReadable.count(statements.size()) + " statement(s)");
        // Clears any earlier copy or open message, which may refer to rows no longer shown.
        status.clearMessage();
    }

    /** What to act on: the selection, or everything showing when nothing is selected. */
    private List<SqlStatement> chosen() {
        List<Found> selected = list.getSelectionModel().getSelectedItems();
        // An empty selection falls back to every visible row, so a filter alone is enough to
        // choose what to act on.
        List<Found> source = selected.isEmpty() ? rows : selected;
        return source.stream().map(Found::statement).toList();
    }

    private void copy() {
        List<SqlStatement> picked = chosen();
        // Only empty when the filter matches nothing.
        if (picked.isEmpty()) {
            status.showFailure("There is nothing to copy.");
            return;
        }
        // The script is built from the full statements, not from the summaries in the table.
        ClipboardSupport.copy(StatementFilter.asScript(picked, delimiter));
        status.showSuccess(HumanReadable.count(picked.size()) + " statement(s) copied");
    }

    private void extract() {
        List<SqlStatement> picked = chosen();
        if (picked.isEmpty()) {
            status.showFailure("There is nothing to open.");
            return;
        }
        // Checked again here even though the button is disabled without a consumer.
        if (openInEditor == null) {
            status.showFailure("There is no editor to open one in.");
            return;
        }
        openInEditor.accept(StatementFilter.asScript(picked, delimiter));
        status.showSuccess(HumanReadable.count(picked.size()) + " statement(s) opened in a new editor");
    }

    /**
     * A found statement. The table binds to the properties by name, and the statement
     * itself rides along for the copy and extract actions.
     *
     * @param number position in the list of matches, 1-based
     * @param line the line the statement starts on
     * @param keyword what kind of statement it is
     * @param text a summary of the statement
     * @param statement the statement itself, for acting on
     */
    public record Found(int number, String line, String keyword, String text, SqlStatement statement) {
        /**
         * These getters exist for PropertyValueFactory, which looks up getNumber and the rest
         * rather than the record's number() style accessors.
         */
        public int getNumber() { return number; }
        public String getLine() { return line; }
        public String getKeyword() { return keyword; }
        public String getText() { return text; }
    }
}
