/*
 * Shows each parsed INSERT block of a selection as an editable grid tab and, on OK, returns the
 * whole selection rendered back to SQL. Grid rows are Row records that hold only a block and a row
 * index, so every cell is read from and written to the block itself. Any change to a block's
 * structure or shape goes through refresh, which rebuilds that grid's columns and rows and
 * relabels its shape button and tab title. The shapeButtons map and each tab's user data lead from
 * a block back to its controls by identity, and all tabs report through one shared status area.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.query.edit.InsertBlock;
import io.drarivan.query.edit.InsertSelection;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.MessageArea;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Edits the selected INSERT statements as grids, a tab per statement and a row per inserted row,
 * and can write a statement's rows as UPDATE statements instead.
 *
 * <p>Values are edited as they are written into the statement. Statements in the selection that
 * are not editable inserts are left exactly as they are.</p>
 */
public final class EditInsertsDialog extends AbstractDialog<String> {

    private final UiContext ui;
    private final InsertSelection.Parsed parsed;
    /** The columns of a table, offered when a column is added. */
    private final Function<String, List<String>> columnLookup;
    /** The key columns of a table, suggested when rows are written as updates. */
    private final Function<String, List<String>> keyLookup;
    /**
     * One status area shared by every tab, so it always shows the outcome of the most recent
     * action, whichever tab it came from.
     */
    private final MessageArea status = new MessageArea();

    /**
     * Kept as a field because refresh searches these tabs for the one whose user data is the
     * changed block.
     */
    private final TabPane tabs = new TabPane();
    /** The shape button of each tab, kept so a refresh can relabel it. */
    private final Map<InsertBlock, Button> shapeButtons = new IdentityHashMap<>();

    public EditInsertsDialog(UiContext ui, InsertSelection.Parsed parsed,
                             Function<String, List<String>> columnLookup,
                             Function<String, List<String>> keyLookup) {
        super("Edit Inserts");
        this.ui = ui;
        this.parsed = parsed;
        // A missing lookup becomes one that answers an empty list, so adding a column offers no
        // names and the key dialog suggests no keys instead of calling through null.
        this.columnLookup = columnLookup != null ? columnLookup : table -> List.of();
        this.keyLookup    = keyLookup    != null ? keyLookup    : table -> List.of();
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(900, 560);
        setHeader("The selected INSERT statements, a row per inserted row.\n"
                + "Values are shown as they are written: text keeps its quotes, and GETDATE() or NULL stay as they are.\n"
                + "To UPDATE writes the same rows as UPDATE statements instead.");

        for (InsertBlock block : parsed.blocks()) {
            tabs.getTabs().add(tabFor(block));
        }
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        BorderPane content = new BorderPane(tabs);
        content.setBottom(bottom());
        return content;
    }

    @Override
    protected List<ButtonType> buildButtons() {
        return List.of(ButtonType.OK, ButtonType.CANCEL);
    }

    @Override
    protected String buildResult(ButtonType button) {
        // Every action has already edited the blocks in place, so the result decides only whether
        // those edits reach the caller: anything but OK answers null.
        if (button != ButtonType.OK) return null;
        return InsertSelection.toSql(parsed);
    }

    private Node bottom() {
        // The note stays empty when every statement was readable; with two unreadable ones it
        // begins "2 other statement(s)".
        Label note = new Label(parsed.unreadable().isEmpty() ? ""
                : parsed.unreadable().size()
                + " other statement(s) in the selection are not editable inserts."
                + " They are left exactly as they are.");
        note.getStyleClass().add("form-hint");
        note.setWrapText(true);

        BorderPane bottom = new BorderPane(status);
        bottom.setTop(note);
        BorderPane.setMargin(status, new Insets(4, 0, 0, 0));
        return bottom;
    }

    private Tab tabFor(InsertBlock block) {
        // Cell selection, so a column can be chosen by clicking one of its cells.
        TableView<Row> grid = new TableView<>();
        grid.setEditable(true);
        grid.getSelectionModel().setCellSelectionEnabled(true);
        grid.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Shown once removeRow has taken the last row and rowsOf builds an empty list.
        grid.setPlaceholder(new Label("Every row has been removed."));

        rebuildColumns(grid, block);
        grid.setItems(rowsOf(block));

        Tab tab = new Tab(tabTitle(block), new BorderPane(grid, null, null, actionsFor(grid, block), null));
        // The block is stored as user data so refresh can find this tab by comparing with ==, not
        // by title.
        tab.setUserData(block);
        return tab;
    }

    /**
     * Builds one editable column per column of the block. Kept apart from {@link #tabFor} because
     * it is run again whenever the block's columns change.
     */
    private void rebuildColumns(TableView<Row> grid, InsertBlock block) {
        List<TableColumn<Row, String>> columns = new ArrayList<>();
        List<String> names = block.columns();
        for (int c = 0; c < names.size(); c++) {
            // Each column captures its own position, which is both the block's column index for
            // reads and the index setValue writes to.
            final int index = c;
            TableColumn<Row, String> column = new TableColumn<>(names.get(c));
            // The value is fetched from the block each time a cell is built, so after a commit and
            // grid.refresh the cell shows what the block stored, not what was typed.
            column.setCellValueFactory(cell ->
                    new SimpleStringProperty(cell.getValue().block().value(cell.getValue().index(), index)));
            column.setCellFactory(TextFieldTableCell.forTableColumn());
            column.setOnEditCommit(event -> {
                Row row = event.getRowValue();
                row.block().setValue(row.index(), index, event.getNewValue());
                grid.refresh();
                // The message is one-based: a commit on the row at index 0 reports "row 1".
                status.showSuccess("Changed " + block.columns().get(index) + " of row " + (row.index() + 1));
            });
            column.setPrefWidth(150);
            columns.add(column);
        }
        // setAll replaces every column, so after a column is removed the later columns take the
        // lower positions in step with the block's own order.
        grid.getColumns().setAll(columns);
    }

    private static String tabTitle(InsertBlock block) {
        // For example, table Orders with 3 rows written as updates gives "Orders  (3 as UPDATE)";
        // as inserts it gives "Orders  (3)".
        return block.table() + "  (" + block.rowCount()
                + (block.shape() == InsertBlock.Shape.UPDATE ? " as UPDATE" : "") + ")";
    }

    private ObservableList<Row> rowsOf(InsertBlock block) {
        ObservableList<Row> rows = FXCollections.observableArrayList();
        for (int row = 0; row < block.rowCount(); row++) {
            // Rows are recreated from 0 to rowCount - 1 on every refresh, so after a removal each
            // Row's index again matches a position in the block.
            rows.add(new Row(block, row));
        }
        return rows;
    }

    private Node actionsFor(TableView<Row> grid, InsertBlock block) {
        Button addColumn = new Button("Add Column…");
        addColumn.setOnAction(e -> addColumn(grid, block));

        Button removeColumn = new Button("Remove Column");
        removeColumn.setOnAction(e -> removeColumn(grid, block));

        Button addRow = new Button("Add Row");
        addRow.setOnAction(e -> {
            block.addEmptyRow();
            refresh(grid, block);
            status.showSuccess("Row added; it is all NULL until it is filled in");
        });

        Button removeRow = new Button("Remove Row");
        removeRow.setOnAction(e -> removeRow(grid, block));

        Button asUpdate = new Button();
        asUpdate.setTooltip(new Tooltip("Write the same rows as UPDATE statements, matching on the columns that identify a row"));
        asUpdate.setOnAction(e -> toggleShape(grid, block, asUpdate));
        // Registered so refresh can relabel this button after the shape changes; the map is keyed
        // by block identity.
        shapeButtons.put(block, asUpdate);
        labelShapeButton(block, asUpdate);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // An unnamed statement's headings come from block.columns() too, and the hint tells the
        // user they stand for positions.
        Label positional = new Label(block.isNamed() ? ""
                : "This statement named no columns, so the headings are positions.");
        positional.getStyleClass().add("form-hint");

        HBox actions = new HBox(6, addColumn, removeColumn, addRow, removeRow,
                new Separator(Orientation.VERTICAL), asUpdate, spacer, positional);
        actions.setPadding(new Insets(8, 0, 0, 0));
        return actions;
    }

    /**
     * Adds a column with one value for every row, offering the table's columns that the block
     * does not have yet.
     */
    private void addColumn(TableView<Row> grid, InsertBlock block) {
        List<String> available = new ArrayList<>();
        // Only names the block lacks are offered: table columns A, B, C with a block holding A
        // offers B and C.
        for (String candidate : columnsOfTable(block.table())) {
            if (!block.hasColumn(candidate)) available.add(candidate);
        }
        NewColumnDialog dialog = new NewColumnDialog(block.table(), available);
        dialog.showAndWait(pane().getScene().getWindow(), ui.themes()).ifPresent(added -> {
            // The returned name is checked against the block again, so a name already present is
            // refused with a message rather than added twice.
            if (block.hasColumn(added.name())) {
                status.showFailure(added.name() + " is already in this statement.");
                return;
            }
            block.addColumn(added.name(), added.value());
            refresh(grid, block);
            status.showSuccess(added.name() + " added to " + block.rowCount() + " row(s) as " + added.value());
        });
    }

    private void toggleShape(TableView<Row> grid, InsertBlock block, Button button) {
        // Going back to INSERT needs no key columns, so it happens at once.
        if (block.shape() == InsertBlock.Shape.UPDATE) {
            block.writeAsInsert();
            refresh(grid, block);
            status.showSuccess("Written as INSERTs again");
            return;
        }
        // A one-column block, say only Id, could match on Id but would have nothing left to set,
        // so it is refused before any dialog opens.
        if (block.columns().size() < 2) {
            status.showFailure("An UPDATE needs a column to match on and another to set; this statement writes only one.");
            return;
        }
        // The columns to match on are asked for, with the table's known keys suggested.
        new KeyColumnsDialog(block.table(), block.columns(), keyLookup.apply(block.table()))
                .showAndWait(pane().getScene().getWindow(), ui.themes())
                .ifPresent(key -> {
                    // When writeAsUpdate answers false, the grid is not refreshed and the user
                    // sees why.
                    if (!block.writeAsUpdate(key)) {
                        status.showFailure("Those columns cannot address a row.");
                        return;
                    }
                    refresh(grid, block);
                    status.showSuccess(block.rowCount() + " row(s) written as UPDATE, matching on " + String.join(", ", key));
                });
    }

    private static void labelShapeButton(InsertBlock block, Button button) {
        boolean update = block.shape() == InsertBlock.Shape.UPDATE;
        button.setText(update ? "Back to INSERT" : "To UPDATE…");
    }

    private void removeColumn(TableView<Row> grid, InsertBlock block) {
        // Uses the first selected cell only, so with cells in several columns selected just one
        // column is removed.
        int column = selectedColumn(grid);
        if (column < 0) {
            status.showFailure("Click a cell of the column to remove first.");
            return;
        }
        String name = block.columns().get(column);
        // The grid is rebuilt right after, so the column indexes the cells capture follow the
        // block's shifted columns.
        block.removeColumn(column);
        refresh(grid, block);
        status.showSuccess(name + " removed from every row");
    }

    private void removeRow(TableView<Row> grid, InsertBlock block) {
        // With cell selection on, this is the row of a selected cell; a single row is removed even
        // when cells of several rows are selected.
        Row selected = grid.getSelectionModel().getSelectedItem();
        if (selected == null) {
            status.showFailure("Select a row to remove first.");
            return;
        }
        block.removeRow(selected.index());
        refresh(grid, block);
        status.showSuccess("Row removed; " + block.rowCount() + " left");
    }

    /** The first selected cell's column, or -1 when no cell is selected. */
    private static int selectedColumn(TableView<Row> grid) {
        ObservableList<TablePosition> cells = grid.getSelectionModel().getSelectedCells();
        // A TablePosition's column is the index among the grid's columns, which rebuildColumns
        // keeps in the block's column order.
        return cells.isEmpty() ? -1 : cells.get(0).getColumn();
    }

    private void refresh(TableView<Row> grid, InsertBlock block) {
        // Columns are rebuilt before the items are reset so the new Row list is drawn against the
        // block's current columns.
        rebuildColumns(grid, block);
        grid.setItems(rowsOf(block));
        Button shape = shapeButtons.get(block);
        if (shape != null) labelShapeButton(block, shape);
        // The tab is found by identity with the block it shows, since titles can repeat when two
        // statements target the same table.
        tabs.getTabs().stream()
                .filter(tab -> tab.getUserData() == block)
                .findFirst()
                .ifPresent(tab -> tab.setText(tabTitle(block)));
    }

    /** The columns of the table a block inserts into. */
    private List<String> columnsOfTable(String table) {
        // With no lookup supplied this is always an empty list, leaving the new-column dialog
        // nothing to offer.
        return columnLookup.apply(table);
    }

    /** One inserted row, by its position in its block. */
    private record Row(InsertBlock block, int index) {}
}
