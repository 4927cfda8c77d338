/*
 * Lets the user pick a schema of one connection profile, reads that schema's contents once on a
 * background task, and then filters and orders the loaded tables locally whenever a field changes.
 * Building the content fills the schema list and starts a read. The read stores its result in
 * loaded and calls search, which rebuilds the observable rows shown in the table and reports
 * counts or foreign key cycles in the status area. Each read replaces current, and only the read
 * still held there may apply its result or its error. Rows can be copied as qualified names, or
 * opened as a SELECT query, which closes the dialog.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.SchemaCandidates;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.TableFilter;
import io.drarivan.database.metadata.TableInfo;
import io.drarivan.database.metadata.TableOrder;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.ClipboardSupport;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.editor.QueryActions;
import io.drarivan.utils.HumanReadable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Searches one schema's tables by name and by the columns they contain, and
 * shows the matches in the chosen {@link TableOrder}, read from the loaded
 * {@link SchemaContents}.
 */
public final class FindTablesDialog extends AbstractDialog<Void> {

  private final UiContext ui;
  private final String profileId;
  private final String catalog;

  private final ComboBox<String> schemaChoice = new ComboBox<>();
  private final TextField nameField = new TextField();
  private final TextField columnsField = new TextField();
  private final CheckBox includeViews = new CheckBox("Include views");
  private final ComboBox<TableOrder.Order> orderChoice = new ComboBox<>();
  private final TableView<Found> results = new TableView<>();
  private final ObservableList<Found> rows = FXCollections.observableArrayList();
  private final MessageArea status = new MessageArea();

  /** The schema currently loaded, so filtering need not refetch it. */
  private SchemaContents loaded;

  /** The most recent schema read; results of any earlier read are ignored. */
  private TaskHandle<SchemaContents> current;

  public FindTablesDialog(
      UiContext ui, String profileId, String catalog) {
    super("Find Tables");
    this.ui = ui;
    this.profileId = profileId;
    // A null catalog becomes empty so that buildContent can call isEmpty on it and the read and
    // the opened query always receive a non-null catalog.
    this.catalog = catalog == null ? "" : catalog;
  }

  @Override
  protected List<ButtonType> buildButtons() {
    return List.of(ButtonType.CLOSE);
  }

  @Override
  protected ButtonType confirmButton() {
    // No button is marked as confirming, since Close is the only button and the dialog yields no
    // result.
    return null;
  }

  @Override
  protected Node buildContent() {
    setPreferredSize(880, 620);
    setHeader(
        "Search the tables of "
            + (catalog.isEmpty() ? "this connection" : catalog)
            + " by name, by the columns they contain, or both.\n"
            + "Several columns are required together: a table must have all of them.");

    nameField.setPromptText("Name contains…");
    columnsField.setPromptText("Has columns — customer_id, created_at");
    HBox.setHgrow(nameField, Priority.ALWAYS);
    HBox.setHgrow(columnsField, Priority.ALWAYS);
    // Each keystroke refilters only what is already in loaded; none of these listeners refetch.
    nameField.textProperty().addListener((o, was, now) -> search());
    columnsField.textProperty().addListener((o, was, now) -> search());
    includeViews.selectedProperty().addListener((o, was, now) -> search());
    // Changing the schema is the one control that starts a new read rather than a refilter.
    schemaChoice.setOnAction(e -> load());
    orderChoice.getItems().setAll(TableOrder.Order.values());
    // A default order must be selected because search passes orderChoice.getValue() straight to
    // TableOrder.
    orderChoice.getSelectionModel().select(TableOrder.Order.ALPHABETICAL);
    orderChoice.setOnAction(e -> search());
    buildResultsTable();

    Button openQuery = new Button("New query on this table");
    openQuery.setOnAction(e -> openSelected());
    Button copyNames = new Button("Copy names");
    copyNames.setOnAction(e -> copyNames());
    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    HBox actions = new HBox(6, copyNames, spacer, openQuery);
    actions.setPadding(new Insets(6, 0, 0, 0));

    FormBuilder form = new FormBuilder();
    form.row("Schema", schemaChoice);
    form.row("Name", nameField);
    form.row(
        "Columns",
        columnsField,
        "Separate several with commas; a table must have all of them. "
            + "Part of a name is enough.");
    form.row(
        "Order",
        orderChoice,
        "Independent first is the order to create and to insert; dependent first "
            + "is the order to delete and to drop. Copy names keeps whichever "
            + "order is on screen.");
    form.wide(includeViews);

    BorderPane content = new BorderPane(results);
    content.setTop(form.build());
    BorderPane.setMargin(results, new Insets(10, 0, 0, 0));
    BorderPane bottom = new BorderPane(status);
    bottom.setTop(actions);
    content.setBottom(bottom);

    // Runs after every control and listener is set up, because it can start a read at once.
    loadSchemaChoices();
    return content;
  }

  @Override
  protected Void buildResult(ButtonType button) {
    return null;
  }

  private void buildResultsTable() {
    TableColumn<Found, String> schema = new TableColumn<>("Schema");
    schema.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().schema()));
    schema.setPrefWidth(90);

    TableColumn<Found, String> table = new TableColumn<>("Table");
    table.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().table()));
    table.setPrefWidth(220);

    TableColumn<Found, String> type = new TableColumn<>("Type");
    type.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().type()));
    type.setPrefWidth(70);

    TableColumn<Found, String> columns = new TableColumn<>("Matching columns");
    columns.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().columns()));
    columns.setPrefWidth(320);

    TableColumn<Found, String> rowCount = new TableColumn<>("Rows");
    rowCount.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().rowCount()));
    // The comparator removes commas before parsing, so "1,204" compares as 1204, and an empty
    // cell, a table with no estimate, compares as -1 and sorts before any count.
    rowCount.setComparator(Comparator.comparingLong(rows -> rows.isEmpty() ? -1 : Long.parseLong(rows.replace(",", ""))));
    rowCount.setPrefWidth(90);
    rowCount.getStyleClass().add("numeric-column");

    results.getColumns().setAll(List.of(schema, table, type, columns, rowCount));
    results.setItems(rows);
    results.setPlaceholder(new Label("No tables match."));
    // A double click does the same as the query button, including its failure message when nothing
    // is selected.
    results.setOnMouseClicked(
        e -> {
          if (e.getClickCount() == 2) {
            openSelected();
          }
        });
  }

  private void loadSchemaChoices() {
    session()
        .ifPresentOrElse(
            session -> {
              List<String> candidates = new ArrayList<>(SchemaCandidates.forSession(session, ""));
              // Empty names are removed so the choice never offers a blank schema.
              candidates.removeIf(String::isEmpty);
              schemaChoice.getItems().setAll(candidates);
              // With no candidates nothing is selected, the value stays null, and load returns
              // without reading.
              schemaChoice.getSelectionModel().selectFirst();
              load();
            },
            () -> status.showFailure("The connection is closed. Reconnect and try again."));
  }

  /** Reads the chosen schema; the filtering afterwards never refetches. */
  private void load() {
    String schema = schemaChoice.getValue();
    DatabaseSession session = session().orElse(null);
    // When there is no session or no schema, the previous results and loaded stay as they were.
    if (session == null || schema == null) {
      return;
    }
    // Clearing loaded first makes search ignore field changes until the new contents arrive,
    // instead of refiltering the previous schema.
    loaded = null;
    rows.clear();
    status.showProgress("Reading " + schema + "…");
    MetadataService metadata = ui.application().require(MetadataService.class);
    TaskHandle<SchemaContents> handle =
        ui.tasks()
            .submit(
                "Read " + schema,
                () -> metadata.schema(session, catalog, schema));
    // Recorded before the callbacks are registered, so each callback can compare itself against
    // the latest read.
    current = handle;
    FxTasks.onFx(
        handle.future(),
        contents -> {
          // A slower earlier read, for example of a schema chosen before the current one, is
          // dropped here and cannot overwrite newer results.
          if (current != handle) {
            return;
          }
          loaded = contents;
          search();
        },
        error -> {
          if (current != handle) {
            return;
          }
          // The error is unwrapped so the message shown is the underlying cause's.
          status.showFailure(
              "Cannot read " + schema + ": "
                  + FxTasks.unwrap(error).getMessage());
        });
  }

  /** Filters and orders what has been loaded, as often as the fields change. */
  private void search() {
    if (loaded == null) {
      return;
    }
    var criteria =
        new TableFilter.Criteria(
            nameField.getText(),
            List.of(columnsField.getText().split(",")),
            includeViews.isSelected());
    List<TableFilter.Match> matches = TableFilter.apply(loaded, criteria);

    // The matched tables are ordered, then the matches are lined up with that order.
    TableOrder.Ordered ordered =
        TableOrder.apply(
            loaded,
            matches.stream().map(TableFilter.Match::table).toList(),
            orderChoice.getValue());
    // TableOrder returns tables, not matches, so inOrder lines up each match's matched columns
    // with the ordered tables.
    List<TableFilter.Match> arranged = inOrder(matches, ordered.tables());

    rows.setAll(arranged.stream().map(FindTablesDialog::toRow).toList());

    // The message gives the number of matches and the number of tables in the schema, and adds
    // "match" only when some criterion is set.
    String found =
        HumanReadable.count(matches.size())
            + (matches.size() == 1 ? " table" : " tables")
            + " of "
            + HumanReadable.count(loaded.tables().size())
            + (criteria.isEmpty() ? "" : " match");
    // The names in broken are those TableOrder reports as being in a foreign key cycle; any such
    // name turns the message into a warning.
    if (ordered.broken().isEmpty()) {
      status.showSuccess(found);
    } else {
      status.showWarning(
          found
              + " — "
              + String.join(", ", ordered.broken())
              + (ordered.broken().size() == 1 ? " is" : " are")
              + " in a foreign key cycle, so the order around "
              + (ordered.broken().size() == 1 ? "it" : "them")
              + " is arbitrary");
    }
  }

  /**
   * Sorts the matches into the order of the given tables; matches whose table
   * is not among them go last.
   */
  private static List<TableFilter.Match> inOrder(
      List<TableFilter.Match> matches, List<TableInfo> ordered) {
    // Keyed by identity, so a match is placed only when TableOrder returned the very TableInfo
    // instance held in that match; an equal but distinct instance falls back to the end.
    IdentityHashMap<TableInfo, Integer> position =
        new IdentityHashMap<>();
    for (int i = 0; i < ordered.size(); i++) {
      position.put(ordered.get(i), i);
    }
    List<TableFilter.Match> sorted = new ArrayList<>(matches);
    // List.sort is stable, so matches missing from the order keep their relative order after all
    // placed ones.
    sorted.sort(
        Comparator.comparingInt(
            m -> position.getOrDefault(m.table(), Integer.MAX_VALUE)));
    return sorted;
  }

  private static Found toRow(TableFilter.Match match) {
    TableInfo table = match.table();
    return new Found(
        table.name().schema(),
        table.name().name(),
        table.isView() ? "view" : "table",
        String.join(", ", match.matched()),
        table.rowEstimate() == null ? "" : HumanReadable.count(table.rowEstimate()));
  }

  private Optional<DatabaseSession> session() {
    // The session is looked up on each call, so a connection closed while the dialog is open shows
    // up as an empty result.
    return ui.application()
        .require(ConnectionManager.class)
        .session(profileId);
  }

  private void openSelected() {
    Found selected = results.getSelectionModel().getSelectedItem();
    if (selected == null) {
      status.showFailure("Select a table first.");
      return;
    }
    // If no QueryActions is available, nothing happens and the dialog stays open.
    ui.application()
        .find(QueryActions.class)
        .ifPresent(
            actions -> {
              actions.openQuery(
                  profileId, catalog, "SELECT * FROM " + qualified(selected) + ";");
              // The dialog closes only after the query has been handed over.
              close(null);
            });
  }

  private void copyNames() {
    if (rows.isEmpty()) {
      status.showFailure("There is nothing to copy.");
      return;
    }
    ClipboardSupport.copy(
        String.join("\n", rows.stream().map(FindTablesDialog::qualified).toList()));
    status.showSuccess(HumanReadable.count(rows.size()) + " name(s) copied");
  }

  /** The table name, prefixed with its schema when it has one. */
  private static String qualified(Found found) {
    // An empty schema gives the bare table name, so the copied text and the query never start with
    // a dot.
    return found.schema().isEmpty() ? found.table() : found.schema() + "." + found.table();
  }

  /** One result row, kept as the strings shown in the table. */
  public record Found(
      String schema, String table, String type, String columns, String rowCount) {}
}
