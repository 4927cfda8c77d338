/*
 * Edits a working copy of the registry's environments in a list beside a form, and writes that
 * copy to the registry only when the confirm button closes the dialog. The form shows one record
 * at a time, tracked in editing. On each selection change, writeBack copies the form onto the
 * record being left and show loads the new one. No Environment is changed in place: every edit
 * puts a new record at the same index, and name typing does so on each keystroke so the row
 * follows. Add, delete and reset change only the list until buildResult saves it.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.database.connection.Environment;
import io.drarivan.database.connection.EnvironmentRegistry;
import io.drarivan.ui.UiContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Management of {@link Environment} records: colours, order, and the defaults a
 * connection inherits.
 *
 * <p>The list keeps every environment, selected or not; the change is written
 * to the registry on OK, so Cancel really discards.
 */
public final class EnvironmentsDialog extends AbstractDialog<Void> {

    private final UiContext ui;
    private final EnvironmentRegistry registry;

    /**
     * The list is the working copy: buildResult saves its contents and deletes from the registry
     * any id it no longer holds.
     */
    private final ListView<Environment> list = new ListView<>();
    private final TextField name = new TextField();
    private final ColorPicker colour = new ColorPicker(Color.web("#8a8f98"));
    /**
     * Range 0 to 999, starting at 10 and stepping by 10, which matches the gaps nextOrder leaves
     * between records.
     */
    private final Spinner<Integer> order = new Spinner<>(0, 999, 10, 10);
    private final CheckBox autoCommit = new CheckBox("Auto-commit by default");
    private final CheckBox confirm = new CheckBox("Confirm before any change");
    private final CheckBox readOnly = new CheckBox("Open connections read-only");
    /**
     * Visible only while auto-commit is unticked; describeAutoCommit switches it.
     */
    private final Label autoCommitWarning = new Label();

    /** The environment currently shown in the form, if any. */
    private Environment editing;

    public EnvironmentsDialog(UiContext ui) {
        super("Environments");
        this.ui = ui;
        this.registry = ui.application().require(EnvironmentRegistry.class);
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(720, 480);
        setHeader("An environment carries a colour and the defaults a connection inherits.\n"
                + "Connections point at one; changing it here changes every connection that inherits from it.");

        list.getItems().setAll(registry.all());
        // Cells are reused as the list scrolls, so an empty or null item must clear both the text
        // and the swatch, or a stale row would show through.
        list.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(Environment item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.name());
                setGraphic(empty || item == null ? null : swatch(item.color()));
            }
        });
        // Order matters here: writeBack has to run while editing still points at the record being
        // left, before show replaces editing with the new one.
        list.getSelectionModel().selectedItemProperty().addListener((obs, was, now) -> {
            // A rename replaces the selected record with a copy of itself: the form already holds
            // its values, and reloading it would drop the edits not yet written back.
            if (was != null && now != null && was.id().equals(now.id())) {
                return;
            }
            writeBack(was);
            show(now);
        });
        list.setPrefWidth(200);

        // Editing happens in the form; the row shows it as soon as it lands.
        name.textProperty().addListener((obs, was, now) -> {
            // The row follows each keystroke, even a blank one; the stored name is settled later
            // by writeBack, which falls back to the old name when the field is blank.
            Environment current = list.getSelectionModel().getSelectedItem();
            if (current != null) {
                list.getItems().set(list.getItems().indexOf(current), withName(current, now));
            }
        });
        autoCommit.selectedProperty().addListener((obs, was, now) -> describeAutoCommit());
        autoCommitWarning.getStyleClass().add("form-hint");
        autoCommitWarning.setWrapText(true);

        FormBuilder form = new FormBuilder();
        form.row("Name", name);
        form.row("Colour", colour, "Shown behind every connection of this environment, so production is recognisable before it is clicked.");
        form.row("Order", order, "Where it appears in this list.");
        form.section("Defaults for its connections");
        form.wide(autoCommit);
        form.wide(autoCommitWarning);
        form.wide(confirm);
        form.wide(readOnly);
        form.row("", new Label("A connection can override any of these; \"inherit\" in its dialog means the value here."));

        Button add = new Button("Add");
        add.setOnAction(e -> addEnvironment());
        Button delete = new Button("Delete");
        delete.setOnAction(e -> deleteSelected());
        // Delete is enabled only while something is selected, although deleteSelected still checks
        // for null.
        delete.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        Button reset = new Button("Reset to defaults");
        reset.setOnAction(e -> resetAll());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(6, add, delete, spacer, reset);
        actions.setPadding(new Insets(8, 0, 0, 0));

        BorderPane right = new BorderPane(form.build());
        BorderPane content = new BorderPane(right);
        content.setLeft(list);
        content.setBottom(actions);
        BorderPane.setMargin(right, new Insets(0, 0, 0, 12));
        // Selecting the first row runs the listener, which calls show and fills the form; with an
        // empty registry show is never reached and editing stays null, so writeBack ignores the
        // form.
        list.getSelectionModel().selectFirst();
        return content;
    }

    @Override
    protected Void buildResult(ButtonType button) {
        // Any button but confirm returns without touching the registry, which is how Cancel
        // discards every change made in the list.
        if (button != confirmButton()) {
            return null;
        }
        // The selected record may hold form edits not yet copied, since writeBack otherwise runs
        // only on a selection change.
        writeBack(list.getSelectionModel().getSelectedItem());
        List<Environment> saved = new ArrayList<>(list.getItems());
        // Anything removed from the list is removed from the registry.
        registry.all().stream()
                .filter(existing -> saved.stream().noneMatch(kept -> kept.id().equals(existing.id())))
                .forEach(removed -> registry.remove(removed.id()));
        // Removal by id comes first; then every kept record is saved, including those whose values
        // did not change.
        saved.forEach(registry::save);
        return null;
    }

    /** Copies the form over the environment it belongs to, if it still exists. */
    private void writeBack(Environment environment) {
        // Writes only when the form still belongs to this record: editing is null after delete or
        // reset, and the ids must match so one record's form never lands on another.
        if (environment == null || editing == null || !editing.id().equals(environment.id())) {
            return;
        }
        int index = list.getItems().indexOf(environment);
        // The record is no longer in the list, so there is nothing to update.
        if (index < 0) {
            return;
        }
        // A blank name keeps the name the record had when show loaded it, so clearing the field
        // and pressing OK leaves the old name in place.
        list.getItems().set(index, new Environment(
                environment.id(), text(name, editing.name()), hex(colour.getValue()), order.getValue(),
                autoCommit.isSelected(), confirm.isSelected(), readOnly.isSelected()));
    }

    /**
     * show(null) disables each form control and leaves its value as it was; any other record fills
     * each control and refreshes the auto-commit warning.
     */
    private void show(Environment environment) {
        editing = environment;
        boolean none = environment == null;
        for (Node node : List.of(name, colour, order, autoCommit, confirm, readOnly)) {
            node.setDisable(none);
        }
        if (none) {
            return;
        }
        name.setText(environment.name());
        // Color.web parses the stored string, which hex writes as #rrggbb.
        colour.setValue(Color.web(environment.color()));
        order.getValueFactory().setValue(environment.order());
        autoCommit.setSelected(environment.defaultAutoCommit());
        confirm.setSelected(environment.confirmModifications());
        readOnly.setSelected(environment.readOnlyByDefault());
        describeAutoCommit();
    }

    private void describeAutoCommit() {
        // setManaged(false) also takes the label out of layout, so the form closes up instead of
        // leaving a blank gap.
        autoCommitWarning.setVisible(!autoCommit.isSelected());
        autoCommitWarning.setManaged(!autoCommit.isSelected());
        autoCommitWarning.setText("With this off there is no way to commit: this application has no Commit command yet, "
                + "and a change run on such a connection is rolled back rather than written. Leave it on until it has one.");
    }

    private void addEnvironment() {
        // The id comes from the clock in milliseconds; the record exists only in the list until
        // the dialog is confirmed.
        String id = "env-" + System.currentTimeMillis();
        Environment created = new Environment(id, "New environment", "#8a8f98", nextOrder(), true, false, false);
        list.getItems().add(created);
        // Selecting it runs the listener, which copies the form onto the previous record and loads
        // this one.
        list.getSelectionModel().select(created);
        name.requestFocus();
        // With all its text selected, the first keystroke replaces the placeholder name.
        name.selectAll();
    }

    private void deleteSelected() {
        Environment chosen = list.getSelectionModel().getSelectedItem();
        if (chosen == null) {
            return;
        }
        if (!Dialogs.confirm(pane().getScene().getWindow(), ui.themes(), "Delete environment",
                "Delete '" + chosen.name() + "'?\n\nConnections that point at it fall back to a neutral "
                        + "environment; none of them stops working.")) {
            return;
        }
        // Cleared first so the selection change from remove and selectFirst does not copy this
        // form onto anything. The selection is cleared before the remove, so it does not move
        // inside the list's change event, where show() would set the name and so the list item.
        editing = null;
        // Clearing the selection runs show(null), which disables the form until selectFirst picks
        // a record; if the list is now empty, it stays disabled.
        list.getSelectionModel().clearSelection();
        list.getItems().remove(chosen);
        list.getSelectionModel().selectFirst();
    }

    private void resetAll() {
        if (!Dialogs.confirm(pane().getScene().getWindow(), ui.themes(), "Reset environments",
                "Put back the five that come with the application?\n\n"
                        + "Anything you added or changed here is lost.")) {
            return;
        }
        // With editing null, the selection change from setAll cannot write the form's values onto
        // the freshly loaded defaults.
        editing = null;
        list.getItems().setAll(Environment.defaults());
        list.getSelectionModel().selectFirst();
    }

    private int nextOrder() {
        // Places the new record after the last: for orders 10, 20 and 50 it returns 60, and on an
        // empty list it returns 10.
        return list.getItems().stream().mapToInt(Environment::order).max().orElse(0) + 10;
    }

    /** The environment with a different name, keeping everything else. */
    private static Environment withName(Environment environment, String newName) {
        // Runs on every keystroke in the name field; every other field is copied unchanged.
        return new Environment(environment.id(), newName, environment.color(), environment.order(),
                environment.defaultAutoCommit(), environment.confirmModifications(), environment.readOnlyByDefault());
    }

    private static Node swatch(String color) {
        Rectangle chip = new Rectangle(10, 10);
        chip.setArcWidth(3);
        chip.setArcHeight(3);
        // Color.web throws on a string it cannot parse, so an unreadable stored colour shows as a
        // grey chip instead of breaking the cell.
        try {
            chip.setFill(Color.web(color));
        } catch (RuntimeException invalid) {
            chip.setFill(Color.GRAY);
        }
        return chip;
    }

    private static String text(TextField field, String fallback) {
        String value = field.getText();
        // Surrounding spaces are stripped, so "  Dev  " becomes "Dev"; null or blank input yields
        // the fallback.
        return value == null || value.isBlank() ? fallback : value.strip();
    }

    private static String hex(Color colour) {
        // Each channel runs from 0.0 to 1.0 and is scaled to 0–255 and rounded, so 0.5 gives 128,
        // written as "80"; alpha is dropped, and Locale.ROOT keeps the digits ASCII.
        return String.format(Locale.ROOT, "#%02x%02x%02x",
                Math.round(colour.getRed() * 255), Math.round(colour.getGreen() * 255),
                Math.round(colour.getBlue() * 255));
    }
}
