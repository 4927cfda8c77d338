package io.drarivan.ui.dialogs;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;

/**
 * Assembles the two-column label/field grid used by dialogs: labels in a
 * fixed-width left column, the field filling the rest, an optional hint
 * underneath.
 */
public final class FormBuilder {

  /** Width of the label column. */
  private static final double LABEL_COLUMN_WIDTH = 150;

  private final GridPane grid = new GridPane();
  /**
   * Index of the next free grid row; every add moves it on, so rows appear in call order.
   */
  private int row;

  public FormBuilder() {
    // Styled from the stylesheet via .form-grid.
    grid.getStyleClass().add("form-grid");
    grid.setHgap(10);
    grid.setVgap(8);

    ColumnConstraints labels = new ColumnConstraints();
    // The minimum is pinned as well as the preferred width, so labels keep 150 even when the
    // dialog is narrow.
    labels.setMinWidth(LABEL_COLUMN_WIDTH);
    labels.setPrefWidth(LABEL_COLUMN_WIDTH);
    labels.setHalignment(HPos.LEFT);
    ColumnConstraints fields = new ColumnConstraints();
    fields.setHgrow(Priority.ALWAYS);
    fields.setFillWidth(true);
    grid.getColumnConstraints().addAll(labels, fields);
  }

  /** Adds a labelled field. */
  public FormBuilder row(String label, Node field) {
    Label name = new Label(label);
    name.getStyleClass().add("form-label");
    grid.add(name, 0, row);
    grid.add(field, 1, row);
    stretch(field);
    row++;
    return this;
  }

  /**
   * Adds a labelled field and returns it together with its label, so the row
   * can be shown or hidden as a whole.
   */
  public FormRow addRow(String label, Node field) {
    Label name = new Label(label);
    name.getStyleClass().add("form-label");
    grid.add(name, 0, row);
    grid.add(field, 1, row);
    stretch(field);
    row++;
    return new FormRow(name, field);
  }

  /** A field together with its label, so the two appear and vanish as one. */
  public record FormRow(Label label, Node field) {

    public void setVisible(boolean visible) {
      label.setVisible(visible);
      // Unmanaged as well as invisible, so the hidden pair takes no layout space instead of
      // leaving a blank gap.
      label.setManaged(visible);
      field.setVisible(visible);
      field.setManaged(visible);
    }

    public void setText(String text) {
      label.setText(text);
    }
  }

  /** Adds a field with an explanation under it. */
  public FormBuilder row(String label, Node field, String hint) {
    // row() has already moved past the field, so the hint lands on the following row, under the
    // field in column 1. Such an entry uses two grid rows.
    row(label, field);
    Label explanation = new Label(hint);
    explanation.getStyleClass().add("form-hint");
    // Long hints wrap instead of being clipped.
    explanation.setWrapText(true);
    grid.add(explanation, 1, row);
    row++;
    return this;
  }

  /** Adds a node spanning the full width, for a list, a table or a cluster. */
  public FormBuilder wide(Node node) {
    // Starts in column 0 and spans both columns for one row.
    grid.add(node, 0, row, 2, 1);
    stretch(node);
    row++;
    return this;
  }

  /** Adds a heading that groups what follows. */
  public FormBuilder section(String title) {
    Label heading = new Label(title);
    heading.getStyleClass().add("form-section");
    // Sections after the first get 10 pixels of space above to set them apart; a heading on row 0
    // has none.
    GridPane.setMargin(heading, new Insets(row == 0 ? 0 : 10, 0, 0, 0));
    grid.add(heading, 0, row, 2, 1);
    row++;
    return this;
  }

  /** Lets the most recently added row take whatever height is left. */
  public FormBuilder growLastRow() {
    RowConstraints growing = new RowConstraints();
    growing.setVgrow(Priority.ALWAYS);
    // Pad the preceding rows with default constraints so the growing one lands
    // on the last row.
    while (grid.getRowConstraints().size() < row - 1) {
      grid.getRowConstraints().add(new RowConstraints());
    }
    grid.getRowConstraints().add(growing);
    return this;
  }

  public GridPane build() {
    return grid;
  }

  private static void stretch(Node node) {
    if (node instanceof Region region) {
      // Region caps its max width at its preferred width by default; lifting it lets the control
      // fill the column. Nodes that are not Regions keep their own size.
      region.setMaxWidth(Double.MAX_VALUE);
    }
  }
}
