package io.drarivan.ui.dialogs;

import io.drarivan.ui.control.ClipboardSupport;
import io.drarivan.utils.HumanReadable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

/**
 * "Value counts": a tally of the distinct values in one result column.
 *
 * <p>It works from the grid's currently loaded rows, and says so. The partial
 * case (more rows on the server) is stated in the header too, because a count
 * over the fetched rows and a count over all rows are different numbers.
 *
 * <p>When a {@code GROUP BY} query is supplied, it can be copied to run the
 * same count over all rows.
 */
public final class ValueCountsDialog extends AbstractDialog<Void> {

    private static final ButtonType COPY = new ButtonType("Copy", ButtonBar.ButtonData.LEFT);

    private static final ButtonType COPY_SQL = new ButtonType("Copy GROUP BY", ButtonBar.ButtonData.LEFT);

    private final String columnLabel;

    /** The column's values as the grid rendered them, in row order. */
    private final List<String> values;

    /** Whether more rows exist on the server than are loaded here. */
    private final boolean partial;

    /** The {@code GROUP BY} query, or empty when none was supplied. */
    private final String groupBySql;

    private List<ValueCount> counts;

    /**
     * @param columnLabel the column header, as shown in the heading
     * @param values      the column's loaded values, row order
     * @param partial     whether more rows exist on the server than are loaded
     * @param groupBySql  the {@code GROUP BY} query for the result, or null/empty
     *                    when there is none (no button is offered then)
     */
    public ValueCountsDialog(String columnLabel, List<String> values, boolean partial, String groupBySql) {
        super("Value counts: " + columnLabel);
        this.columnLabel = columnLabel;
        // This copy fixes the tally against later changes to the caller's list. List.copyOf
        // rejects null elements, so values must contain none.
        this.values = List.copyOf(values);
        this.partial = partial;
        // Null is normalised to empty, so a single isEmpty() check decides whether the SQL button
        // exists.
        this.groupBySql = groupBySql == null ? "" : groupBySql;
    }

    @Override
    protected List<ButtonType> buildButtons() {
        return groupBySql.isEmpty()
                ? List.of(COPY, ButtonType.CLOSE)
                : List.of(COPY, COPY_SQL, ButtonType.CLOSE);
    }

    @Override
    protected ButtonType confirmButton() {
        // There is no confirming action: the table is the result.
        return null;
    }

    @Override
    protected Void buildResult(ButtonType button) {
        return null;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(520, 520);

        // The tally is computed once. The table and the Copy text both read this same list.
        counts = tally(values);

        // Copy leaves the dialog open, since copying is not a closing action here.
        registerNonClosingButton(COPY, () -> ClipboardSupport.copy(asText()));
        if (!groupBySql.isEmpty()) {
            registerNonClosingButton(COPY_SQL, () -> ClipboardSupport.copy(groupBySql));
        }

        TableView<ValueCount> table = new TableView<>(FXCollections.observableArrayList(counts));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        TableColumn<ValueCount, String> valueColumn = new TableColumn<>(columnLabel);
        valueColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().value()));
        valueColumn.setPrefWidth(280);

        TableColumn<ValueCount, String> countColumn = new TableColumn<>("Count");
        countColumn.setCellValueFactory(cell -> new SimpleStringProperty(HumanReadable.count(cell.getValue().count())));
        countColumn.setComparator(Comparator.comparingLong(count -> Long.parseLong(count.replace(",", ""))));
        countColumn.setPrefWidth(90);
        countColumn.getStyleClass().add("numeric-column");

        TableColumn<ValueCount, String> shareColumn = new TableColumn<>("Share");
        shareColumn.setCellValueFactory(cell ->
                new SimpleStringProperty(String.format(Locale.ROOT, "%.1f%%", cell.getValue().percentage())));
        shareColumn.setComparator(Comparator.comparingDouble(share -> Double.parseDouble(share.replace("%", ""))));
        shareColumn.setPrefWidth(80);
        shareColumn.getStyleClass().add("numeric-column");

        table.getColumns().add(valueColumn);
        table.getColumns().add(countColumn);
        table.getColumns().add(shareColumn);

        Label header = new Label(HumanReadable.count(counts.size()) + " distinct values in "
                + HumanReadable.count(values.size()) + " loaded rows"
                + (partial ? " — more rows exist on the server, so this is a sample" : ""));
        // A partial count is styled as a hint, which sets it apart from the complete-count
        // heading.
        header.getStyleClass().add(partial ? "form-hint" : "form-section");
        header.setWrapText(true);

        BorderPane content = new BorderPane(table);
        content.setTop(header);
        BorderPane.setMargin(header, new Insets(0, 0, 6, 0));
        return content;
    }

    /**
     * Tallies identical values, by equality on the rendered string.
     *
     * <p>Percentages are over the values counted. Sorted by count descending,
     * then value, so ties read deterministically.
     */
    static List<ValueCount> tally(List<String> values) {
        Map<String, Long> occurrences = new LinkedHashMap<>();
        for (String value : values) {
            // Starts each distinct value at 1 and adds 1 for every repeat. Equality is on the
            // exact rendered string.
            occurrences.merge(value, 1L, Long::sum);
        }
        // With no values the map is empty, so no row is built. The zero guard only keeps the
        // division well-defined.
        int total = values.size();
        List<ValueCount> counts = new ArrayList<>(occurrences.size());
        occurrences.forEach((value, count) -> counts.add(
                new ValueCount(value, count, total == 0 ? 0.0 : count * 100.0 / total)));
        // Ties on count fall back to natural String order, which is case-sensitive, so the
        // ordering is stable across runs.
        counts.sort(Comparator.comparingLong(ValueCount::count).reversed()
                .thenComparing(ValueCount::value));
        return List.copyOf(counts);
    }

    private String asText() {
        // Tab-separated with a header line. Counts are raw numbers here, unlike the formatted ones
        // in the table.
        StringBuilder text = new StringBuilder(columnLabel).append("\tcount\tshare\n");
        for (ValueCount count : counts) {
            text.append(count.value()).append('\t').append(count.count())
                    .append('\t').append(String.format(Locale.ROOT, "%.1f%%", count.percentage())).append('\n');
        }
        return text.toString();
    }

    /**
     * One distinct value and how often it occurred.
     *
     * @param value      the rendered value
     * @param count      how many loaded rows carried it
     * @param percentage its share of the loaded rows, 0 to 100
     */
    public record ValueCount(String value, long count, double percentage) {}
}
