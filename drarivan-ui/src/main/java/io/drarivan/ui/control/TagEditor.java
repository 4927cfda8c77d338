package io.drarivan.ui.control;

import java.util.Collection;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * An editable set of free-form tags: a row of removable chips with an input box for adding a new
 * one. The suggestion list feeds the input's drop-down, so the user can pick a tag instead of
 * retyping it.
 *
 * <p>The chips are kept in sync with the {@link #tags} list, so binding code can read and write the
 * full set through one observable list.
 */
public final class TagEditor extends VBox {

    private final ObservableList<String> tags = FXCollections.observableArrayList();

    private final ObservableList<String> suggestions = FXCollections.observableArrayList();

    private final FlowPane chips = new FlowPane(6, 6);

    /**
     * The combo box shows the suggestions list itself as its items, so setSuggestions updates the
     * drop-down without copying.
     */
    private final ComboBox<String> input = new ComboBox<>(suggestions);

    public TagEditor(String promptText) {
        setSpacing(6);
        getStyleClass().add("tag-editor");

        input.setEditable(true);
        input.setPromptText(promptText);
        input.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(input, Priority.ALWAYS);

        // Add on Enter, or when a suggestion is chosen from the drop-down.
        input.getEditor().setOnAction(event -> addTyped());
        // Enter can reach more than one of these handlers. That is harmless: the first addTyped
        // clears the editor, and add ignores blank text.
        input.getEditor().setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                addTyped();
                event.consume();
            }
        });
        // setValue(null) changes the value and fires this action again; the null check stops that
        // second call from adding anything.
        input.setOnAction(event -> {
            if (input.getValue() != null) {
                add(input.getValue());
                input.getEditor().clear();
                input.setValue(null);
            }
        });

        Button add = new Button("Add");
        add.setOnAction(event -> addTyped());

        HBox entry = new HBox(6, input, add);
        entry.setAlignment(Pos.CENTER_LEFT);

        chips.setPadding(new Insets(2, 0, 0, 0));

        // Every change to tags, setTags included, rebuilds all chips from scratch rather than
        // patching single chips.
        tags.addListener((ListChangeListener<String>) change -> renderChips());
        getChildren().addAll(entry, chips);
        renderChips();
    }

    /** The working set of tags. Read it to save the record, write it to load one. */
    public ObservableList<String> tags() {
        return tags;
    }

    /** Replaces the tag set; {@code null} clears it. */
    public void setTags(Collection<String> values) {
        // The values are taken as given: unlike add, setTags does not strip them or drop blanks
        // and case-insensitive duplicates.
        tags.setAll(values == null ? List.of() : values);
    }

    /** Replaces the autocompletion vocabulary; {@code null} clears it. */
    public void setSuggestions(Collection<String> values) {
        suggestions.setAll(values == null ? List.of() : values);
    }

    /** Adds the trimmed value as a tag, unless it is blank or already present (ignoring case). */
    public void add(String value) {
        if (value == null) {
            return;
        }
        String cleaned = value.strip();
        // Duplicates are matched ignoring case, and the first spelling wins: with "Rust" present,
        // adding " rust " does nothing.
        if (cleaned.isEmpty() || containsIgnoreCase(cleaned)) {
            return;
        }
        tags.add(cleaned);
    }

    private void addTyped() {
        add(input.getEditor().getText());
        input.getEditor().clear();
        input.setValue(null);
    }

    private boolean containsIgnoreCase(String value) {
        return tags.stream().anyMatch(existing -> existing.equalsIgnoreCase(value));
    }

    /** Rebuilds the chip flow from the tag list. */
    private void renderChips() {
        chips.getChildren().clear();
        for (String tag : tags) {
            chips.getChildren().add(createChip(tag));
        }
        // Also unmanaging the empty flow keeps it from reserving space and spacing in the VBox.
        chips.setVisible(!tags.isEmpty());
        chips.setManaged(!tags.isEmpty());
    }

    /** A chip carrying the tag label and a remove (x) button. */
    private HBox createChip(String tag) {
        Label label = new Label(tag);
        label.getStyleClass().add("tag-chip-label");

        Button remove = new Button("✕");
        remove.getStyleClass().add("tag-chip-remove");
        // Removes the first entry equal to this chip's text.
        remove.setOnAction(event -> tags.remove(tag));

        HBox chip = new HBox(4, label, remove);
        chip.getStyleClass().add("tag-chip");
        chip.setAlignment(Pos.CENTER_LEFT);
        return chip;
    }
}
