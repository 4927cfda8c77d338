/*
 * Shows a server's property sections as tabs, reading them through the task service so the dialog
 * opens before the data arrives. buildContent looks up the open session for the profile and
 * submits ServerInfo.read. The callbacks passed to FxTasks.onFx then hand the sections to show,
 * which builds one tab per section. paneFor chooses a note, a property/value table or a full grid
 * for each section, and grid columns sort through compare. When no session is open, only the
 * failure message is shown and nothing is submitted.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.metadata.ServerInfo;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.MessageArea;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

/**
 * The server's own properties, read through {@link ServerInfo} in the background.
 * Each section becomes a tab, and a section that came back empty shows its note
 * instead of a bare grid.
 */
public final class ServerPropertiesDialog extends AbstractDialog<Void> {

    private final UiContext ui;
    private final String profileId;
    private final String catalog;
    private final String connectionName;

    private final MessageArea status = new MessageArea();
    private final TabPane tabs = new TabPane();

    public ServerPropertiesDialog(UiContext ui, String profileId, String connectionName, String catalog) {
        super("Server Properties — " + connectionName);
        this.ui = ui;
        this.profileId = profileId;
        this.connectionName = connectionName;
        // A null catalog becomes an empty string, so ServerInfo.read never receives null from this
        // dialog.
        this.catalog = catalog == null ? "" : catalog;
    }

    /**
     * Close is the only button and confirmButton is null, so there is no confirm step and the
     * result is always null.
     */
    @Override protected List<ButtonType> buildButtons() { return List.of(ButtonType.CLOSE); }
    @Override protected ButtonType confirmButton() { return null; }
    @Override protected Void buildResult(ButtonType pressed) { return null; }

    @Override
    protected Node buildContent() {
        setPreferredSize(980, 640);

        // Tabs cannot be closed by the user; show rebuilds the whole set instead.
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // An empty Optional means the profile has no open session; the dialog then returns the
        // status area alone, without tabs or a background read.
        Optional<DatabaseSession> connection = ui.application().require(ConnectionManager.class).session(profileId);
        if (connection.isEmpty()) {
            status.showFailure("This connection is not open.");
            return status;
        }
        DatabaseSession session = connection.get();

        // Status sits under the tabs so progress and failure messages stay visible while tabs are
        // added.
        BorderPane content = new BorderPane(tabs);
        content.setBottom(status);

        status.showProgress("Asking " + connectionName + "…");
        // The lambda captures the session and the normalised catalog; the read runs as a named
        // task rather than inline.
        TaskHandle<List<ServerInfo.Section>> task = ui.tasks()
            .submit("Server properties of " + connectionName, () -> ServerInfo.read(session, catalog));

        // On success the sections are shown and the progress text cleared; on error the unwrapped
        // cause's message is shown; the third callback only clears the status.
        FxTasks.onFx(task.future(),
            sections -> {
                show(sections);
                status.clearMessage();
            },
            error -> status.showFailure(
                "Cannot read the server's properties: " + FxTasks.unwrap(error).getMessage()),
            () -> status.clearMessage());

        return content;
    }

    private void show(List<ServerInfo.Section> sections) {
        // Clearing first means a repeated call replaces the tabs instead of appending duplicates.
        tabs.getTabs().clear();
        for (ServerInfo.Section section : sections) {
            tabs.getTabs().add(new Tab(section.title(), paneFor(section)));
        }
        // An empty section list still yields one explanatory tab, so the pane is never blank.
        if (tabs.getTabs().isEmpty()) {
            tabs.getTabs().add(new Tab("Server Info", new Label("Nothing was returned.")));
        }
    }

    /** Empty sections show their note; single-subject sections read as name/value; the rest are a grid. */
    private Node paneFor(ServerInfo.Section section) {
        if (section.isEmpty()) {
            // A blank note falls back to generic text, so the label is never empty.
            Label why = new Label(section.note().isBlank() ? "The server returned nothing for this." : section.note());
            why.setWrapText(true);
            why.getStyleClass().add("form-hint");
            why.setPadding(new Insets(12));
            return why;
        }
        // Sections that are not empty become a name/value list when isSingleSubject is true, and a
        // full grid otherwise.
        return section.isSingleSubject() ? asProperties(section) : asGrid(section);
    }

    /** Shows the first row as property/value pairs, one per column. */
    private Node asProperties(ServerInfo.Section section) {
        List<String[]> pairs = new ArrayList<>();
        // Only row 0 is read; any further rows of a single-subject section are not shown.
        List<Object> row = section.rows().get(0);
        for (int index = 0; index < section.columns().size(); index++) {
            // A row shorter than the column list gives null for the missing cells, shown as blank:
            // 3 columns with a 2-value row show an empty third value.
            Object value = index < row.size() ? row.get(index) : null;
            pairs.add(new String[]{section.columns().get(index), text(value)});
        }
        TableView<String[]> properties = new TableView<>();
        properties.getColumns().add(column("Property", 260, pair -> pair[0]));
        properties.getColumns().add(column("Value", 640, pair -> pair[1]));
        properties.setItems(FXCollections.observableArrayList(pairs));
        return properties;
    }

    private static TableColumn<String[], String> column(String title, int width,
                                                        Function<String[], String> value) {
        TableColumn<String[], String> column = new TableColumn<>(title);
        // The extractor's string is wrapped in a new property per cell, taking column 0 or 1 of
        // the pair array.
        column.setCellValueFactory(cell -> new SimpleStringProperty(value.apply(cell.getValue())));
        column.setPrefWidth(width);
        return column;
    }

    private Node asGrid(ServerInfo.Section section) {
        TableView<List<Object>> grid = new TableView<>();
        for (int index = 0; index < section.columns().size(); index++) {
            // A copy of the loop index is needed because the lambda can only capture an
            // effectively final variable.
            int at = index;
            TableColumn<List<Object>, Object> column = new TableColumn<>(section.columns().get(index));
            column.setCellValueFactory(cell -> {
                List<Object> row = cell.getValue();
                // Short rows give null for trailing columns instead of throwing, and compare sorts
                // those nulls first.
                return new SimpleObjectProperty<>(at < row.size() ? row.get(at) : null);
            });
            // Sort numerically where we can; sizes sorted as text put "100" before "20".
            column.setComparator(ServerPropertiesDialog::compare);
            column.setPrefWidth(160);
            grid.getColumns().add(column);
        }
        grid.setItems(FXCollections.observableArrayList(section.rows()));
        grid.setPlaceholder(new Label("No rows."));
        return grid;
    }

    /** Nulls first, numbers by value, same-class comparables naturally, anything else as text ignoring case. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object left, Object right) {
        if (left == null || right == null) {
            // Null sorts before anything: (null, 5) gives -1, (5, null) gives 1, (null, null)
            // gives 0.
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Number first && right instanceof Number second) {
            // Mixed numeric types compare by value, exactly where both are finite. For example,
            // Integer 100 against Long 20 gives 100 > 20, where text order would put "100" first.
            BigDecimal a = exact(first);
            BigDecimal b = exact(second);
            // If either side is NaN or infinite, exact returns null and Double.compare decides,
            // which places NaN above positive infinity.
            return a != null && b != null ? a.compareTo(b)
                : Double.compare(first.doubleValue(), second.doubleValue());
        }
        // Natural order applies only to the exact same class, so two Strings compare
        // case-sensitively here, while a Date against a String falls through to text.
        if (left instanceof Comparable && left.getClass() == right.getClass()) {
            return ((Comparable<Object>) left).compareTo(right);
        }
        // Text fallback ignores case: "apple" sorts before "Banana".
        return String.valueOf(left).compareToIgnoreCase(String.valueOf(right));
    }

    /** The value as a decimal, or null when it is NaN or infinite. */
    private static BigDecimal exact(Number number) {
        // Arbitrary-precision values are used as they are, so large BigIntegers and BigDecimals
        // compare without rounding.
        if (number instanceof BigDecimal decimal) return decimal;
        if (number instanceof BigInteger integer) return new BigDecimal(integer);
        if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
            // Integral boxed types go through long, so they convert without loss.
            return BigDecimal.valueOf(number.longValue());
        }
        // Other Number types go through double; BigDecimal.valueOf uses the double's shortest
        // decimal form, so Float 0.1f becomes 0.10000000149011612.
        double value = number.doubleValue();
        return Double.isFinite(value) ? BigDecimal.valueOf(value) : null;
    }

    private static String text(Object value) {
        // Null becomes empty text so missing values show as blank cells, not "null".
        return value == null ? "" : String.valueOf(value);
    }
}
