package io.drarivan.ui.dialogs;

import io.drarivan.core.DrarivanException;
import io.drarivan.database.dml.ColumnInput;
import io.drarivan.database.dml.ValueParser;
import io.drarivan.database.exec.ColumnDescriptor;
import io.drarivan.database.exec.ResultCursor;
import io.drarivan.ui.control.MessageArea;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Edits one row or several rows at once, or fills in a new row.
 * Only the columns the user ticks are written; the rest are left untouched, so a single-row edit never wipes a column, and a
 * multi-row edit writes the same chosen values to every selected row. The key columns are not editable when several rows are
 * updated — every one of them would end up with the same key.
 */
public final class EditDataDialog extends AbstractDialog<Map<String, Object>> {

    /** Applies the edit and answers through a callback. */
    @FunctionalInterface
    public interface Applier {
        /**
         * Writes the values and reports back through {@code done}: {@code null} ends the dialog with the values just
         * written; anything else leaves it open under the message. The mode says which of the two writes was wanted.
         */
        void apply(Mode mode, Map<String, Object> values, Consumer<String> done);
    }

    /**
     * Saves, loads and clears one binary column of the row that is open in the form. Each action acts at once rather than
     * waiting for the dialog to close, and reports a success text or a failure text.
     */
    public interface BinaryAccess {

        /** Why the three actions are not offered, or {@code null} when they are. */
        String unavailableReason();

        /** Saves the column to a file. */
        void save(ColumnDescriptor column, BiConsumer<String, String> done);

        /** Loads a file into the column. */
        void load(ColumnDescriptor column, BiConsumer<String, String> done);

        /** Empties the column. */
        void clear(ColumnDescriptor column, BiConsumer<String, String> done);
    }

    /** What the dialog is for. */
    public enum Mode { UPDATE, INSERT }

    /**
     * Shown only when a single existing row is edited; it writes the form as a new row whatever
     * mode the dialog was opened in.
     */
    private static final ButtonType INSERT = new ButtonType("Insert as New Row", ButtonBar.ButtonData.OTHER);

    private final List<ColumnDescriptor> columns;
    private final List<String> keyColumns;
    /** The values shown in the form, or {@code null} when there are none. */
    private final Object[] sampleRow;
    private final int rowCount;
    private final Mode mode;
    private final Applier applier;

    private final List<Field> fields = new ArrayList<>();
    /** Access to the binary columns, or {@code null} when it is not offered. */
    private BinaryAccess binary;
    /** Whether any of the binary buttons wrote a value, so the dialog may close with nothing ticked. */
    private boolean binaryWritten;
    private final MessageArea message = new MessageArea();
    /** What was written, returned as the result; {@code null} while nothing was. */
    private Map<String, Object> applied;

    /**
     * When non-null, sampleRow is read by column position, so it must line up with columns and
     * hold at least as many entries. A null mode is treated as UPDATE.
     */
    public EditDataDialog(List<ColumnDescriptor> columns, List<String> keyColumns, Object[] sampleRow,
                          int rowCount, Mode mode, Applier applier) {
        // The title is taken from the mode as passed, so a null mode still gets an edit title. For
        // example, three rows give "Edit 3 Rows".
        super(mode == Mode.INSERT ? "New Row" : rowCount == 1 ? "Edit Row" : "Edit " + rowCount + " Rows");
        this.columns     = List.copyOf(columns);
        this.keyColumns  = List.copyOf(keyColumns);
        this.sampleRow   = sampleRow;
        this.rowCount    = rowCount;
        this.mode        = mode == null ? Mode.UPDATE : mode;
        this.applier     = applier;
    }

    /** Arms the binary column's buttons. */
    public void setBinaryAccess(BinaryAccess access) {
        this.binary = access;
    }

    /** Editing one existing row can write it either way; anything else only writes in its own mode. */
    @Override
    protected List<ButtonType> buildButtons() {
        // Insert as New Row only makes sense when there is one row whose values fill the form.
        return mode == Mode.UPDATE && rowCount == 1
                ? List.of(INSERT, ButtonType.OK, ButtonType.CANCEL)
                : List.of(ButtonType.OK, ButtonType.CANCEL);
    }

    @Override protected ButtonType confirmButton() { return ButtonType.OK; }

    /** A key may change only for a new row or when the one row it identifies is the row being edited. */
    private boolean keysAreEditable() {
        // In a multi-row update every selected row would receive the same key, so keys are locked
        // there.
        return mode == Mode.INSERT || rowCount == 1;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(620, 560);
        setHeader(header());
        // Our handlers write rather than close, so the dialog is still on screen when the answer comes back.
        registerNonClosingButton(ButtonType.OK, () -> write(mode));
        // This always inserts, even in an UPDATE dialog, and leaves the edited row untouched.
        registerNonClosingButton(INSERT, () -> write(Mode.INSERT));

        FormBuilder form = new FormBuilder();
        for (int i = 0; i < columns.size(); i++) {
            ColumnDescriptor column = columns.get(i);
            // No sample row means every field starts empty.
            Object current = sampleRow == null ? null : sampleRow[i];

            if (isKey(column.name()) && !keysAreEditable()) {
                Label locked = new Label(String.valueOf(current));
                locked.getStyleClass().add("form-hint");
                form.row(column.label() + "  (key, same for every row)", locked);
            } else {
                form.row(column.label() + (isKey(column.name()) ? "  (key)" : ""),
                        editorFor(column, current));
            }
        }

        ScrollPane scroll = new ScrollPane(form.build());
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("form-scroll");
        scroll.setPadding(new Insets(8));

        message.getStyleClass().add("dialog-status");
        // Hidden and unmanaged, the message takes no space in the layout until something reveals
        // it.
        message.setVisible(false);
        message.setManaged(false);

        BorderPane content = new BorderPane(scroll);
        content.setBottom(message);
        BorderPane.setMargin(message, new Insets(6, 4, 0, 4));
        return content;
    }

    private String header() {
        if (mode == Mode.INSERT) {
            return "Only the ticked columns are written. Leave one unticked and the database supplies its default — which is how an identity key is filled in.";
        }
        if (rowCount == 1) {
            return "Only the ticked columns are written. The key may be changed; the update still matches on its current value.\n"
                    + "Insert as New Row writes the form as a new row instead, leaving this one untouched.";
        }
        return "Only the ticked columns are written, to all " + rowCount + " selected rows. "
                + "Key columns are read-only here — every row would get the same key.";
    }

    /** Validates the form and writes it in the given mode; the dialog stays open until the write succeeds. */
    private void write(Mode as) {
        Map<String, Object> values;
        try {
            values = collectValues();
        } catch (RuntimeException e) {
            // An DrarivanException carries a text meant for the user. Any other runtime failure
            // falls back to its message, and a null message still produces some text.
            showFailure(e instanceof DrarivanException drarivan ? drarivan.userMessage() : String.valueOf(e.getMessage()));
            return;
        }
        // A binary column wrote itself from its own button, so ticking nothing here is then not "nothing to do".
        if (values.isEmpty()) {
            if (binaryWritten) {
                // Set before closing so that buildResult returns the map rather than null.
                applied = values;
                close(values);
                return;
            }
            showFailure(as == Mode.INSERT
                    ? "Nothing is ticked, so the new row would have no values at all."
                    : "Nothing is ticked, so there is nothing to write.");
            return;
        }

        // Without an applier the values are returned as they are.
        if (applier == null) {
            applied = values;
            close(values);
            return;
        }
        // The dialog stays busy until the applier calls done. An applier that never answers leaves
        // it busy and open.
        setBusy(true);
        showProgress(as == Mode.INSERT ? "Inserting…" : "Writing…");
        // The result is recorded only once the applier reports success; after a failure the form
        // stays open for another try.
        applier.apply(as, values, failure -> {
            setBusy(false);
            if (failure == null) {
                applied = values;
                close(values);
            } else {
                showFailure(failure);
            }
        });
    }

    private void showFailure(String text) {
        message.showFailure(text);
        reveal();
    }

    private void showProgress(String text) {
        message.showProgress(text);
        reveal();
    }

    private void reveal() {
        message.setVisible(true);
        message.setManaged(true);
    }

    private Node editorFor(ColumnDescriptor column, Object current) {
        // A multi-row edit has no single value to put in the field.
        boolean prefilled = current != null && (mode == Mode.INSERT || rowCount == 1);

        // A binary value cannot travel as text, so it gets its own editor whose buttons act at once.
        if (column.isBinary()) {
            return binaryEditorFor(column, current);
        }

        // In a new row, a value that is already known starts ticked.
        CheckBox apply = new CheckBox();
        apply.setTooltip(new Tooltip(mode == Mode.INSERT
                ? "Write this column; unticked leaves it to the database"
                : "Write this column"));
        // In an update a column starts unticked even when prefilled, so opening and confirming
        // writes nothing. In an insert, a known value starts ticked.
        apply.setSelected(mode == Mode.INSERT && prefilled);

        TextField value = new TextField();
        // Refuse typing what the column cannot hold.
        value.setTextFormatter(new TextFormatter<>(change ->
                ColumnInput.isTypable(column, change.getControlNewText()) ? change : null));
        // This runs before the text listener is added, so prefilling does not tick the column.
        value.setText(prefilled ? String.valueOf(current) : "");
        value.setPromptText(promptFor(column));
        HBox.setHgrow(value, Priority.ALWAYS);

        CheckBox setNull = new CheckBox("NULL");
        // The NULL box is disabled for a column that cannot be null. collectValues still checks
        // this.
        setNull.setDisable(!column.nullable());
        setNull.setTooltip(new Tooltip(column.nullable()
                ? "Write NULL instead of a value"
                : "This column does not accept NULL"));

        // Editing the value means the column is meant to be written.
        value.textProperty().addListener((o, was, now) -> apply.setSelected(true));
        // Unticking NULL enables the field again but leaves the column ticked.
        setNull.selectedProperty().addListener((o, was, now) -> {
            value.setDisable(now);
            if (now) apply.setSelected(true);
        });

        HBox row = new HBox(6, apply, value, setNull);
        row.setAlignment(Pos.CENTER_LEFT);
        // Binary columns never get a Field, so collectValues never writes them; only their own
        // buttons do.
        fields.add(new Field(column, apply, value, setNull));
        return row;
    }

    /** The binary column's editor: what is in it, and buttons to save, load and clear it. */
    private Node binaryEditorFor(ColumnDescriptor column, Object current) {
        // The caller decides what stands for a binary value here, shown as its text form; bytes
        // show their size as a BLOB's, and null shows as NULL.
        Label size = new Label(current == null ? "NULL" : String.valueOf(current instanceof byte[] bytes
                ? new ResultCursor.BinaryValue(bytes.length) : current));
        size.getStyleClass().add("status-detail");
        size.setMaxWidth(Double.MAX_VALUE);

        Button save  = new Button("Save to file…");
        Button load  = new Button("Load from file…");
        Button clear = new Button("Set NULL");
        clear.setDisable(!column.nullable());
        clear.setTooltip(new Tooltip(column.nullable()
                ? "Empty this column now"
                : "This column does not accept NULL"));

        // Without a BinaryAccess the buttons are disabled and explain why. A non-null reason from
        // the access disables them as well.
        String reason = binary == null
                ? "Binary columns can be read and written only when one existing row is being edited."
                : binary.unavailableReason();
        if (reason != null) {
            for (Button b : List.of(save, load, clear)) {
                b.setDisable(true);
                b.setTooltip(new Tooltip(reason));
            }
        } else {
            save.setOnAction(e -> binary.save(column, this::reportBinary));
            load.setOnAction(e -> binary.load(column, (summary, failure) -> {
                reportBinary(summary, failure);
                // A value counts as written only when a success summary came back. binaryWritten
                // then lets the dialog close with nothing ticked.
                if (summary != null) { size.setText("just written from a file"); binaryWritten = true; }
            }));
            clear.setOnAction(e -> {
                // Emptying cannot be undone, so ask first.
                if (Dialogs.confirm(pane().getScene().getWindow(), null, "Set NULL",
                        "Empty " + column.label() + " now?\n\nWhat is in it is not kept anywhere else.")) {
                    binary.clear(column, (summary, failure) -> {
                        reportBinary(summary, failure);
                        if (summary != null) { size.setText("NULL"); binaryWritten = true; }
                    });
                }
            });
        }

        // These buttons write at once, not when the dialog is confirmed.
        Label note = new Label("acts at once");
        note.getStyleClass().add("form-hint");

        HBox row = new HBox(6, size, save, load, clear, note);
        row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(size, Priority.ALWAYS);
        return row;
    }

    /**
     * A failure text takes precedence over a success text.
     */
    private void reportBinary(String success, String failure) {
        reveal();
        if (failure != null) message.showFailure(failure);
        else                 message.showSuccess(success);
    }

    /**
     * Null after Cancel, or when no write has succeeded.
     */
    @Override
    protected Map<String, Object> buildResult(ButtonType button) {
        // Cancel leaves it null; any other button was acted on when it was chosen.
        return applied;
    }

    private Map<String, Object> collectValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Field f : fields) {
            // An unticked column is left out of the map entirely, so it is not written at all,
            // rather than written as null.
            if (!f.apply().isSelected()) continue;
            ColumnDescriptor column = f.column();

            // A ticked NULL wins over whatever text the field holds.
            if (f.setNull().isSelected()) {
                if (!column.nullable()) {
                    throw new DrarivanException(column.label() + " does not accept NULL.");
                }
                values.put(column.name(), null);
                continue;
            }
            String text = f.value().getText();

            // Refuse a value the column cannot hold before it reaches the database.
            ColumnInput.problem(column, text, true).ifPresent(problem -> { throw new DrarivanException(problem); });

            // A LinkedHashMap keeps the form's column order. Keys are column names, values are
            // parsed to the column's JDBC type.
            values.put(column.name(), ValueParser.parse(text, column.jdbcType(), column.label()));
        }
        return values;
    }

    /** The column's type and extent in words, shown as the field's prompt. */
    private static String promptFor(ColumnDescriptor column) {
        // A character limit takes priority. Otherwise precision 10 with scale 2 reads "(8 digits,
        // 2 decimal)". With a scale of 0 only the type name is shown.
        int length = ColumnInput.maxLength(column);
        if (length > 0) return column.typeName() + "  (up to " + length + " characters)";
        if (column.precision() > 0 && column.scale() > 0) {
            return column.typeName() + "  (" + (column.precision() - column.scale()) + " digits, " + column.scale() + " decimal)";
        }
        return column.typeName();
    }

    private boolean isKey(String name) {
        // Key names match case-insensitively.
        return keyColumns.stream().anyMatch(key -> key.equalsIgnoreCase(name));
    }

    private record Field(ColumnDescriptor column, CheckBox apply, TextField value, CheckBox setNull) {}
}
