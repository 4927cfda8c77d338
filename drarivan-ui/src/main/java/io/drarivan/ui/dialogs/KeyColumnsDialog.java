package io.drarivan.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Asks which columns identify a row of the table being edited.
 *
 * <p>The ticked columns become the {@code WHERE} of the {@code UPDATE}, the
 * rest its {@code SET}. Columns of the primary key, when it is known, are
 * ticked to begin with. Anything can be ticked or unticked, so this also
 * serves tables the key does not name. The result is the chosen columns, or
 * {@code null} when cancelled.
 */
public final class KeyColumnsDialog extends AbstractDialog<List<String>> {

    private final String table;
    private final List<String> columns;
    private final List<String> primaryKey;
    private final List<CheckBox> boxes = new ArrayList<>();

    public KeyColumnsDialog(String table, List<String> columns, List<String> primaryKey) {
        super("Match On");
        this.table = table;
        this.columns = columns;
        this.primaryKey = primaryKey;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(420, 420);
        setHeader("""
                Which columns identify a row of %s?
                They become the WHERE; the rest become the SET.""".formatted(table));

        VBox list = new VBox(4);
        list.setPadding(new Insets(4));
        for (String column : columns) {
            CheckBox box = new CheckBox(column);
            // Primary key columns are matched to column names ignoring case.
            box.setSelected(isKey(column));
            // Every tick change re-runs both checks, so the error message follows the boxes as
            // they change.
            box.selectedProperty().addListener((observable, was, now) -> revalidate());
            boxes.add(box);
            list.getChildren().add(box);
        }

        Label hint = new Label(primaryKey.isEmpty()
                ? "The table's primary key is not known here, so nothing is ticked for you."
                : "Ticked from the primary key of " + table + ".");
        hint.getStyleClass().add("form-hint");
        hint.setWrapText(true);

        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);

        VBox content = new VBox(8, hint, scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        // Together these two checks require between 1 and n-1 ticked columns. For 3 columns, 1 or
        // 2 ticked is valid; a table with only one column can never pass.
        validation().check(scroll, () -> !chosen().isEmpty(),
                "Tick at least one column, or the UPDATE would change every row.");
        validation().check(scroll, () -> chosen().size() < columns.size(),
                "Leave at least one column unticked; those are what the UPDATE sets.");
        // The checks run once up front, so an empty starting choice shows its error and blocks
        // confirm straight away.
        revalidate();
        return content;
    }

    @Override
    protected List<String> buildResult(ButtonType button) {
        // Every button except confirm returns null.
        return button == confirmButton() ? chosen() : null;
    }

    private void revalidate() {
        validation().validate();
    }

    private List<String> chosen() {
        List<String> key = new ArrayList<>();
        // Columns come back in table order, not primary key order.
        boxes.stream().filter(CheckBox::isSelected).forEach(box -> key.add(box.getText()));
        return key;
    }

    private boolean isKey(String column) {
        return primaryKey.stream().anyMatch(key -> key.equalsIgnoreCase(column));
    }
}
