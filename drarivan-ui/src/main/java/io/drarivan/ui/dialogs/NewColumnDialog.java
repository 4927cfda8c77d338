package io.drarivan.ui.dialogs;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * Adds one column to every row of the table being edited.
 *
 * <p>The column is chosen from the offered names or typed in. The value is
 * read as SQL and kept verbatim, so {@code NULL}, {@code ''} and {@code 0}
 * are all writable.
 */
public final class NewColumnDialog extends AbstractDialog<NewColumnDialog.NewColumn> {

    /**
     * @param name the column to add
     * @param value the value to write, as SQL
     */
    public record NewColumn(String name, String value) {
    }

    private final String table;
    private final List<String> available;

    private final ComboBox<String> name = new ComboBox<>();
    /**
     * Starts as NULL, so confirming without typing a value writes SQL NULL.
     */
    private final TextField value = new TextField("NULL");

    public NewColumnDialog(String table, List<String> available) {
        super("Add Column");
        this.table = table;
        this.available = available;
    }

    @Override
    protected Node buildContent() {
        setHeader("The column is added to every row of " + table + " at once.");

        name.setEditable(true);
        name.getItems().setAll(available);
        name.setPromptText(available.isEmpty() ? "Column name" : "Choose or type a column");
        name.setMaxWidth(Double.MAX_VALUE);

        FormBuilder form = new FormBuilder();
        form.row("Column", name, available.isEmpty()
                ? "Nothing is connected, so the table's own columns cannot be offered."
                : "The columns of " + table + " that this statement does not already write.");
        form.row("Value", value,
                "Written as SQL: text needs its quotes, and NULL, 0 or GETDATE() are written as they are.");
        return form.build();
    }

    @Override
    protected NewColumn buildResult(ButtonType button) {
        if (button != confirmButton()) {
            return null;
        }
        // Text typed into an editable ComboBox may not have been committed to its value yet, so
        // the editor is read first and the selection is only a fallback.
        String chosen = name.getEditor().getText();
        if (chosen == null || chosen.isBlank()) {
            chosen = name.getValue();
        }
        // A blank name gives null, which the caller cannot tell apart from cancel. The name is
        // stripped, but the value is kept exactly as typed.
        return chosen == null || chosen.isBlank() ? null : new NewColumn(chosen.strip(), value.getText());
    }
}
