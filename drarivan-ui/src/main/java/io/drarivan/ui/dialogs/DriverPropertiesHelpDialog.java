/*
 * Shows a read-only table of documented JDBC connection properties, one database family at a time.
 * buildContent fills the combo box with the families DriverProperties documents. It picks the
 * requested family if it has entries, otherwise the first documented family, and binds three
 * columns to the Row getters. Each combo-box change calls show, which clears the rows, refills
 * them for the chosen family and rewrites the placeholder text shown when the table is empty.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.driver.DriverProperties;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Explains what the documented JDBC properties of each driver are for.
 *
 * <p>This is a read-only reference, not a form; it only offers a Close button.
 */
public final class DriverPropertiesHelpDialog extends AbstractDialog<Void> {

  private final DatabaseFamily initial;
  private final ComboBox<DatabaseFamily> familyChoice = new ComboBox<>();
  private final TableView<Row> table = new TableView<>();
  private final ObservableList<Row> rows = FXCollections.observableArrayList();
  private final Label none = new Label();

  public DriverPropertiesHelpDialog(DatabaseFamily family) {
    super("JDBC properties");
    // A null family falls back to GENERIC.
    this.initial = family == null ? DatabaseFamily.GENERIC : family;
  }

  @Override
  protected java.util.List<ButtonType> buildButtons() {
    return java.util.List.of(ButtonType.CLOSE);
  }

  @Override
  protected ButtonType confirmButton() {
    // Read-only, so there is nothing to confirm.
    return null;
  }

  @Override
  protected Void buildResult(ButtonType button) {
    return null;
  }

  @Override
  protected Node buildContent() {
    setPreferredSize(900, 620);
    setHeader(DriverProperties.buffering());

    familyChoice.getItems().setAll(DriverProperties.documented());
    // If the requested family has nothing documented, the first family in the combo box is used
    // instead, or null when no family is documented. For example, an undocumented GENERIC opens on
    // the first documented family.
    familyChoice.setValue(
        DriverProperties.forFamily(initial).isEmpty()
            ? familyChoice.getItems().stream().findFirst().orElse(null)
            : initial);
    // The handler is attached after the first value is set, so setting that value doesn't fire it.
    // The explicit show() at the end does the first fill.
    familyChoice.setOnAction(event -> show());

    TableColumn<Row, String> name = new TableColumn<>("Property");
    // PropertyValueFactory finds the value by reflection, reading getName here and getPurpose and
    // getExample in the other columns.
    name.setCellValueFactory(new PropertyValueFactory<>("name"));
    name.setPrefWidth(240);

    TableColumn<Row, String> purpose = new TableColumn<>("What it does");
    purpose.setCellValueFactory(new PropertyValueFactory<>("purpose"));
    purpose.setPrefWidth(520);
    // Long prose would clip in a plain cell; a wrapping label lets the row grow to show it.
    purpose.setCellFactory(
        column -> {
          TableCell<Row, String> cell = new TableCell<>();
          javafx.scene.control.Label text = new javafx.scene.control.Label();
          text.setWrapText(true);
          // The label stays 12 pixels narrower than its column, so text wraps at the column edge
          // and rewraps when the column is resized.
          text.maxWidthProperty().bind(column.widthProperty().subtract(12));
          cell.setGraphic(text);
          cell.setPrefHeight(javafx.scene.layout.Region.USE_COMPUTED_SIZE);
          // The label is fed from the cell's item through a listener. An emptied cell gets a null
          // item and so a blank label.
          cell.itemProperty()
              .addListener((observable, was, now) -> text.setText(now));
          return cell;
        });

    TableColumn<Row, String> example = new TableColumn<>("Usually");
    example.setCellValueFactory(new PropertyValueFactory<>("example"));
    example.setPrefWidth(120);

    table.getColumns().setAll(java.util.List.of(name, purpose, example));
    table.setItems(rows);
    // The none label doubles as the empty-table placeholder, and show() rewrites its text on every
    // change.
    table.setPlaceholder(none);

    HBox top = new HBox(8, new Label("Driver"), familyChoice);
    top.setAlignment(Pos.CENTER_LEFT);
    top.setPadding(new Insets(0, 0, 8, 0));

    Label footer =
        new Label(
            "Names and availability vary between driver versions. Where one is refused, the"
                + " driver's own documentation is the authority.");
    footer.setWrapText(true);
    footer.getStyleClass().add("status-detail");

    BorderPane content = new BorderPane();
    content.setTop(top);
    content.setCenter(table);
    VBox bottom = new VBox(6, footer);
    content.setBottom(bottom);
    BorderPane.setMargin(bottom, new Insets(8, 0, 0, 0));

    show();
    return content;
  }

  private void show() {
    DatabaseFamily family = familyChoice.getValue();
    // Rows are cleared first so entries from two families are never mixed.
    rows.clear();
    // A null family means no documented family could be chosen, so the placeholder says so in
    // general terms.
    if (family == null) {
      none.setText("Nothing is documented for this driver yet.");
      return;
    }
    DriverProperties.forFamily(family)
        .forEach(property -> rows.add(new Row(property.name(), property.purpose(), property.example())));
    // The family-specific text is set even when rows were added, because the placeholder only
    // appears when the table stays empty.
    none.setText(
        "Nothing is documented for "
            + family.displayName()
            + " yet. The driver's own documentation lists what it accepts.");
  }

  /** One row of the reference. Display only. */
  public record Row(String name, String purpose, String example) {

    /**
     * The table columns read these bean-style getters. Without them PropertyValueFactory finds no
     * value and the cells stay empty.
     */
    public String getName() {
      return name;
    }

    public String getPurpose() {
      return purpose;
    }

    public String getExample() {
      return example;
    }
  }
}
