package io.drarivan.ui.grid;

import io.drarivan.core.DrarivanException;
import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.core.concurrent.TaskService;
import io.drarivan.core.config.AppPaths;
import io.drarivan.core.event.Subscription;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dml.BinaryColumns;
import io.drarivan.database.dml.DmlGenerator;
import io.drarivan.database.exec.ColumnDescriptor;
import io.drarivan.database.exec.ExecutionOptions;
import io.drarivan.database.exec.ExecutionResult;
import io.drarivan.database.exec.ResultCursor;
import io.drarivan.database.exec.ResultPage;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.SchemaCandidates;
import io.drarivan.query.SqlTableReference;
import io.drarivan.query.search.TextSearch;
import io.drarivan.settings.GridSettings;
import io.drarivan.settings.SettingsChangedEvent;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.ClipboardSupport;
import io.drarivan.ui.control.FindBar;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.dialogs.ColumnInfoDialog;
import io.drarivan.ui.dialogs.Dialogs;
import io.drarivan.ui.dialogs.EditDataDialog;
import io.drarivan.ui.dialogs.ValueCountsDialog;
import io.drarivan.utils.HumanReadable;
import io.drarivan.utils.Strings;

import java.io.File;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * The result grid under the editor. Pages rows in from a cursor, and copies,
 * generates or runs SQL against the single table the rows came from.
 */
public final class ResultGrid extends BorderPane {

    private final UiContext ui;
    private final TaskService tasks;
    final GridSettings settings;
    private final String profileId;
    private final String catalog;

    private final TableView<Object[]> table = new TableView<>();
    private final ObservableList<Object[]> rows = FXCollections.observableArrayList();
    private final MessageArea statementHeader = new MessageArea();
    private final Label status = new Label();
    private final Button loadMore = new Button("Fetch next page");
    private final StatementExecutor executor;
    private final Subscription fontChanges;

    private final FindBar findBar = new FindBar(new GridSearch(), false);
    /** Row the find bar has selected last, so repeated presses move on. */
    private int selectedRow = -1;

    private ResultCursor cursor;
    /** Non-null when this grid must not generate or write SQL. */
    private String readOnlyReason;
    private String statementText = "";
    private int columnCount;
    private Duration elapsed = Duration.ZERO;

    public ResultGrid(UiContext ui, String profileId, String catalog) {
        this.ui = ui;
        this.tasks = ui.tasks();
        this.settings = ui.settings().getGrid();
        this.profileId = profileId;
        this.catalog = catalog == null ? "" : catalog;
        this.executor = ui.application().require(StatementExecutor.class);
        getStyleClass().add("result-grid");

        statementHeader.getStyleClass().add("result-statement");
        statementHeader.setPrefRowCount(1);
        BorderPane.setMargin(statementHeader, new Insets(4, 6, 2, 6));
        setTop(statementHeader);

        table.setItems(rows);
        table.setPlaceholder(new Label("No rows"));
        table.getSelectionModel().setCellSelectionEnabled(false);
        table.getSelectionModel().setSelectionMode(javafx.scene.control.SelectionMode.MULTIPLE);
        table.setContextMenu(buildRowMenu());
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        applyFont();
        fontChanges = FxTasks.subscribeOnFx(ui.events(), SettingsChangedEvent.class, event -> applyFont());
        installKeyboardActions();
        setCenter(table);

        loadMore.setOnAction(event -> fetchNextPage());
        loadMore.setDisable(true);
        Button copy = new Button("Copy");
        copy.setOnAction(event -> copySelection(false));
        Button copyWithHeaders = new Button("Copy with headers");
        copyWithHeaders.setOnAction(event -> copySelection(true));

        status.getStyleClass().add("status-detail");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bar = new HBox(6, status, spacer, copy, copyWithHeaders, loadMore);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(4, 6, 2, 6));
        // The find bar stacks above the buttons rather than swapping with them,
        // so a result set can be searched without losing anything.
        VBox bottom = new VBox(findBar, bar);
        setBottom(bottom);
    }

    /** Displays a result, whether rows, an affected count or a failure. */
    public void show(ExecutionResult result) {
        // The previous cursor is closed before the field is replaced, because once it is
        // overwritten nothing else here can reach it to close it.
        closeCursor();
        cursor = result.openCursor().orElse(null);
        rows.clear();
        table.getColumns().clear();
        statementHeader.setText(result.statement());
        statementText = result.statement();
        elapsed = result.totalTime();
        if (cursor == null) {
            // A result without a cursor has no rows, only its message.
            columnCount = 0;
            status.setText(result.message());
            loadMore.setDisable(true);
            return;
        }
        columnCount = cursor.columns().size();
        buildColumns(cursor.columns());
        appendPage(result.firstPage());
        prefetchMetadata();
    }

    /** A non-null reason stops this grid from generating or writing SQL. */
    public void setReadOnly(String reason) {
        this.readOnlyReason = reason;
    }

    public int loadedRowCount() {
        return rows.size();
    }

    public int columnCount() {
        return columnCount;
    }

    public boolean hasMoreRows() {
        return cursor != null && !cursor.isExhausted();
    }

    public void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /** Closes the cursor and stops following the settings, for a grid that is dropped. */
    public void release() {
        closeCursor();
        fontChanges.unsubscribe();
    }

    /** True once at least one row has been loaded. */
    public boolean hasRows() {
        return !rows.isEmpty();
    }

    /**
     * Builds one table column per result column, plus an optional row-number column first. Cells
     * read values by result position, so the table's column index is one more than the value index
     * whenever row numbers are shown.
     */
    private void buildColumns(List<ColumnDescriptor> descriptors) {
        if (settings.isShowRowNumbers()) {
            // Numbered by position in the live list, so the numbering follows
            // sorting.
            TableColumn<Object[], String> numbers = new TableColumn<>("#");
            numbers.setSortable(false);
            numbers.setPrefWidth(56);
            // Row arrays compare by identity, so indexOf finds this exact row even when another
            // row holds equal values. The number is its position plus one, so the first row shows
            // 1.
            numbers.setCellValueFactory(cell -> new javafx.beans.property.SimpleStringProperty(
                    String.valueOf(rows.indexOf(cell.getValue()) + 1)));
            numbers.setCellFactory(notUsed -> {
                TableCell<Object[], String> cell = new TableCell<>() {
                    @Override
                    protected void updateItem(String value, boolean empty) {
                        super.updateItem(value, empty);
                        setText(empty ? null : value);
                    }
                };
                // Clicking the number toggles the selection of its row.
                cell.setOnMouseClicked(event -> {
                    if (!cell.isEmpty()) {
                        // The cell's index is the row's place in the table as displayed, which is
                        // the index the selection model uses.
                        int index = cell.getIndex();
                        if (table.getSelectionModel().isSelected(index)) {
                            table.getSelectionModel().clearSelection(index);
                        } else {
                            table.getSelectionModel().select(index);
                        }
                        event.consume();
                    }
                });
                return cell;
            });
            numbers.getStyleClass().add("row-number-column");
            table.getColumns().add(numbers);
        }

        for (int i = 0; i < descriptors.size(); i++) {
            // Looked up by position rather than by name: two result columns can
            // share a label, and a lookup that found the first would show one
            // column's value under another's heading.
            int index = i;
            ColumnDescriptor descriptor = descriptors.get(i);
            TableColumn<Object[], String> column = new TableColumn<>(descriptor.label());
            column.setCellValueFactory(cell -> new javafx.beans.property.SimpleStringProperty(
                    render(cell.getValue()[index])));
            column.setCellFactory(notUsed -> {
                ValueCell cell = new ValueCell(this, index);
                // Double-clicking a cell copies it.
                cell.setOnMouseClicked(event -> {
                    if (event.getClickCount() == 2 && !cell.isEmpty()) {
                        copyCell(cell.getItem());
                        event.consume();
                    }
                });
                return cell;
            });
            // The width is about 11 pixels per label character plus 24, at least 90 and at most
            // the configured maximum. For example, an 11-character label gives 11 * 11 + 24 = 145,
            // and a 2-character label gets the floor of 90.
            column.setPrefWidth(Math.min(settings.getMaxColumnWidth(),
                    Math.max(90, descriptor.label().length() * 11 + 24)));
            if (descriptor.isNumeric()) {
                column.getStyleClass().add("numeric-column");
            } else if (isTemporal(descriptor)) {
                column.getStyleClass().add("temporal-column");
            } else if (descriptor.jdbcType() == Types.BOOLEAN || descriptor.jdbcType() == Types.BIT) {
                column.getStyleClass().add("boolean-column");
            }
            Label heading = new Label(descriptor.label());
            heading.setTooltip(new Tooltip(descriptor.label() + "\n" + descriptor.typeName()
                    + (descriptor.nullable() ? "" : " NOT NULL")));
            column.setGraphic(heading);
            // The heading text lives in the graphic label so it can carry a tooltip. The column
            // text is blanked so it is not drawn twice; headingOf reads the label back.
            column.setText("");
            column.setContextMenu(buildColumnMenu(column, descriptor, index));
            table.getColumns().add(column);
        }
    }

    /**
     * Reads and writes a binary value, which neither an inline editor nor a
     * generated statement can carry. Saving or loading a file works for one
     * row at a time only.
     */
    private EditDataDialog.BinaryAccess binaryAccessFor(DmlGenerator generator, List<Object[]> selected) {
        String qualified = generator.qualifiedTable();
        // A WHERE clause is built only for exactly one row. With any other count it stays null,
        // and every file action reports unavailableReason instead.
        String where = selected.size() == 1 ? generator.whereFor(selected.get(0)) : null;
        return new EditDataDialog.BinaryAccess() {
            @Override
            public String unavailableReason() {
                return where != null ? null
                        : "A file can be saved or loaded for one row at a time; "
                        + selected.size() + " are selected.";
            }

            @Override
            public void save(ColumnDescriptor column, BiConsumer<String, String> onDone) {
                FileChooser chooser = new FileChooser();
                chooser.setTitle("Save " + column.label());
                chooser.setInitialFileName(suggestedName(column));
                // Null when the chooser is dismissed, and then nothing runs.
                File target = chooser.showSaveDialog(getScene().getWindow());
                if (target == null) {
                    return;
                }
                run("Save " + column.label(),
                        () -> BinaryColumns.download(session(), catalog, qualified,
                                column.name(), where, target.toPath()),
                        // Nothing written means the value was NULL.
                        written -> onDone.accept(written == 0
                                ? column.label() + " is NULL, so " + target.getName() + " is empty"
                                : HumanReadable.bytes(written) + " written to " + target.getName(), null),
                        failure -> onDone.accept(null, failure));
            }

            @Override
            public void load(ColumnDescriptor column, BiConsumer<String, String> onDone) {
                FileChooser chooser = new FileChooser();
                chooser.setTitle("Load into " + column.label());
                File source = chooser.showOpenDialog(getScene().getWindow());
                if (source == null) {
                    return;
                }
                run("Load " + column.label(),
                        () -> (long) BinaryColumns.upload(session(), catalog, qualified,
                                column.name(), where, source.toPath()),
                        changed -> {
                            // The cell on screen is updated only when exactly one row changed.
                            // Zero means the WHERE matched nothing, and the row is left as it was.
                            if (changed == 1) {
                                showSize(column, selected.get(0), source.length());
                            }
                            onDone.accept(changed == 1
                                    ? source.getName() + " written into " + column.label()
                                    : "No row was changed; it may have been deleted.", null);
                        },
                        failure -> onDone.accept(null, failure));
            }

            @Override
            public void clear(ColumnDescriptor column, BiConsumer<String, String> onDone) {
                run("Clear " + column.label(),
                        () -> (long) BinaryColumns.clear(session(), catalog, qualified,
                                column.name(), where),
                        changed -> {
                            if (changed == 1) {
                                showSize(column, selected.get(0), -1);
                            }
                            onDone.accept(changed == 1
                                    ? column.label() + " is now NULL"
                                    : "No row was changed; it may have been deleted.", null);
                        },
                        failure -> onDone.accept(null, failure));
            }

            private String suggestedName(ColumnDescriptor column) {
                return AppPaths.sanitize(generator.qualifiedTable() + "_" + column.label()) + ".bin";
            }
        };
    }

    /**
     * Places a binary value's new size into the row on screen, so the cell
     * shows it rather than what the server sent on the last read. A negative
     * size makes it NULL.
     */
    private void showSize(ColumnDescriptor column, Object[] row, long bytes) {
        // Found by matching the descriptor in the cursor's own column list. A descriptor not in
        // that list, or a row shorter than its position, leaves the row untouched.
        int index = valueColumns().indexOf(column);
        if (index < 0 || index >= row.length) {
            return;
        }
        row[index] = bytes < 0 ? null : new ResultCursor.BinaryValue(bytes);
        table.refresh();
    }

    /**
     * Runs work in the background and reports back on the UI thread. A failure and a cancellation
     * both go to onFailure, the latter as "Cancelled.".
     */
    private void run(String what, java.util.concurrent.Callable<Long> work,
                     Consumer<Long> onDone, Consumer<String> onFailure) {
        TaskHandle<Long> handle = tasks.submit(what, work);
        FxTasks.onFx(handle.future(), onDone,
                error -> onFailure.accept(FxTasks.describe(error)),
                () -> onFailure.accept("Cancelled."));
    }

    /** The live connection, fetched again so a reconnect is picked up. */
    private DatabaseSession session() {
        // Throwing here, inside the background work, turns a closed connection into an ordinary
        // task failure shown through onFailure.
        return ui.application().require(ConnectionManager.class)
                .session(profileId)
                .orElseThrow(() -> new DrarivanException(
                        "The connection is closed. Reconnect and try again."));
    }

    private ContextMenu buildRowMenu() {
        MenuItem copy = new MenuItem("Copy");
        copy.setOnAction(event -> copySelection(false));
        MenuItem copyHeaders = new MenuItem("Copy with Headers");
        copyHeaders.setOnAction(event -> copySelection(true));
        MenuItem insert = new MenuItem("SQL Insert");
        insert.setOnAction(event -> copyGenerated(DmlKind.INSERT));
        MenuItem update = new MenuItem("SQL Update");
        update.setOnAction(event -> copyGenerated(DmlKind.UPDATE));
        MenuItem where = new MenuItem("Copy Where");
        where.setOnAction(event -> copyGenerated(DmlKind.WHERE));
        MenuItem newRow = new MenuItem("New Row\u2026");
        newRow.setOnAction(event -> insertNewRow());
        MenuItem edit = new MenuItem("Edit Data\u2026    (Enter)");
        edit.setOnAction(event -> editSelectedRows());
        MenuItem delete = new MenuItem("Delete Rows\u2026    (Delete)");
        delete.setOnAction(event -> deleteSelectedRows());
        return new ContextMenu(copy, copyHeaders, new SeparatorMenuItem(),
                insert, update, where, new SeparatorMenuItem(), newRow, edit, delete);
    }

    /**
     * Enter edits the selected rows, Delete or Backspace deletes them. Installed
     * as a filter, so it runs before the cells see the key.
     */
    private void installKeyboardActions() {
        table.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, event -> {
            // With no row selected the keys are not consumed, so the table handles them as usual.
            if (table.getSelectionModel().getSelectedItems().isEmpty()) {
                return;
            }
            switch (event.getCode()) {
                case ENTER -> {
                    editSelectedRows();
                    event.consume();
                }
                case DELETE, BACK_SPACE -> {
                    deleteSelectedRows();
                    event.consume();
                }
                default -> {
                }
            }
        });
    }

    /** Opens the find bar over the whole result set. */
    public void showFind() {
        findBar.show("");
    }

    /** Copy a single cell. Reached by double-clicking it. */
    private void copyCell(String rendered) {
        // A NULL is shown as the null text, which must not end up on the
        // clipboard as if it were the value.
        boolean isNull = rendered == null || settings.getNullText().equals(rendered);
        ClipboardSupport.copy(isNull ? "" : rendered);
        status.setText(isNull ? "NULL copied as an empty value" : "Cell copied");
    }

    /**
     * Applied when the grid is built and again on settings-changed, so changing
     * the grid font takes effect without reopening every result tab.
     */
    private void applyFont() {
        StringBuilder style = new StringBuilder();
        String family = settings.getFontFamily();
        if (family != null && !family.isBlank()) {
            // The family is quoted so that names containing spaces remain a single CSS value.
            style.append("-fx-font-family: \"").append(family).append("\"; ");
        }
        if (settings.getFontSize() > 0) {
            style.append("-fx-font-size: ").append(settings.getFontSize()).append("px;");
        }
        // Built from scratch each time, so a setting cleared back to empty or zero also removes
        // its earlier style.
        table.setStyle(style.toString());
    }

    /**
     * Establishes what the rows traced to and then hands a generator built from
     * that to the caller, asynchronously: the key has to be read from the
     * server, and this runs on the UI thread.
     */
    private void withGenerator(boolean needsIdentity, Consumer<DmlGenerator> action) {
        // A read-only reason set on this grid is checked before the connection, so it wins even
        // when a session is open.
        if (readOnlyReason != null) {
            warn(readOnlyReason);
            return;
        }
        // The session is looked up once here and captured, so the key is read on the same
        // connection the generator is built for.
        DatabaseSession session = ui.application().require(ConnectionManager.class)
                .session(profileId).orElse(null);
        if (session == null) {
            warn("The connection is closed. Reconnect and run the query again.");
            return;
        }
        Optional<String[]> target = resolveTarget(session);
        if (target.isEmpty()) {
            warn("These rows cannot be traced back to a single table, so SQL cannot be generated for them.\n\n"
                    + "This happens with joins, unions and derived tables — there is no one table to write to.");
            return;
        }
        String schema = target.get()[0];
        String table = target.get()[1];
        // For example, schema "sales" and table "orders" give "sales.orders". An empty schema
        // leaves just "orders".
        String qualified = schema.isEmpty() ? table : schema + "." + table;
        status.setText("Reading the structure of " + qualified + "…");
        TaskHandle<List<String>> handle = tasks.submit("Read metadata of " + qualified,
                () -> primaryKeyOf(session, schema, table));
        FxTasks.onFx(handle.future(), keyColumns -> {
            DmlGenerator generator = new DmlGenerator(session.family(), qualified,
                    valueColumns(), keyColumns);
            // INSERT passes needsIdentity as false and so proceeds even without a usable key.
            // Every other kind stops here.
            if (needsIdentity && !generator.canIdentifyRows()) {
                warn(qualified + (keyColumns.isEmpty()
                        ? " has no primary key, so rows cannot be addressed individually.\n\n"
                                + "Add one to the table, or write the statement yourself."
                        : " has a primary key (" + String.join(", ", keyColumns)
                                + ") whose columns are not all in this result.\n\n"
                                + "Include them in the SELECT."));
                return;
            }
            // Replaces the "Reading the structure" text with the usual row and column summary.
            updateStatus(hasMoreRows());
            action.accept(generator);
        }, error -> warn("Cannot read the structure of " + qualified + ": " + error.getMessage()));
    }

    /**
     * Which table these rows came from, as schema and table name, without
     * reading the dictionary.
     *
     * <p>The columns' own table is used when every value column agrees; its
     * schema falls back to the session's when the column reports none.
     * Otherwise the single table named by the statement is used.
     */
    private Optional<String[]> resolveTarget(DatabaseSession session) {
        List<ColumnDescriptor> value = valueColumns();
        // With no columns, reported stays empty, so consistent is false and the statement text
        // decides.
        String reported = value.isEmpty() ? "" : value.get(0).table();
        // Table names are compared ignoring case. A column that reports no table breaks agreement
        // and sends the lookup to the statement text.
        boolean consistent = !reported.isEmpty() && value.stream()
                .allMatch(column -> reported.equalsIgnoreCase(column.table()));
        if (consistent) {
            // The schema is taken from the first column only, since all of them have already been
            // found to name the same table.
            String schema = value.get(0).schema().isEmpty()
                    ? session.info().schema() : value.get(0).schema();
            return Optional.of(new String[] {schema, reported});
        }
        return SqlTableReference.singleTableOf(statementText).map(qualified -> {
            String[] parts = SqlTableReference.parts(qualified);
            // The last part is the table and the one before it the schema. For "db.sales.orders"
            // that gives "sales" and "orders", and any earlier part is not used.
            String table = parts[parts.length - 1];
            // Without a qualifier in the SQL, the session's schema applies.
            String schema = parts.length > 1 ? parts[parts.length - 2] : session.info().schema();
            // A null session schema becomes empty, which the callers treat as unqualified.
            return new String[] {schema == null ? "" : schema, table};
        });
    }

    /**
     * Shows the whole message in a dialog, and only its first line in the status bar.
     */
    private void warn(String message) {
        status.setText(message.split("\n")[0]);
        Dialogs.warning(ui.primaryStage(), ui.themes(), "Cannot generate SQL", message);
    }

    /** Reads the key in the background ahead of time, while the rows are shown. */
    private void prefetchMetadata() {
        DatabaseSession session = ui.application().require(ConnectionManager.class)
                .session(profileId).orElse(null);
        if (session == null) {
            return;
        }
        // The key is read and then dropped here; only the read is done in advance. Failures of
        // this task are not reported.
        resolveTarget(session).ifPresent(target -> tasks.submit("Prefetch metadata",
                () -> primaryKeyOf(session, target[0], target[1])));
    }

    /**
     * Tries each candidate schema in turn and returns the first primary key
     * found for the table; empty when none has one.
     */
    private List<String> primaryKeyOf(DatabaseSession session, String schema, String table) {
        MetadataService metadata = ui.application().require(MetadataService.class);
        // Candidates are tried in the order SchemaCandidates gives, and the first schema that has
        // a key for the table wins.
        for (String candidate : SchemaCandidates.forSession(session, schema)) {
            try {
                Optional<List<String>> key = metadata.schema(session, catalog, candidate)
                        .primaryKeyOf(table).map(constraint -> constraint.columns());
                if (key.isPresent()) {
                    return key.get();
                }
            } catch (RuntimeException unreadable) {
                // A schema that cannot be read counts as one without the key;
                // the next candidate is still worth trying.
            }
        }
        // An empty list is what the generator receives when no candidate had a key.
        return List.of();
    }

    /** The result's columns, in result order; empty without a cursor. */
    private List<ColumnDescriptor> valueColumns() {
        return cursor == null ? List.of() : cursor.columns();
    }

    /**
     * Copies INSERT, UPDATE or WHERE text for the selected rows, or for every loaded row when none
     * is selected.
     */
    private void copyGenerated(DmlKind kind) {
        List<Object[]> selected = selectedRows();
        if (selected.isEmpty()) {
            warn("There are no rows to generate SQL from.");
            return;
        }
        // Only INSERT can do without a key that identifies the rows.
        withGenerator(kind != DmlKind.INSERT, generator -> {
            try {
                String sql = switch (kind) {
                    case INSERT -> join(selected, generator::insert);
                    case UPDATE -> join(selected, generator::update);
                    // WHERE yields one clause covering all the rows, whereas INSERT and UPDATE
                    // give one statement per row.
                    case WHERE -> generator.whereClause(selected);
                };
                ClipboardSupport.copy(sql);
                status.setText(kind + " for " + HumanReadable.count(selected.size()) + " row(s) copied");
            } catch (RuntimeException rejected) {
                Dialogs.error(ui.primaryStage(), ui.themes(), "Cannot generate SQL", rejected);
            }
        });
    }

    /**
     * One rendered statement per line, each followed by a newline, the last one included.
     */
    private static String join(List<Object[]> rows, java.util.function.Function<Object[], String> render) {
        StringBuilder sql = new StringBuilder();
        for (Object[] row : rows) {
            sql.append(render.apply(row)).append('\n');
        }
        return sql.toString();
    }

    /** A read-only connection is open for a reason, and writing from it overrides that. */
    private boolean canWrite() {
        boolean readOnly = ui.application().require(ConnectionManager.class)
                .session(profileId)
                .map(DatabaseSession::isReadOnly)
                .orElse(false);
        if (readOnly) {
            warn("This connection is open read-only, so its rows cannot be changed.\n\n"
                    + "Uncheck \"Open read-only\" in the connection, or its environment's read-only "
                    + "default, and reconnect.");
        }
        return !readOnly;
    }

    /** Edits the selected rows, one UPDATE statement per row. */
    private void editSelectedRows() {
        if (!canWrite()) {
            return;
        }
        // Copied so that later changes to the selection cannot alter which rows the dialog and its
        // statements apply to.
        List<Object[]> selected = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            warn("Select the rows to edit first.");
            return;
        }
        withGenerator(true, generator -> {
            // The first selected row supplies the values the dialog starts from. The count tells
            // it how many rows the change will reach.
            EditDataDialog dialog = new EditDataDialog(valueColumns(), generator.keyColumns(),
                    selected.get(0), selected.size(), EditDataDialog.Mode.UPDATE,
                    (mode, values, onDone) -> write(generator, mode, selected, values, onDone));
            try {
                dialog.setBinaryAccess(binaryAccessFor(generator, selected));
            } catch (RuntimeException rejected) {
                Dialogs.error(ui.primaryStage(), ui.themes(), "Cannot generate SQL", rejected);
                return;
            }
            dialog.showAndWait(ui);
        });
    }

    /** Opens the dialog for a new row. */
    private void insertNewRow() {
        if (!canWrite()) {
            return;
        }
        // A new row needs no key to address it, so the generator is accepted without identity, and
        // the dialog starts from no row.
        withGenerator(false, generator -> new EditDataDialog(valueColumns(),
                generator.keyColumns(), null, 0, EditDataDialog.Mode.INSERT,
                (mode, values, onDone) -> write(generator, mode, List.of(), values, onDone))
                    .showAndWait(ui));
    }

    /** Hands the built statements to the executor for whatever the dialog chose. */
    private void write(DmlGenerator generator, EditDataDialog.Mode mode, List<Object[]> selected,
                       Map<String, Object> values, Consumer<String> onDone) {
        if (mode == EditDataDialog.Mode.INSERT) {
            insertRow(generator, values, onDone);
        } else {
            applyEdit(generator, selected, values, onDone);
        }
    }

    /** Runs a single INSERT on the live session. */
    private void insertRow(DmlGenerator generator, Map<String, Object> values, Consumer<String> onDone) {
        DatabaseSession session = ui.application().require(ConnectionManager.class)
                .session(profileId).orElse(null);
        if (session == null) {
            onDone.accept("The connection is closed.");
            return;
        }
        String sql;
        try {
            sql = generator.insert(values);
        } catch (RuntimeException rejected) {
            onDone.accept(messageOf(rejected));
            return;
        }
        // The inserted row is not added to the grid; the status line asks for a re-run instead.
        TaskHandle<io.drarivan.database.exec.ExecutionResult> handle = tasks.submit(
                "Insert row", () -> executor.execute(session, catalog, sql,
                        io.drarivan.database.exec.ExecutionOptions.defaults(), null));
        FxTasks.onFx(handle.future(), result -> {
            status.setText("Row inserted — run the query again to see it");
            onDone.accept(null);
        }, error -> onDone.accept(messageOf(error)));
    }

    /**
     * Builds every UPDATE up front, since building one can be refused and
     * refusing has to happen before any of them has run.
     */
    private void applyEdit(DmlGenerator generator, List<Object[]> selected,
                           Map<String, Object> changes, Consumer<String> onDone) {
        DatabaseSession session = ui.application().require(ConnectionManager.class)
                .session(profileId).orElse(null);
        if (session == null) {
            onDone.accept("The connection is closed.");
            return;
        }
        List<String> statements = new ArrayList<>(selected.size());
        try {
            for (Object[] row : selected) {
                statements.add(generator.update(row, changes));
            }
        } catch (RuntimeException rejected) {
            onDone.accept(messageOf(rejected));
            return;
        }
        // Statements run in order in one task and stop at the first failure. Earlier ones stay
        // applied, and since writeBack runs only on success, the rows on screen keep their old
        // values.
        TaskHandle<Integer> handle = tasks.submit("Update rows", () -> {
            int applied = 0;
            for (String sql : statements) {
                executor.execute(session, catalog, sql, io.drarivan.database.exec.ExecutionOptions.defaults(), null);
                applied++;
            }
            return applied;
        });
        FxTasks.onFx(handle.future(), applied -> {
            // writeBack runs only after every statement has succeeded.
            writeBack(selected, changes);
            status.setText("Update applied to " + HumanReadable.count(applied) + " row(s)");
            onDone.accept(null);
        }, error -> onDone.accept(messageOf(error)));
    }

    /**
     * Applies the change to the rows already on screen, so nothing has to be
     * re-run to see it.
     */
    private void writeBack(List<Object[]> selected, Map<String, Object> changes) {
        List<ColumnDescriptor> columns = valueColumns();
        for (java.util.Map.Entry<String, Object> change : changes.entrySet()) {
            for (int index = 0; index < columns.size(); index++) {
                // Names are matched ignoring case, and only the first column with a matching name
                // receives the change. Keys that match no column are skipped.
                if (columns.get(index).name().equalsIgnoreCase(change.getKey())) {
                    for (Object[] row : selected) {
                        row[index] = change.getValue();
                    }
                    break;
                }
            }
        }
        table.refresh();
    }

    /**
     * The user-facing message of an DrarivanException, else the cause's message. A cause without a
     * message gives the text "null".
     */
    private static String messageOf(Throwable error) {
        Throwable cause = FxTasks.unwrap(error);
        return cause instanceof DrarivanException drarivan ? drarivan.userMessage() : String.valueOf(cause.getMessage());
    }

    /**
     * Deletes the selected rows one statement each, after an optional confirmation. Nothing falls
     * back to all rows here: an empty selection only sets the status.
     */
    private void deleteSelectedRows() {
        if (!canWrite()) {
            return;
        }
        List<Object[]> selected = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            status.setText("Select the rows to delete first");
            return;
        }
        withGenerator(true, generator -> {
            // When confirmation is turned off in the settings, the dialog is skipped entirely.
            boolean confirmed = !settings.isConfirmRowDeletion()
                    || Dialogs.confirm(ui.primaryStage(), ui.themes(), "Delete rows",
                            HumanReadable.count(selected.size())
                                    + (selected.size() == 1 ? " row will be deleted." : " rows will be deleted.")
                                    + "\n\nEach row is deleted by its own statement. This cannot be undone.");
            if (!confirmed) {
                return;
            }
            // Every statement is built before any of them runs, because
            // building one can refuse and refusing has to happen before
            // anything has been changed.
            List<String> statements = new ArrayList<>(selected.size());
            try {
                for (Object[] row : selected) {
                    statements.add(generator.delete(row));
                }
            } catch (RuntimeException rejected) {
                Dialogs.error(ui.primaryStage(), ui.themes(), "Cannot generate SQL", rejected);
                return;
            }
            runRowByRow(statements, "Delete", selected, true);
        });
    }

    /**
     * Runs one statement per row, in order, in a single background task. Rows
     * that ran before a failure stay applied.
     */
    private void runRowByRow(List<String> statements, String label,
                             List<Object[]> affected, boolean removeOnSuccess) {
        DatabaseSession session = ui.application().require(io.drarivan.database.connection.ConnectionManager.class)
                .session(profileId).orElse(null);
        if (session == null) {
            status.setText("The connection is closed");
            return;
        }
        status.setText(label + " of " + statements.size() + " row(s)…");
        TaskHandle<Integer> handle = tasks.submit(label + " rows", () -> {
            io.drarivan.database.exec.ExecutionOptions options = io.drarivan.database.exec.ExecutionOptions.defaults();
            int applied = 0;
            for (String sql : statements) {
                executor.execute(session, catalog, sql, options, null);
                applied++;
            }
            return applied;
        });
        FxTasks.onFx(handle.future(), applied -> {
            if (removeOnSuccess) {
                // Arrays compare by identity, so only the row objects that were deleted leave the
                // list, even if others hold equal values.
                rows.removeAll(affected);
            }
            table.refresh();
            status.setText(label + " applied to " + HumanReadable.count(applied) + " row(s)");
        }, error -> Dialogs.error(ui.primaryStage(), ui.themes(),
                label + " failed — earlier rows were already applied", error));
    }

    /**
     * The heading's menu. valueIndex is the position in the result row, not in the table's column
     * list.
     */
    private ContextMenu buildColumnMenu(TableColumn<Object[], String> column,
                                        ColumnDescriptor descriptor, int valueIndex) {
        MenuItem copyName = new MenuItem("Copy Name");
        copyName.setOnAction(event -> {
            ClipboardSupport.copy(descriptor.label());
            status.setText("Copied column name");
        });
        MenuItem info = new MenuItem("Get Column Info\u2026");
        info.setOnAction(event -> new ColumnInfoDialog(ui, descriptor, profileId, catalog).showAndWait(ui));
        MenuItem hide = new MenuItem("Hide Column");
        hide.setOnAction(event -> {
            column.setVisible(false);
            status.setText("Column " + descriptor.label() + " hidden");
        });
        MenuItem showAll = new MenuItem("Show All Columns");
        showAll.setOnAction(event -> {
            // This also brings back the row-number column if it was hidden.
            table.getColumns().forEach(hidden -> hidden.setVisible(true));
            status.setText("All columns shown");
        });
        MenuItem copyValues = new MenuItem("Copy Distinct Values");
        copyValues.setOnAction(event -> copyDistinctValues(descriptor, valueIndex));
        MenuItem countValues = new MenuItem("Count Values\u2026");
        countValues.setOnAction(event -> showValueCounts(descriptor, valueIndex));
        return new ContextMenu(copyName, info, new SeparatorMenuItem(), hide, showAll,
                new SeparatorMenuItem(), copyValues, countValues);
    }

    /** Distinct values among the rows actually fetched, in first-seen order. */
    private List<String> distinctValues(int valueIndex) {
        // Keyed by the rendered form, so all NULLs collapse into one.
        LinkedHashSet<String> distinct = new LinkedHashSet<>();
        for (Object[] row : rows) {
            // Rendered values are compared, so they are cut to the maximum cell length before they
            // are compared, just as shown on screen.
            distinct.add(render(row[valueIndex]));
        }
        return new ArrayList<>(distinct);
    }

    /**
     * Copies one distinct value per line. The status notes when more rows remain unfetched.
     */
    private void copyDistinctValues(ColumnDescriptor descriptor, int valueIndex) {
        List<String> distinct = distinctValues(valueIndex);
        ClipboardSupport.copy(String.join("\n", distinct));
        status.setText(HumanReadable.count(distinct.size()) + " distinct value(s) copied"
                + (hasMoreRows() ? " from the rows loaded so far" : ""));
    }

    /**
     * Counts over the rows already fetched rather than running a statement of
     * its own, so it also works on a derived column.
     */
    private void showValueCounts(ColumnDescriptor descriptor, int valueIndex) {
        java.util.List<String> values = new java.util.ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // The rendered form, NULL included, because that is what is on
            // screen and the counts have to agree with it.
            values.add(render(row[valueIndex]));
        }
        new ValueCountsDialog(descriptor.label(), values, hasMoreRows(),
                groupBySqlFor(descriptor)).showAndWait(ui);
    }

    /**
     * A statement that counts this column on the server, for when the rows
     * loaded here are not enough. Empty when there is no real column behind it
     * to group by, which is the case for any expression.
     */
    private String groupBySqlFor(ColumnDescriptor descriptor) {
        // An expression has no table column of its own, so no statement is offered.
        if (!descriptor.isFromTable()) {
            return "";
        }
        String table = descriptor.schema().isEmpty()
                ? descriptor.table() : descriptor.schema() + "." + descriptor.table();
        // For a column named status in sales.orders this gives SELECT status, COUNT(*) AS
        // occurrences FROM sales.orders GROUP BY status ORDER BY occurrences DESC. It uses the
        // column's name, not its label.
        return "SELECT " + descriptor.name() + ", COUNT(*) AS occurrences\n"
                + "FROM " + table + "\n"
                + "GROUP BY " + descriptor.name() + "\n"
                + "ORDER BY occurrences DESC";
    }

    /**
     * The types the grid styles as dates and times, with or without a time zone.
     */
    private static boolean isTemporal(ColumnDescriptor descriptor) {
        return switch (descriptor.jdbcType()) {
            case java.sql.Types.DATE, java.sql.Types.TIME, java.sql.Types.TIMESTAMP,
                 java.sql.Types.TIME_WITH_TIMEZONE, java.sql.Types.TIMESTAMP_WITH_TIMEZONE -> true;
            default -> false;
        };
    }

    /**
     * Adds a fetched page and enables "Fetch next page" only while the page reports more rows.
     */
    private void appendPage(ResultPage page) {
        rows.addAll(page.rows());
        loadMore.setDisable(!page.hasMore());
        updateStatus(page.hasMore());
    }

    /**
     * Fetches one more page of the current result in the background. Does nothing once there is no
     * cursor or it has run out.
     */
    private void fetchNextPage() {
        if (cursor == null || cursor.isExhausted()) {
            return;
        }
        // Disabled while a page is in flight so a second press cannot ask the same cursor for
        // another page at the same time.
        loadMore.setDisable(true);
        status.setText("Fetching\u2026");
        // The cursor is captured so the page can be matched against it on return. If show() or
        // closeCursor() has replaced the cursor in the meantime, the page belongs to a result that
        // is gone and is dropped.
        ResultCursor current = cursor;
        TaskHandle<ResultPage> handle = tasks.submit("Fetch rows", () -> current.nextPage(settings.getPageSize()));
        FxTasks.onFx(handle.future(), page -> {
            if (cursor == current) {
                appendPage(page);
            }
        }, error -> {
            if (cursor == current) {
                status.setText(String.valueOf(error.getMessage()));
                // Re-enabled after a failure so the same page can be asked for again.
                loadMore.setDisable(false);
            }
        });
    }

    /** Rows loaded (with a "+" while more can be fetched), columns and elapsed time. */
    private void updateStatus(boolean hasMore) {
        // While more can be fetched the count carries a "+", which says it is a lower bound.
        String rowCount = HumanReadable.count(rows.size()) + (hasMore ? "+ rows" : " rows");
        String columns = columnCount == 1 ? "1 column" : columnCount + " columns";
        status.setText(rowCount + "  \u00b7  " + columns + "  \u00b7  " + HumanReadable.duration(elapsed));
    }

    /**
     * Looked up by index rather than by name: two columns may carry the same
     * label, and a lookup that found the first would paint one column's
     * warning onto another's cells.
     */
    static Object rawValue(TableCell<Object[], String> cell, int index) {
        TableRow<Object[]> row = cell.getTableRow();
        Object[] values = row == null ? null : row.getItem();
        // Null for an empty row, and for an index past the row's end.
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * An explanation of leading or trailing whitespace in a string value, or
     * {@code null} when there is none.
     */
    static String paddingOf(Object value) {
        // Only non-empty strings are checked; any other value, null included, has no padding to
        // explain.
        if (!(value instanceof String text) || text.isEmpty()) {
            return null;
        }
        boolean leading = Character.isWhitespace(text.charAt(0));
        boolean trailing = Character.isWhitespace(text.charAt(text.length() - 1));
        if (!leading && !trailing) {
            return null;
        }
        // Checked after the ends, so a value made only of whitespace is reported by its length
        // instead. For example, three spaces give "3 character(s)".
        if (text.isBlank()) {
            return "This value is entirely whitespace: " + text.length() + " character(s).";
        }
        return "This value has " + (leading && trailing ? "leading and trailing"
                : leading ? "leading" : "trailing") + " whitespace.";
    }

    /**
     * NULL becomes the configured null text, bytes their size as a BLOB's. Anything else becomes
     * its string form, cut to the maximum cell length.
     */
    private String render(Object value) {
        if (value == null) {
            return settings.getNullText();
        }
        String text = String.valueOf(value instanceof byte[] bytes ? new ResultCursor.BinaryValue(bytes.length) : value);
        return Strings.abbreviate(text, settings.getMaxCellLength());
    }

    /**
     * Copies the selected rows, or every loaded row when none is selected, as a table of the
     * visible value columns.
     */
    private void copySelection(boolean withHeaders) {
        List<Object[]> selected = selectedRows();
        if (selected.isEmpty()) {
            status.setText("No rows to copy");
            return;
        }
        // Headers and values are both taken from the visible data columns, so
        // they cannot fall out of step the way two positional lists could.
        List<TableColumn<Object[], ?>> visible = visibleValueColumns();
        List<String> headers = new ArrayList<>(visible.size());
        for (TableColumn<Object[], ?> column : visible) {
            headers.add(headingOf(column));
        }
        List<List<String>> values = new ArrayList<>(selected.size());
        for (Object[] row : selected) {
            List<String> line = new ArrayList<>(visible.size());
            for (TableColumn<Object[], ?> column : visible) {
                // Read from the row, so two columns with one label are both
                // copied rather than the first reflected twice.
                line.add(String.valueOf(column.getCellObservableValue(row).getValue()));
            }
            values.add(line);
        }
        ClipboardSupport.copyTable(withHeaders ? headers : null, values);
        status.setText(HumanReadable.count(values.size()) + " row(s) copied");
    }

    /**
     * No selection means all loaded rows. The result is a copy in either case.
     */
    private List<Object[]> selectedRows() {
        List<Object[]> selected = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        return selected.isEmpty() ? new ArrayList<>(rows) : selected;
    }

    /** The visible value columns a copy walks, leaving out the row numbers. */
    private List<TableColumn<Object[], ?>> visibleValueColumns() {
        List<TableColumn<Object[], ?>> visible = new ArrayList<>();
        for (int i = 0; i < table.getColumns().size(); i++) {
            TableColumn<Object[], ?> column = table.getColumns().get(i);
            // The row-number column is recognised by its style class, which buildColumns adds to
            // it.
            if (!column.isVisible() || column.getStyleClass().contains("row-number-column")) {
                continue;
            }
            visible.add(column);
        }
        return visible;
    }

    /** The label printed on screen, which lives in the graphic rather than the text. */
    private static String headingOf(TableColumn<Object[], ?> column) {
        return column.getGraphic() instanceof Label label ? label.getText() : column.getText();
    }

    /**
     * The grid's half of the find bar. Rows instead of cursor positions: a grid
     * has none.
     */
    private final class GridSearch implements FindBar.Target {

        /**
         * Selects the next or previous row containing the text and returns how many rows match, or
         * 0 when there is nothing to search or nothing matches.
         */
        @Override
        public int find(String query, TextSearch.Options options, boolean forwards) {
            // The query is unescaped first, so an escape sequence in it matches the character it
            // stands for.
            String needle = TextSearch.unescape(query);
            if (needle.isEmpty() || rows.isEmpty()) {
                return 0;
            }
            List<Integer> hits = matchingRows(needle, options);
            if (hits.isEmpty()) {
                return 0;
            }
            // Only the found row stays selected, which also sets where the next press continues
            // from.
            table.getSelectionModel().clearSelection();
            // At -1, a forward search lands on the first hit and a backward one on the last.
            int target = forwards ? after(hits, selectedRow) : before(hits, selectedRow);
            selectedRow = target;
            table.getSelectionModel().select(target);
            // Scrolling two rows above the hit keeps a little context visible. For example, a hit
            // at row 10 scrolls to row 8, and rows 0 and 1 scroll to the top.
            table.scrollTo(Math.max(0, target - 2));
            // Shown 1-based, so index 0 reads as "Row 1".
            status.setText("Row " + (target + 1) + " of " + HumanReadable.count(rows.size()) + " read");
            return hits.size();
        }

        @Override
        public void searchEnded() {
            // Reset so the next search starts from the top again.
            selectedRow = -1;
            table.requestFocus();
        }

        /**
         * Indexes of rows where any value, hidden columns included, contains the needle in its
         * rendered form. Each row is counted once.
         */
        private List<Integer> matchingRows(String needle, TextSearch.Options options) {
            List<Integer> hits = new ArrayList<>();
            for (int index = 0; index < rows.size(); index++) {
                for (Object value : rows.get(index)) {
                    String rendered = render(value);
                    if (TextSearch.containsLiteral(rendered, needle, options)) {
                        hits.add(index);
                        break;
                    }
                }
            }
            return hits;
        }

        /**
         * The first hit after current, wrapping to the first hit when none follows.
         */
        private int after(List<Integer> hits, int current) {
            return hits.stream().filter(row -> row > current).findFirst().orElse(hits.get(0));
        }

        /**
         * The last hit before current, wrapping to the last hit when none precedes. The reduce
         * keeps the later of each pair, so the result is the nearest hit above.
         */
        private int before(List<Integer> hits, int current) {
            return hits.stream().filter(row -> row < current).reduce((first, second) -> second)
                    .orElse(hits.get(hits.size() - 1));
        }
    }

    /** The kinds of SQL the row menu copies. */
    private enum DmlKind { INSERT, UPDATE, WHERE }
}
