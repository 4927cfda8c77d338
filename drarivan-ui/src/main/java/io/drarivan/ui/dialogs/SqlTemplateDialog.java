/*
 * Generates SQL as a live preview: every edit to the template or pasted data, and every toggle of
 * the header box, calls regenerate. regenerate parses the data with TabularText and may split off
 * the first row as column names. It then expands the template with SqlTemplate and writes the SQL
 * to the read-only output and a summary to the status area. The copy and open buttons are disabled
 * while the output is empty. buildContent calls regenerate once so the status is set before any
 * typing.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.query.template.SqlTemplate;
import io.drarivan.query.template.TabularText;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.ClipboardSupport;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.editor.QueryActions;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Generating SQL for a table the user pasted in: a statement written once with
 * {@code {0}}, {@code {1}}, … standing for the columns, expanded for every pasted row
 * and printed below.
 */
public final class SqlTemplateDialog extends AbstractDialog<Void> {

    /** The template shown when the dialog opens. */
    private static final String SAMPLE_TEMPLATE =
            "INSERT INTO dbo.tbl_Users (id, name, email)\nVALUES ({0}, '{1}', '{2}');";

    private final UiContext ui;
    private final CheckBox hasHeader = new CheckBox("First row is a header");
    private final TextArea template = new TextArea(SAMPLE_TEMPLATE);
    private final TextArea data = new TextArea();
    private final TextArea output = new TextArea();
    private final MessageArea status = new MessageArea();

    public SqlTemplateDialog(UiContext ui) {
        super("Generate SQL from a Table");
        this.ui = ui;
    }

    @Override protected List<ButtonType> buildButtons() { return List.of(ButtonType.CLOSE); }
    /**
     * There is no confirm button; the dialog is closed with Close or by a successful hand-off to a
     * query window.
     */
    @Override protected ButtonType confirmButton() { return null; }

    @Override
    protected Node buildContent() {
        setPreferredSize(900, 720);
        setHeader("Write the statement once with {0}, {1}, … for the columns, paste the rows below, and the SQL is generated for every row.\n"
                + "Quotes inside a value are doubled for you.");

        configure(template, "The statement, with {0} for the first column");
        configure(data, "Paste rows here — copy them straight from a spreadsheet");
        // Output gets an empty prompt and is made read-only, so its text always matches the
        // current inputs.
        configure(output, "");
        output.setEditable(false);

        // Each keystroke in either area rebuilds the entire output from scratch.
        template.textProperty().addListener((observable, previous, current) -> regenerate());
        data.textProperty().addListener((observable, previous, current) -> regenerate());

        hasHeader.setTooltip(new Tooltip(
                "Use the first row for the column names instead of generating a statement from it"));
        // Toggling the header choice changes which rows are data, so it regenerates too.
        hasHeader.selectedProperty().addListener((observable, was, now) -> regenerate());

        SplitPane inputs = new SplitPane(
                titled("SQL template", template, null),
                titled("Data", data, hasHeader));
        inputs.setOrientation(Orientation.HORIZONTAL);
        inputs.setDividerPositions(0.5);

        Button copy = new Button("Copy output");
        copy.setOnAction(event -> copyOutput());
        // Bound to emptiness, so copying is unavailable whenever regenerate has cleared the
        // output.
        copy.disableProperty().bind(output.textProperty().isEmpty());

        Button toEditor = new Button("Open in a query window");
        toEditor.setOnAction(event -> openInEditor());
        toEditor.disableProperty().bind(output.textProperty().isEmpty());

        SplitPane whole = new SplitPane(
                inputs,
                titled("Generated SQL", output, new HBox(6, copy, toEditor)));
        whole.setOrientation(Orientation.VERTICAL);
        whole.setDividerPositions(0.45);

        status.getStyleClass().add("dialog-status");
        BorderPane content = new BorderPane(whole);
        content.setBottom(status);
        BorderPane.setMargin(status, new Insets(6, 2, 0, 2));

        // Without this call the status would stay blank until the first edit.
        regenerate();
        return content;
    }

    @Override protected Void buildResult(ButtonType pressed) { return null; }

    private static void configure(TextArea area, String prompt) {
        area.setPromptText(prompt);
        // Wrapping is off so each pasted row and each generated line stay on one visual line.
        area.setWrapText(false);
        area.getStyleClass().add("template-area");
        VBox.setVgrow(area, Priority.ALWAYS);
    }

    private static Node titled(String title, Node body, Node actions) {
        Label label = new Label(title);
        label.getStyleClass().add("form-section");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Without actions the header holds just the label; the spacer is only used to push actions
        // to the right edge.
        HBox header = actions == null
                ? new HBox(label)
                : new HBox(6, label, spacer, actions);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(2, 4, 4, 4));

        VBox pane = new VBox(4, header, body);
        VBox.setVgrow(body, Priority.ALWAYS);
        pane.setPadding(new Insets(4));
        return pane;
    }

    // ---- Generation ----

    private void regenerate() {
        List<List<String>> all = TabularText.parse(data.getText());
        // No parsed rows clears any earlier output and shows a hint instead of counts.
        if (all.isEmpty()) {
            output.clear();
            status.showProgress("Paste rows above to generate statements.");
            return;
        }
        boolean header = hasHeader.isSelected();
        List<String> names = header ? all.get(0) : List.of();
        // With a header, the first parsed row supplies names and the rest are data; subList is a
        // view of the parsed list, not a copy.
        List<List<String>> rows = header ? all.subList(1, all.size()) : all;

        // Expansion runs even when only a header row exists, so the output reflects whatever
        // SqlTemplate returns for zero rows.
        SqlTemplate.Result result = SqlTemplate.expand(template.getText(), rows, header ? 2 : 1);
        output.setText(result.sql());

        if (rows.isEmpty()) {
            status.showProgress("The only row is the header, so there is nothing to generate.");
            return;
        }
        // Singular/plural by count, with the widest row as column count: 1 row gives "1 row, 3
        // column(s)", 4 rows give "4 rows, …".
        String counted = result.rows() + (result.rows() == 1 ? " row, " : " rows, ")
                + widthOf(rows) + " column(s)";
        // Problems reported by SqlTemplate turn the status into a failure listing each one on its
        // own line, while the SQL stays in the output.
        if (result.hasProblems()) {
            status.showFailure(counted + " — " + result.problems().size() + " problem(s):\n"
                    + String.join("\n", result.problems()));
        } else {
            // Counts non-blank generated lines: a two-line INSERT template over 3 rows reports 6
            // line(s).
            status.showSuccess(counted + " — " + result.sql().lines().filter(line -> !line.isBlank()).count()
                    + " line(s) generated" + mapping(names));
        }
    }

    /** Which column each placeholder refers to — empty when the first row is data. */
    private static String mapping(List<String> names) {
        // Without a header there are no names, so the suffix is empty.
        if (names.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder("\n");
        for (int index = 0; index < names.size(); index++) {
            if (index > 0) {
                text.append("   ");
            }
            // Names are stripped: header cells "id" and " name " give "{0} = id   {1} = name" on a
            // new line.
            text.append('{').append(index).append("} = ").append(names.get(index).strip());
        }
        return text.toString();
    }

    private static int widthOf(List<List<String>> rows) {
        // Ragged rows report the widest row; no rows gives 0.
        return rows.stream().mapToInt(List::size).max().orElse(0);
    }

    // ---- Output ----

    private void copyOutput() {
        // The whole output is copied, whatever part of it is selected.
        ClipboardSupport.copy(output.getText());
        status.showSuccess("Generated SQL copied");
    }

    private void openInEditor() {
        // find returns an Optional; when no QueryActions is registered, the failure message is
        // shown and the output stays.
        ui.application().find(QueryActions.class).ifPresentOrElse(actions -> {
            // Closes only after the SQL is handed to a query window. Without QueryActions, or when
            // no window could be opened, the dialog stays open with its output intact.
            if (actions.openScratch(output.getText())) {
                close(null);
            }
        }, () -> status.showFailure("No query window is available. Copy the SQL instead."));
    }
}
