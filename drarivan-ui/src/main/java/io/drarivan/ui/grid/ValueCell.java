package io.drarivan.ui.grid;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

/**
 * Renders one value in the table, flagging NULL and padded values with
 * their own style classes.
 */
class ValueCell extends TableCell<Object[], String> {

    final int index;
    final ResultGrid resultGrid;

    ValueCell(final ResultGrid resultGrid, final int index) {
        this.resultGrid = resultGrid;
        this.index = index;
    }

    @Override
    protected void updateItem(final String value, final boolean empty) {
        super.updateItem(value, empty);
        setText(empty ? null : value);
        // Cells are reused for other rows, so the previous item's classes and tooltip are cleared
        // before anything else.
        getStyleClass().removeAll("null-value", "padded-value");
        setTooltip(null);
        if (empty) {
            return;
        }
        if (resultGrid.settings.getNullText().equals(value)) {
            getStyleClass().add("null-value");
            return;   // NULL and padding are exclusive, and NULL takes precedence
        }
        // The padding check uses the raw value at this cell's index, not the displayed text.
        final Object raw = ResultGrid.rawValue(this, index);
        final String padding = ResultGrid.paddingOf(raw);
        // A null padding means the value has none.
        if (padding != null) {
            getStyleClass().add("padded-value");
            setTooltip(new Tooltip(padding));
        }
    }
}
