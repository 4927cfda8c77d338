/*
 * Edits an ordered list of key/value string pairs in a two-column table, with each row backed by a
 * Property whose two string properties the cells read and write. Add appends a blank row and opens
 * its key cell for typing, Remove deletes the selected row, and setProperties loads a map in its
 * iteration order. properties() reads the rows back out and drops any row whose stripped key is
 * blank, so rows still being typed never reach the caller.
 */
package io.drarivan.ui.control;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * An editable table of key/value rows.
 * <p>
 * Both cells are editable in place; {@code Add} appends an empty row and opens its key cell for editing.
 */
public final class PropertiesEditor extends BorderPane
{

    /** One editable {@code key=value} pair. Bound cells need properties, hence the boilerplate beans behind it. */
    public static final class Property
    {
        private final StringProperty key = new SimpleStringProperty("");
        private final StringProperty value = new SimpleStringProperty("");

        /**
         * A null key or value is stored as the empty string, so getKey().strip() in properties()
         * does not meet null for values given here.
         */
        public Property(String key, String value)
        {
            this.key.set(key == null ? "" : key);
            this.value.set(value == null ? "" : value);
        }

        public javafx.beans.property.StringProperty keyProperty()
        {
            return key;
        }

        public javafx.beans.property.StringProperty valueProperty()
        {
            return value;
        }

        public String getKey()
        {
            return key.get();
        }

        public String getValue()
        {
            return value.get();
        }
    }

    private final ObservableList<Property> rows = FXCollections.observableArrayList();
    private final TableView<Property> table = new TableView<>(rows);

    public PropertiesEditor()
    {
        getStyleClass().add("properties-editor");

        var keyColumn = new TableColumn<Property, String>("Property");
        keyColumn.setCellValueFactory(cell -> cell.getValue().keyProperty());
        keyColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // Writes the committed text into the row's own key property, which is what properties()
        // later reads; the value column below does the same for the value.
        keyColumn.setOnEditCommit(event -> event.getRowValue().keyProperty().set(event.getNewValue()));
        keyColumn.setPrefWidth(200);

        var valueColumn = new TableColumn<Property, String>("Value");
        valueColumn.setCellValueFactory(cell -> cell.getValue().valueProperty());
        valueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        valueColumn.setOnEditCommit(event -> event.getRowValue().valueProperty().set(event.getNewValue()));
        valueColumn.setPrefWidth(260);

        table.getColumns().add(keyColumn);
        table.getColumns().add(valueColumn);
        table.setEditable(true);
        table.setPrefHeight(140);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        table.setPlaceholder(new Label("No extra properties"));
        setCenter(table);

        var add = new Button("Add");
        add.setOnAction(event -> {
            var row = new Property("", "");
            // The row has to be in the list before edit is called, because edit addresses the row
            // by index, and rows.size() - 1 is that index only because the row was just appended.
            rows.add(row);
            table.getSelectionModel().select(row);
            table.edit(rows.size() - 1, keyColumn);
        });
        var remove = new Button("Remove");
        remove.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());
        // Removes the selected Property object itself; the disable binding above keeps this from
        // running while nothing is selected.
        remove.setOnAction(event -> rows.remove(table.getSelectionModel().getSelectedItem()));
        var buttons = new HBox(6, add, remove);
        buttons.setPadding(new Insets(6, 0, 0, 0));
        setBottom(buttons);
    }

    /** Replaces the contents, in the map's iteration order. */
    public void setProperties(Map<String, String> properties)
    {
        // Clearing before the null check means a null map leaves the table empty rather than
        // keeping the previous rows.
        rows.clear();
        if (properties == null)
        {
            return;
        }
        properties.forEach((key, value) -> rows.add(new Property(key, value)));
    }

    /** A fresh map of every row with a non-blank key. Blank rows are unfinished, not properties. */
    public Map<String, String> properties()
    {
        Map<String, String> result = new LinkedHashMap<>();
        for (var row : rows)
        {
            // Keys are stripped but values are kept exactly as typed. Two rows whose keys strip to
            // the same text become one entry: the later value wins and the key keeps the first
            // row's position, e.g. rows " a"=1 and "a"=2 give {a=2}.
            var key = row.getKey().strip();
            if (!key.isEmpty())
            {
                result.put(key, row.getValue());
            }
        }
        return result;
    }
}
