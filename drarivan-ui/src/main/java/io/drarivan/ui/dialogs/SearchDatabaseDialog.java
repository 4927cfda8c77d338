/*
 * Searches every table of a chosen schema for the values described by one or more term rows, and
 * lists the tables that hold matches. buildContent builds the controls, fills the schema list and
 * then restores the last saved search for this profile and catalog. start turns the controls into
 * a SearchCriteria and runs a DatabaseSearch as a background task. Progress callbacks hop onto the
 * FX thread to update the bar and add result rows, and the field running lets them ignore a search
 * that a newer one has replaced. onHidden saves the controls and the findings for the next
 * opening.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.core.config.ConfigStore;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.SchemaCandidates;
import io.drarivan.database.search.DatabaseSearch;
import io.drarivan.database.search.SearchCriteria;
import io.drarivan.database.search.SearchState;
import io.drarivan.database.search.SearchStateStore;
import io.drarivan.database.search.SearchTerm;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.ClipboardSupport;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.editor.QueryActions;
import io.drarivan.utils.HumanReadable;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * Looks for a value across every table of a schema at once. Tables without a column of the right type
 * are skipped.
 *
 * <p>The criteria are kept: [SearchStateStore] remembers what was searched for and what was found, separately
 * per profile and catalog. Reopening the dialog shows the old findings and starts no search of its own.
 */
public final class SearchDatabaseDialog extends AbstractDialog<Void> {

    /**
     * Shares OK's button data, so it is laid out as the confirming button; because it is
     * registered as non-closing, pressing it runs a search instead of closing the dialog.
     */
    private static final ButtonType SEARCH = new ButtonType("Search", ButtonType.OK.getButtonData());

    /**
     * Shares CANCEL's button data but is also registered as non-closing, so it stops the running
     * search and leaves the dialog open.
     */
    private static final ButtonType STOP = new ButtonType("Stop", ButtonType.CANCEL.getButtonData());

    private final UiContext ui;

    private final String profileId;

    private final String catalog;

    /* the query -------------------------------------------------------------------------------------------- */

    private final ComboBox<String> schemaChoice = new ComboBox<>();

    private final TextField tablesField = new TextField();

    private final CheckBox includeViews = new CheckBox("Include views");

    private final ComboBox<String> combineChoice = new ComboBox<>();

    /**
     * Ranges from 10 to 1,000,000 in steps of 100, and starts at the criteria's default cap.
     */
    private final Spinner<Integer> countUpTo = new Spinner<>(10, 1_000_000, SearchCriteria.DEFAULT_COUNT_UP_TO, 100);

    private final VBox terms = new VBox(6.0);

    /**
     * Holds the term rows in order; the terms box only displays their boxes, and layOutTerms
     * copies this list into it after every change.
     */
    private final List<TermRow> termRows = new ArrayList<>();

    /* the result ------------------------------------------------------------------------------------------- */

    private final TableView<Found> results = new TableView<>();

    /**
     * Backs the result table; the found list holds the raw results behind the same rows, because
     * only those can be saved.
     */
    private final ObservableList<Found> rows = FXCollections.observableArrayList();

    private final ProgressBar progress = new ProgressBar(0);

    private final Label progressText = new Label();

    private final MessageArea status = new MessageArea();

    /**
     * Handle of the most recently submitted search, null before the first one; every callback
     * compares it with its own handle and returns early when they differ.
     */
    private TaskHandle<DatabaseSearch.Outcome> running;

    /**
     * What the last search found, kept for {@link #onHidden()}.
     */
    private final List<DatabaseSearch.TableResult> found = new ArrayList<>();

    /**
     * Null until a search finishes or is stopped, or a saved search is restored; it is saved as
     * ISO-8601 text, or as an empty string when null.
     */
    private Instant ranAt;

    public SearchDatabaseDialog(UiContext ui, String profileId, String catalog) {
        super(ConnectionLabel.titled("Search Database", ui, profileId, catalog), Modality.NONE);
        this.ui = ui;
        this.profileId = profileId;
        // A null catalog becomes an empty string, so the saved-state key and the catalog passed to
        // the search and to openQuery are never null.
        this.catalog = catalog == null ? "" : catalog;
    }

    @Override
    protected List<ButtonType> buildButtons() {
        return List.of(SEARCH, STOP, ButtonType.CLOSE);
    }

    @Override
    protected ButtonType confirmButton() {
        return null;
    }

    @Override
    protected Void buildResult(ButtonType button) {
        return null;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(980, 720);
        setHeader("Looks for a value in every table that could hold one — text in text columns, a number in numeric ones, a date in dates and timestamps.\n"
                + "Tables with no column of the right type are never queried.");

        // Search and Stop keep the dialog open
        registerNonClosingButton(SEARCH, this::start);
        registerNonClosingButton(STOP, this::stop);
        // Stop stays disabled until start submits a search; idle disables it again.
        setButtonDisabled(STOP, true);

        tablesField.setPromptText("Tables — empty for all, or CFG_*, ORDERS, !*_HIST");
        combineChoice.getItems().setAll("Rows matching all terms", "Rows matching any term");
        combineChoice.getSelectionModel().selectFirst();
        countUpTo.setEditable(true);
        countUpTo.setPrefWidth(110);

        // Begins with one empty text term; the remove button never takes away the last row, so the
        // dialog always has at least one term.
        addTerm();
        Button addTerm = new Button("Add term");
        addTerm.setOnAction(e -> addTerm());

        FormBuilder form = new FormBuilder();
        form.row("Schema", schemaChoice);
        form.row("Tables", tablesField,
                "Names and patterns separated by commas. A name after ! is left out: *, !*_HIST searches everything but the history.");
        form.row("Match", combineChoice, "All means one row satisfying every term — the text in one column and the number in another.");
        form.row("Count up to", countUpTo, "Counting stops there and the answer reads 1,000+. An exact count has to read the whole table, "
                + "and a table with more matches than this is one to look at rather than to count.");

        buildResultsTable();

        Button openQuery = new Button("Show the rows");
        openQuery.setOnAction(e -> openSelected());
        Button copyRows = new Button("Copy rows");
        copyRows.setOnAction(e -> copyRows());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(6, copyRows, spacer, openQuery);
        actions.setPadding(new Insets(6, 0, 0, 0));

        progress.setMaxWidth(Double.MAX_VALUE);
        HBox progressLine = new HBox(8, progress, progressText);
        HBox.setHgrow(progress, Priority.ALWAYS);

        VBox top = new VBox(8, form.build(), new Label("Look for"), terms, new HBox(6, addTerm, includeViews), progressLine);
        top.setPadding(new Insets(0, 0, 8, 0));

        BorderPane content = new BorderPane();
        content.setTop(top);
        content.setCenter(results);
        content.setBottom(new VBox(6, actions, status));

        // Schemas must be loaded before restore, because restore only selects a remembered schema
        // that is among the loaded items.
        loadSchemas();
        restore();
        return content;
    }

    /* keep what was searched for and found ----------------------------------------------------------------- */

    /**
     * Last search of this catalog, if any: the criteria, and what it found.
     */
    private void restore() {
        SearchState state = states().lastFor(profileId, catalog).orElse(null);
        if (state == null) {
            return;
        }
        // A blank schema, or one that the session no longer offers, is ignored, and the first
        // candidate chosen by loadSchemas stays selected.
        if (!state.getSchema().isBlank() && schemaChoice.getItems().contains(state.getSchema())) {
            schemaChoice.getSelectionModel().select(state.getSchema());
        }
        tablesField.setText(state.getTables());
        includeViews.setSelected(state.isIncludeViews());
        combineChoice.getSelectionModel().select(state.isMatchAll() ? 0 : 1);
        // Zero or a negative cap counts as not saved, and the spinner keeps its default.
        if (state.getCountUpTo() > 0) {
            countUpTo.getValueFactory().setValue(state.getCountUpTo());
        }

        List<SearchTerm> terms = state.searchTerms();
        // When the saved state holds no terms, the single default row from buildContent is kept.
        if (!terms.isEmpty()) {
            termRows.clear();
            terms.forEach(term -> termRows.add(new TermRow(term)));
            layOutTerms();
        }

        List<DatabaseSearch.TableResult> results = state.tableResults();
        if (results.isEmpty()) {
            return;
        }
        // The table rows, the found list and ranAt are refilled here, so closing stores them again.
        found.addAll(results);
        // when returns an empty string for blank or unparseable text, so this guard keeps
        // Instant.parse from throwing on a bad saved value.
        if (!when(state.getRanAt()).isEmpty()) {
            ranAt = Instant.parse(state.getRanAt());
        }
        results.forEach(result -> rows.add(asRow(result)));
        status.showWarning("Showing what the last search found" + when(state.getRanAt()) + ". Search again to bring it up to date.");
    }

    /**
     * Turns a saved ISO-8601 instant into text that starts with a space so it can be appended to a
     * sentence. For example, 90 minutes ago gives 1 hour, so " 1 hour(s) ago", and 30 hours gives
     * " 1 day(s) ago". A time in the future has negative minutes and reads " a moment ago".
     */
    private static String when(String ranAt) {
        if (ranAt == null || ranAt.isBlank()) {
            return "";
        }
        try {
            Duration since = Duration.between(Instant.parse(ranAt), Instant.now());
            long minutes = since.toMinutes();
            if (minutes < 1) {
                return " a moment ago";
            }
            if (minutes < 60) {
                return " " + minutes + " minute(s) ago";
            }
            long hours = since.toHours();
            return hours < 24 ? " " + hours + " hour(s) ago" : " " + since.toDays() + " day(s) ago";
        } catch (DateTimeParseException e) {
            return "";
        }
    }

    @Override
    protected void onHidden() {
        // Stores whatever the controls show at closing time, together with the found list. If the
        // criteria are edited after a search, the saved criteria can differ from those that
        // produced the saved findings.
        SearchState state = new SearchState();
        state.setProfileId(profileId);
        state.setCatalog(catalog);
        state.setSchema(schemaChoice.getValue() == null ? "" : schemaChoice.getValue());
        state.setTables(tablesField.getText());
        state.setIncludeViews(includeViews.isSelected());
        state.setMatchAll(combineChoice.getSelectionModel().getSelectedIndex() == 0);
        state.setCountUpTo(countUpTo.getValue());
        state.setTerms(termRows.stream().map(row -> SearchState.Term.of(row.term())).toList());
        state.setResults(found.stream().map(SearchState.Result::of).toList());
        state.setRanAt(ranAt == null ? "" : ranAt.toString());
        states().remember(state);
    }

    /**
     * Builds a new store around the application's ConfigStore on each call; restore and onHidden
     * each get their own.
     */
    private SearchStateStore states() {
        return new SearchStateStore(ui.application().require(ConfigStore.class));
    }

    /* the terms -------------------------------------------------------------------------------------------- */

    private void addTerm() {
        termRows.add(new TermRow());
        layOutTerms();
    }

    private void layOutTerms() {
        terms.getChildren().setAll(termRows.stream().map(row -> row.box).toList());
    }

    private final class TermRow {

        private final ComboBox<SearchTerm.Kind> kind = new ComboBox<>();

        private final ComboBox<SearchTerm.Match> match = new ComboBox<>();

        private final TextField first = new TextField();

        private final TextField second = new TextField();

        private final Button remove = new Button("−");

        private final HBox box;

        /**
         * A new row starts as a text term; see the other constructor.
         */
        private TermRow() {
            this(null);
        }

        /**
         * The kind is selected before matchesForKind runs, so the match list fits that kind. A
         * remembered match is selected afterwards, and showSecond then shows or hides the second
         * field to suit it.
         */
        private TermRow(SearchTerm remembered) {
            kind.getItems().setAll(SearchTerm.Kind.values());
            kind.getSelectionModel().select(remembered == null ? SearchTerm.Kind.TEXT : remembered.kind());
            kind.setOnAction(e -> matchesForKind());
            kind.setPrefWidth(100);

            match.setPrefWidth(110);
            matchesForKind();

            first.setPromptText("value");
            second.setPromptText("and");
            HBox.setHgrow(first, Priority.ALWAYS);
            HBox.setHgrow(second, Priority.ALWAYS);

            // Removing is refused while this is the only row.
            remove.setOnAction(e -> {
                if (termRows.size() > 1) {
                    termRows.remove(this);
                    layOutTerms();
                }
            });
            box = new HBox(6, kind, match, first, second, remove);

            if (remembered != null) {
                match.getSelectionModel().select(remembered.match());
                first.setText(remembered.first());
                second.setText(remembered.second());
                showSecond();
            }
        }

        /**
         * Refills the match choices whenever the kind changes, and keeps the current match when it
         * is still allowed. Switching a TEXT term set to CONTAINS over to NUMBER drops CONTAINS
         * and selects EQUALS. The match action is set again on each call, replacing the previous
         * handler.
         */
        private void matchesForKind() {
            List<SearchTerm.Match> allowed = matchesFor(kind.getValue());
            match.getItems().setAll(allowed);
            match.getSelectionModel().select(kept(match.getValue(), allowed));
            match.setOnAction(e -> showSecond());
            showSecond();
            promptForKind();
        }

        /**
         * Managed is switched along with visible, so a hidden second field takes no room in the
         * row.
         */
        private void showSecond() {
            boolean between = match.getValue() == SearchTerm.Match.BETWEEN;
            second.setVisible(between);
            second.setManaged(between);
        }

        private void promptForKind() {
            // A switch expression over the enum with no default, so any new Kind constant needs a
            // case here before this compiles.
            first.setPromptText(switch (kind.getValue()) {
                case TEXT -> "text to find";
                case NUMBER -> "4711";
                case DATE -> "2026-08-10";
            });
        }

        /**
         * Reads the controls as they are now; start and onHidden both take their terms from here.
         */
        private SearchTerm term() {
            return new SearchTerm(kind.getValue(), match.getValue(), first.getText(), second.getText());
        }
    }

    /**
     * The matches offered for a kind of term: text is contained or equal, numbers and dates equal or between.
     */
    static List<SearchTerm.Match> matchesFor(SearchTerm.Kind kind) {
        // Every kind other than TEXT, such as NUMBER and DATE, gets EQUALS and BETWEEN, in that
        // order, so EQUALS is the fallback chosen by kept.
        return kind == SearchTerm.Kind.TEXT
                ? List.of(SearchTerm.Match.CONTAINS, SearchTerm.Match.EQUALS)
                : List.of(SearchTerm.Match.EQUALS, SearchTerm.Match.BETWEEN);
    }

    /**
     * The match selected before if it is still allowed — or else the first allowed one.
     */
    static SearchTerm.Match kept(SearchTerm.Match current, List<SearchTerm.Match> allowed) {
        // allowed must not be empty; matchesFor always returns two entries.
        return current != null && allowed.contains(current) ? current : allowed.get(0);
    }

    /* the result ------------------------------------------------------------------------------------------- */

    private void buildResultsTable() {
        TableColumn<Found, String> table = new TableColumn<>("Table");
        // PropertyValueFactory finds the value through Found's getTable method, and the other
        // columns work the same way through their getters.
        table.setCellValueFactory(new PropertyValueFactory<>("table"));
        table.setPrefWidth(180);
        TableColumn<Found, String> found = new TableColumn<>("Rows found");
        found.setCellValueFactory(new PropertyValueFactory<>("rows"));
        // Sorts by number rather than by text: "1,000+" loses its commas and plus sign and
        // compares as 1000. Long.parseLong throws if anything other than digits is left after
        // that.
        found.setComparator(Comparator.comparingLong(rows -> Long.parseLong(rows.replaceAll("[,+]", ""))));
        found.setPrefWidth(110);
        found.getStyleClass().add("numeric-column");
        TableColumn<Found, String> columns = new TableColumn<>("Searched in");
        columns.setCellValueFactory(new PropertyValueFactory<>("columns"));
        columns.setPrefWidth(520);
        results.getColumns().setAll(List.of(table, found, columns));
        results.setItems(rows);
        results.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        results.setPlaceholder(new Label("Nothing searched for yet."));
        // A double click anywhere in the table opens the selected table, just like the "Show the
        // rows" button.
        results.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                openSelected();
            }
        });
    }

    /* searching -------------------------------------------------------------------------------------------- */

    private void loadSchemas() {
        // With no open session the schema list stays empty, and start reports the same failure
        // later.
        DatabaseSession session = session().orElse(null);
        if (session == null) {
            status.showFailure("This connection is not open.");
            return;
        }
        List<String> candidates = SchemaCandidates.forSession(session, "");
        // Empty names are filtered out of the candidates, and the first remaining schema is
        // selected.
        schemaChoice.getItems().setAll(candidates.stream().filter(name -> !name.isEmpty()).toList());
        if (!schemaChoice.getItems().isEmpty()) {
            schemaChoice.getSelectionModel().selectFirst();
        }
    }

    private Optional<DatabaseSession> session() {
        return ui.application().require(ConnectionManager.class).session(profileId);
    }

    /**
     * Checks, in this order, for an open session, then a chosen schema, then the criteria's own
     * problems; the first failure is shown and nothing is submitted.
     */
    private void start() {
        DatabaseSession session = session().orElse(null);
        if (session == null) {
            status.showFailure("This connection is not open.");
            return;
        }
        String schema = schemaChoice.getValue();
        if (schema == null || schema.isBlank()) {
            status.showFailure("Choose a schema first.");
            return;
        }
        SearchCriteria criteria = criteria();
        List<String> problems = criteria.problems();
        if (!problems.isEmpty()) {
            status.showFailure(String.join("\n", problems));
            return;
        }

        // The previous findings are cleared before submitting, so the rows shown always belong to
        // the search now running. A progress value of -1 makes the bar indeterminate while the
        // tables are read.
        rows.clear();
        found.clear();
        ranAt = null;
        progress.setProgress(-1);
        progressText.setText("");
        setButtonDisabled(SEARCH, true);
        setButtonDisabled(STOP, false);
        status.showProgress("Reading the tables of " + schema + "… this is read once, then every search is quick.");

        DatabaseSearch search = new DatabaseSearch(
                ui.application().require(StatementExecutor.class),
                ui.application().require(MetadataService.class));
        // The task needs its own TaskHandle, but that handle exists only after submit returns. The
        // task therefore blocks on handle.join() until complete(running) is called below.
        // getNow(null) gives the callbacks this search's handle to compare with running.
        CompletableFuture<TaskHandle<DatabaseSearch.Outcome>> handle = new CompletableFuture<>();
        running = ui.tasks().submit("Search " + schema,
                () -> search.run(session, catalog, schema, criteria, handle.join(), new DatabaseSearch.Progress() {
                    @Override
                    public void reading(String schema) {
                        Platform.runLater(() -> {
                            if (running != handle.getNow(null)) {
                                return;
                            }
                            progress.setProgress(-1);
                            progressText.setText("Reading the tables of " + schema + "…");
                        });
                    }

                    @Override
                    public void at(int table, int of, String name, int found) {
                        Platform.runLater(() -> {
                            if (running != handle.getNow(null)) {
                                return;
                            }
                            // The guard against zero avoids a division by zero; table 3 of 12
                            // gives a progress of 0.25.
                            progress.setProgress(of == 0 ? 0 : table / (double) of);
                            progressText.setText(table + " of " + of + " — " + name + " — " + HumanReadable.count(found) + " found");
                        });
                    }

                    @Override
                    public void found(DatabaseSearch.TableResult result) {
                        // The display row is built on the worker thread; only the list changes
                        // happen on the FX thread.
                        Found row = asRow(result);
                        Platform.runLater(() -> {
                            if (running != handle.getNow(null)) {
                                return;
                            }
                            // Qualified so that it means the dialog's found list.
                            SearchDatabaseDialog.this.found.add(result);
                            rows.add(row);
                        });
                    }
                }));
        // Releases the task blocked in handle.join(); until this line the search cannot start.
        handle.complete(running);

        // Three handlers run on the FX thread: one for an outcome, one for a failure, and one that
        // reports a stop. Each of them first checks that this search is still the current one.
        FxTasks.onFx(running.future(),
                outcome -> {
                    if (running != handle.getNow(null)) {
                        return;
                    }
                    idle();
                    progress.setProgress(1);
                    // A finished or stopped search records its time, and the findings saved later
                    // are dated with it. A failed search leaves ranAt null.
                    ranAt = Instant.now();
                    summarise(outcome);
                },
                error -> {
                    if (running != handle.getNow(null)) {
                        return;
                    }
                    idle();
                    status.showFailure("The search failed: " + FxTasks.unwrap(error).getMessage());
                },
                () -> {
                    if (running != handle.getNow(null)) {
                        return;
                    }
                    idle();
                    ranAt = Instant.now();
                    status.showWarning("Stopped. What was found before the stop is shown.");
                });
    }

    /**
     * Returns the buttons to idle at once instead of waiting for the task. The stop message comes
     * later, from the third handler in start.
     */
    private void stop() {
        if (running != null) {
            running.cancel();
        }
        idle();
    }

    private void idle() {
        setButtonDisabled(SEARCH, false);
        setButtonDisabled(STOP, true);
    }

    private static Found asRow(DatabaseSearch.TableResult result) {
        // The plus sign marks a count that reached the cap and so reads as "at least", such as
        // "1,000+".
        String rows = HumanReadable.count(result.rows()) + (result.atLeast() ? "+" : "");
        return new Found(result.qualifiedTable(), rows, String.join(", ", result.columns()), result.query());
    }

    /**
     * The first match choice means all terms must match in one row; the second means any term may
     * match.
     */
    private SearchCriteria criteria() {
        return new SearchCriteria(
                termRows.stream().map(TermRow::term).toList(),
                combineChoice.getSelectionModel().getSelectedIndex() == 0,
                tablesField.getText(),
                includeViews.isSelected(),
                countUpTo.getValue());
    }

    /**
     * Builds text such as "12 rows in 3 table(s); 40 searched, 7 could not hold the value", with
     * each note on an indented line of its own. A stopped search or one with no results is shown
     * as a warning, and a search with results as a success.
     */
    private void summarise(DatabaseSearch.Outcome outcome) {
        StringBuilder summary = new StringBuilder()
                .append(HumanReadable.count(outcome.rows())).append(outcome.rows() == 1 ? " row in " : " rows in ")
                .append(HumanReadable.count(outcome.results().size())).append(" table(s); ")
                .append(HumanReadable.count(outcome.searched())).append(" searched, ")
                .append(HumanReadable.count(outcome.skipped())).append(" could not hold the value");
        for (String note : outcome.notes()) {
            summary.append("\n    ").append(note);
        }
        if (outcome.stopped()) {
            status.showWarning(summary.toString());
        } else if (outcome.results().isEmpty()) {
            status.showWarning(summary.toString());
        } else {
            status.showSuccess(summary.toString());
        }
    }

    /* actions ---------------------------------------------------------------------------------------------- */

    private void openSelected() {
        // Only the focused selected item is opened, even though the table allows multiple
        // selection.
        Found selected = results.getSelectionModel().getSelectedItem();
        if (selected == null) {
            status.showFailure("Select a table first.");
            return;
        }
        // A blank query means the result has no readable query, so there is nothing to open.
        if (selected.query().isBlank()) {
            status.showFailure("That table can no longer be read.");
            return;
        }
        // A semicolon is added to the query before it is opened. When no QueryActions is
        // registered, nothing happens and no message is shown.
        ui.application().find(QueryActions.class).ifPresent(actions -> {
            actions.openQuery(profileId, catalog, selected.query() + ";");
            status.showSuccess(selected.table() + " opened in a new query tab.");
        });
    }

    /**
     * Copies every row, not just the selected ones, as tab-separated table, count and column text;
     * the query is left out.
     */
    private void copyRows() {
        if (rows.isEmpty()) {
            status.showFailure("There is nothing to copy.");
            return;
        }
        ClipboardSupport.copy(String.join("\n",
                rows.stream().map(found -> found.table() + "\t" + found.rows() + "\t" + found.columns()).toList()));
        status.showSuccess(HumanReadable.count(rows.size()) + " row(s) copied");
    }

    /** Row of the result table. */
    public record Found(String table, String rows, String columns, String query) {
        public String getTable() {
            return table;
        }
        public String getRows() {
            return rows;
        }
        public String getColumns() {
            return columns;
        }
    }
}
