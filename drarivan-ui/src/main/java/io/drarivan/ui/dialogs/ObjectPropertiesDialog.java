/*
 * Builds a read-only, tabbed properties view of one database object, using the open session of a
 * connection profile. buildContent reads the schema's metadata once and finds the table or view by
 * a case-insensitive name match. It hands that one SchemaContents to each tab builder; Indexes,
 * Keys, Parent Tables, Dependent Tables, Triggers and DDL are added only for a table that is not a
 * view. The object's source and the preview rows are read through ui.tasks(), and FxTasks.onFx
 * brings each result back to update the code area, the preview grid or the shared status area.
 * Most grids come from the one table helper, fed with Detail rows.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.dml.DdlGenerator;
import io.drarivan.database.dml.SqlLiteral;
import io.drarivan.database.exec.ColumnDescriptor;
import io.drarivan.database.exec.ExecutionOptions;
import io.drarivan.database.exec.ExecutionResult;
import io.drarivan.database.exec.ResultCursor;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.metadata.ColumnInfo;
import io.drarivan.database.metadata.ConstraintInfo;
import io.drarivan.database.metadata.IndexInfo;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.ObjectDates;
import io.drarivan.database.metadata.ObjectDatesQuery;
import io.drarivan.database.metadata.ObjectType;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.SourceQuery;
import io.drarivan.database.metadata.SourceText;
import io.drarivan.database.metadata.TableInfo;
import io.drarivan.database.metadata.TableRelations;
import io.drarivan.database.metadata.TriggerInfo;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.ClipboardSupport;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.control.SqlView;
import io.drarivan.utils.HumanReadable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;

/// Properties of one database object: General, plus whichever of Columns,
/// Indexes, Keys, Parent Tables, Dependent Tables, Triggers and DDL apply,
/// a Source tab for objects that have source, and a Preview of a table's
/// first rows.
public final class ObjectPropertiesDialog extends AbstractDialog<Void> {

    /**
     * Used both for the options passed to the statement executor and in every message that tells
     * how many rows the preview reads.
     */
    private static final int PREVIEW_ROWS = 100;

    private final UiContext ui;
    private final String profileId;
    private final String catalog;
    private final String schema;
    private final String name;
    private final ObjectType type;
    private final MessageArea status = new MessageArea();
    private final TableView<Object[]> preview = new TableView<>();
    /**
     * Set on the first selection of the Preview tab and never reset, even after a failed read, so
     * reopening the tab does not query again.
     */
    private boolean previewLoaded;

    public ObjectPropertiesDialog(UiContext ui, String profileId, String catalog, String schema, String name, ObjectType type) {
        // Title example: type singular "Table", schema "sales", name "orders" gives "Table —
        // sales.orders"; a null or blank schema gives only the name.
        super(type.singular() + " — " + (schema == null || schema.isBlank() ? name : schema + "." + name));
        this.ui = ui;
        this.profileId = profileId;
        // Catalog and schema are stored as "" in place of null, so the rest of the class tests
        // isEmpty and never null.
        this.catalog = catalog == null ? "" : catalog;
        this.schema = schema == null ? "" : schema;
        this.name = name;
        this.type = type;
    }

    @Override
    protected List<ButtonType> buildButtons() {
        return List.of(ButtonType.CLOSE);
    }

    @Override
    protected ButtonType confirmButton() {
        // No button in this dialog confirms anything; the only button is Close, and buildResult
        // returns null.
        return null;
    }

    @Override
    protected Void buildResult(ButtonType button) {
        return null;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(940, 680);
        DatabaseSession session = session().orElse(null);
        // Without an open session the dialog shows only the failure message, with no tabs.
        if (session == null) {
            status.showFailure("This connection is not open.");
            return status;
        }
        // The schema's metadata is read here, directly inside buildContent, and the same contents
        // object feeds every tab built below.
        SchemaContents contents = ui.application().require(MetadataService.class).schema(session, catalog, schema);
        // Null when no table or view in the schema has this name (ignoring case); then only
        // General and, where the type has source, Source are shown.
        TableInfo table = contents.tables().stream()
                .filter(found -> found.name().name().equalsIgnoreCase(name))
                .findFirst().orElse(null);

        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getTabs().add(new Tab("General", general(session, contents, table)));

        if (table != null) {
            tabs.getTabs().add(new Tab("Columns", columnsOf(table, contents)));
            if (!table.isView()) {
                tabs.getTabs().add(new Tab("Indexes", indexesOf(contents)));
                tabs.getTabs().add(new Tab("Keys", keysOf(contents)));
                // Computed once and shared by the parent and dependent tabs.
                TableRelations relations = TableRelations.of(contents, name);
                tabs.getTabs().add(new Tab("Parent Tables", parentsOf(relations)));
                tabs.getTabs().add(new Tab("Dependent Tables", dependentsOf(relations)));
                tabs.getTabs().add(new Tab("Triggers", triggersOf(contents)));
                tabs.getTabs().add(new Tab("DDL", ddlOf(session, contents, table)));
            }
        }
        if (hasSource()) {
            tabs.getTabs().add(new Tab("Source", sourceOf(session)));
        }
        if (table != null) {
            Tab rows = new Tab("Preview", previewPane());
            tabs.getTabs().add(rows);
            // The rows are read only once, the first time the Preview tab is opened.
            tabs.getSelectionModel().selectedItemProperty().addListener((observable, was, now) -> {
                // The flag is set before loadPreview starts, so a quick reselect while the read is
                // still running does not start a second one.
                if (now == rows && !previewLoaded) {
                    previewLoaded = true;
                    loadPreview(session);
                }
            });
        }

        BorderPane content = new BorderPane();
        content.setCenter(tabs);
        content.setBottom(status);
        return content;
    }

    /**
     * General grid: identity rows always, table-only rows when a table was matched, and the
     * created and changed dates last.
     */
    private Node general(DatabaseSession session, SchemaContents contents, TableInfo table) {
        List<Detail> details = new ArrayList<>();
        details.add(new Detail("Name", name, ""));
        details.add(new Detail("Schema", schema.isEmpty() ? "(none)" : schema, ""));
        details.add(new Detail("Type", type.singular(), ""));
        details.add(new Detail("Read by", contents.readerName(), ""));
        if (table != null) {
            details.add(new Detail("Columns", HumanReadable.count(table.columns().size()), ""));
            // With no row estimate the extra text stays empty; otherwise it says the figure is a
            // statistic, and that non-blank extra makes table() add a Notes column.
            details.add(new Detail(
                    "Rows",
                    table.rowEstimate() == null ? "not recorded" : HumanReadable.count(table.rowEstimate()),
                    table.rowEstimate() == null ? "" : "from the statistics, not counted"));
            if (!table.comment().isBlank()) {
                details.add(new Detail("Comment", table.comment(), ""));
            }
            if (!table.isView()) {
                details.add(new Detail("Indexes", HumanReadable.count(contents.indexesOf(name).size()), ""));
                details.add(new Detail("Keys", HumanReadable.count(contents.constraintsOf(name).size()), ""));
                details.add(new Detail("Triggers", HumanReadable.count(contents.triggersOf(name).size()), ""));
            }
        }
        // A blank date is shown as not recorded rather than left empty.
        ObjectDates.Dates dates = ObjectDates.read(session, catalog, schema, name);
        details.add(new Detail("Created", dates.created().isBlank() ? notRecorded(session) : dates.created(), ""));
        details.add(new Detail("Last changed", dates.changed().isBlank() ? notRecorded(session) : dates.changed(), ""));
        return table(details, "Property", "Value", "");
    }

    /**
     * If the family has a dates query, a blank date reads "not available"; otherwise the text
     * names the family, for example "not recorded by " plus its display name.
     */
    private String notRecorded(DatabaseSession session) {
        return ObjectDatesQuery.isAvailable(session.family())
                ? "not available"
                : "not recorded by " + session.family().displayName();
    }

    private Node columnsOf(TableInfo table, SchemaContents contents) {
        // Case-insensitive set, so a key column listed as "ID" still matches a column read as
        // "id".
        Set<String> keyColumns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        contents.primaryKeyOf(name).ifPresent(key -> keyColumns.addAll(key.columns()));
        List<Detail> details = new ArrayList<>();
        for (ColumnInfo column : table.columns()) {
            // Fragments are joined and then stripped. A key that is NOT NULL, is an identity and
            // has default 0 gives "primary key NOT NULL identity default 0"; a nullable key column
            // gives just "primary key"; a plain nullable column gives "".
            String notes = (keyColumns.contains(column.name()) ? "primary key " : "")
                    + (column.nullable() ? "" : "NOT NULL")
                    + (column.autoIncrement() ? " identity" : "")
                    + (column.defaultValue().isBlank() ? "" : " default " + column.defaultValue());
            details.add(new Detail(column.name(), column.declaredType(), notes.strip()));
        }
        return table(details, "Column", "Type", "");
    }

    private Node indexesOf(SchemaContents contents) {
        List<Detail> details = new ArrayList<>();
        for (IndexInfo index : contents.indexesOf(name)) {
            // One row per index: its columns joined with ", ", and "unique" in the extra column
            // when the index is unique.
            details.add(new Detail(
                    index.name(),
                    String.join(", ", index.columns()),
                    index.unique() ? "unique" : ""));
        }
        return table(details, "Index", "Columns", "");
    }

    private Node keysOf(SchemaContents contents) {
        List<Detail> details = new ArrayList<>();
        for (ConstraintInfo key : contents.constraintsOf(name)) {
            // Only constraints with a referenced table get an arrow. A key on customer_id
            // referring to customers(id) shows "customer_id" under On and the key type followed by
            // "→ customers (id)" under Kind.
            String points = key.referencedTable() == null
                    ? ""
                    : "→ " + key.referencedTable().name() + " (" + String.join(", ", key.referencedColumns()) + ")";
            // A constraint with no columns, such as a check, shows its check expression instead.
            String what = key.columns().isEmpty()
                    ? key.checkExpression()
                    : String.join(", ", key.columns());
            details.add(new Detail(
                    key.name().isBlank() ? "(unnamed)" : key.name(),
                    what,
                    key.type() + (points.isEmpty() ? "" : "  " + points)));
        }
        // The third header is given, so the Kind column is always shown, even when every extra is
        // blank.
        return table(details, "Key", "On", "Kind");
    }

    private Node parentsOf(TableRelations relations) {
        return relations(relations.parents(),
                "Nothing: this table refers to no other.", "");
    }

    private Node dependentsOf(TableRelations relations) {
        return relations(relations.children(),
                "Nothing in this schema refers to this table.",
                schema.isEmpty() ? ""
                        : "Foreign keys declared in other schemas are not shown: only " + schema + " was read.");
    }

    /// Foreign-key links, parent or child. The `extra` column is the constraint
    /// name; a non-empty caveat is shown as a line under the table.
    private Node relations(List<TableRelations.Link> links, String whenEmpty, String caveat) {
        List<Detail> details = new ArrayList<>();
        for (TableRelations.Link link : links) {
            details.add(new Detail(link.table(), link.describe(),
                    link.constraint().isBlank() ? "(unnamed)" : link.constraint()));
        }
        TableView<Detail> table = table(details, "Table", "Columns", "Foreign key");
        // Replaces the generic "None." placeholder that table() sets, so an empty grid explains
        // why it is empty.
        table.setPlaceholder(new Label(whenEmpty));
        if (caveat.isEmpty()) {
            return table;
        }
        Label note = new Label(caveat);
        note.getStyleClass().add("form-hint");
        note.setPadding(new Insets(6, 0, 0, 0));
        VBox box = new VBox(0, table, note);
        // The grid takes the spare height; the caveat line keeps its own height below it.
        VBox.setVgrow(table, Priority.ALWAYS);
        return box;
    }

    private Node triggersOf(SchemaContents contents) {
        List<Detail> details = new ArrayList<>();
        for (TriggerInfo trigger : contents.triggersOf(name)) {
            // The When column joins the trigger's timing and event with a space.
            details.add(new Detail(trigger.name().name(), trigger.timing() + " " + trigger.event(), ""));
        }
        return table(details, "Trigger", "When", "");
    }

    private Node ddlOf(DatabaseSession session, SchemaContents contents, TableInfo table) {
        // The script is built from the constraints, indexes and triggers already read for this
        // table, not from a new metadata read.
        String ddl = new DdlGenerator(session.family()).fullScript(table,
                contents.constraintsOf(name),
                contents.indexesOf(name),
                contents.triggersOf(name));
        return withCopy(SqlView.of(ui, ddl));
    }

    private boolean hasSource() {
        return SourceQuery.hasSource(type);
    }

    /// The object's source as the database records it, read in the background.
    private Node sourceOf(DatabaseSession session) {
        // The placeholder text stays until the background read finishes.
        CodeArea area = SqlView.of(ui, "-- Reading…");
        TaskHandle<String> handle = ui.tasks()
                .submit("Source of " + name, () -> SourceQuery.forObject(session.family(), type, schema, name)
                        .map(query -> SourceText.read(session, catalog, query))
                        .orElse(""));
        FxTasks.onFx(
                handle.future(),
                source -> SqlView.show(area, source.isBlank()
                        ? "-- The server did not return the source of this object."
                        : source),
                error -> SqlView.show(area, "-- " + FxTasks.unwrap(error).getMessage()),
                () -> {});
        return withCopy(area);
    }

    private Node previewPane() {
        preview.setPlaceholder(new Label("Opening this tab reads the first "
                + PREVIEW_ROWS + " rows."));
        return preview;
    }

    /// A name as the catalog holds it, quoted wherever the bare name would be read as another.
    private static String quoted(String identifier, DatabaseFamily family) {
        return switch (family) {
            case SQLSERVER, MYSQL, MARIADB -> SqlLiteral.identifier(identifier, family);
            default -> DdlGenerator.needsQuoting(identifier)
                    ? "\"" + identifier.replace("\"", "\"\"") + "\"" : identifier;
        };
    }

    private void loadPreview(DatabaseSession session) {
        // With an empty schema the statement is just SELECT * FROM and the quoted name. The SQL
        // text carries no row limit; the options below are built from PREVIEW_ROWS, and only the
        // first page is kept.
        String sql = "SELECT * FROM " + (schema.isEmpty() ? "" : quoted(schema, session.family()) + ".")
                + quoted(name, session.family());
        status.showProgress("Reading the first " + PREVIEW_ROWS + " rows…");
        TaskHandle<Rows> task = ui.tasks().submit("Preview " + name, () -> {
            ExecutionResult result = ui.application()
                    .require(StatementExecutor.class)
                    .execute(session, catalog, sql, new ExecutionOptions(
                            PREVIEW_ROWS, PREVIEW_ROWS, 0, PREVIEW_ROWS), null);
            // The cursor is closed as soon as its columns and the first page are copied into Rows,
            // so nothing stays open once the task ends.
            try (ResultCursor cursor = result.cursor()) {
                return new Rows(cursor.columns(), result.firstPage().rows());
            }
        });
        // On success the status line is cleared. On failure the placeholder changes and the
        // unwrapped cause is reported. The third callback also clears the status line.
        FxTasks.onFx(task.future(),
                rows -> {
                    showPreview(rows);
                    status.clearMessage();
                },
                failure -> {
                    preview.setPlaceholder(new Label("Nothing was read."));
                    status.showFailure("Cannot read the rows: "
                            + FxTasks.unwrap(failure).getMessage());
                },
                () -> status.clearMessage());
    }

    private void showPreview(Rows answer) {
        // Columns are rebuilt from the result each time, since they depend on what the query
        // returned.
        preview.getColumns().clear();
        for (int index = 0; index < answer.columns().size(); index++) {
            // A copy of the loop index, because the cell factory lambda needs an effectively final
            // value.
            int at = index;
            TableColumn<Object[], String> column = new TableColumn<>(
                    answer.columns().get(index).label());
            column.setCellValueFactory(cell -> {
                Object[] row = cell.getValue();
                // A row shorter than the column list shows NULL for the missing cells, as does a
                // null value.
                Object value = at < row.length ? row[at] : null;
                return new SimpleStringProperty(value == null ? "NULL" : String.valueOf(value));
            });
            column.setPrefWidth(140);
            preview.getColumns().add(column);
        }
        preview.setItems(FXCollections.observableArrayList(answer.rows()));
        // An empty placeholder once rows exist; "No rows." when the query returned none.
        preview.setPlaceholder(new Label(answer.rows().isEmpty() ? "No rows." : ""));
    }

    /**
     * Shared two- or three-column grid of Detail rows, bound by property name through each
     * record's getters.
     */
    private TableView<Detail> table(List<Detail> details, String first, String second, String third) {
        TableView<Detail> table = new TableView<>();
        TableColumn<Detail, String> name = new TableColumn<>(first);
        name.setCellValueFactory(new PropertyValueFactory<>("name"));
        name.setPrefWidth(240);
        TableColumn<Detail, String> value = new TableColumn<>(second);
        value.setCellValueFactory(new PropertyValueFactory<>("value"));
        value.setPrefWidth(360);
        table.getColumns().add(name);
        table.getColumns().add(value);
        // A third column is added when a header is given, or under "Notes" when any row has a
        // non-blank extra; for example General gets Notes whenever a row estimate exists.
        if (!third.isEmpty() || details.stream().anyMatch(row -> !row.extra().isBlank())) {
            TableColumn<Detail, String> extra = new TableColumn<>(third.isEmpty() ? "Notes" : third);
            extra.setCellValueFactory(new PropertyValueFactory<>("extra"));
            extra.setPrefWidth(280);
            table.getColumns().add(extra);
        }
        table.setItems(FXCollections.observableArrayList(details));
        table.setPlaceholder(new Label("None."));
        return table;
    }

    private Node withCopy(CodeArea area) {
        Button copy = new Button("Copy");
        copy.setOnAction(event -> {
            // The text is read at click time, so copying Source before it loads copies the "--
            // Reading…" line.
            ClipboardSupport.copy(area.getText());
            status.showSuccess("Copied");
        });
        HBox actions = new HBox(6, copy);
        actions.setPadding(new Insets(6, 0, 0, 0));
        VirtualizedScrollPane<CodeArea> scroll = new VirtualizedScrollPane<>(area);
        VBox box = new VBox(0, scroll, actions);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        return box;
    }

    private Optional<DatabaseSession> session() {
        // Empty when the profile has no open session, which buildContent reports as "not open".
        return ui.application().require(ConnectionManager.class).session(profileId);
    }

    /// One row of a property grid. The getters are what the grid's
    /// PropertyValueFactory binds to.
    public record Detail(String name, String value, String extra) {

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getExtra() {
            return extra;
        }
    }

    /**
     * Carries the column descriptors and first-page rows from the background task to the FX-thread
     * callback.
     */
    private record Rows(List<ColumnDescriptor> columns, List<Object[]> rows) {}
}
