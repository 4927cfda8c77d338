package io.drarivan.ui.control;

import io.drarivan.query.search.TextSearch;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The find and replace bar.
 *
 * <p>
 * A thin strip, hidden until shown, below a searchable surface. It offers case-sensitive and
 * whole-word matching, reports how many matches exist, and steps through them forwards and
 * backwards.
 * </p>
 *
 * <p>
 * The bar only differs between surfaces in whether a replace row is present and in what
 * {@link Target} receives the queries.
 * </p>
 */
public final class FindBar extends VBox {

    /** What the bar searches and, optionally, edits. */
    public interface Target {

        /**
         * Finds the query and moves to the next match in the given direction.
         *
         * @param query     the text to find
         * @param options   case and whole-word matching
         * @param forwards  the direction
         * @return the number of matches, {@code 0} when there are none
         */
        int find(String query, TextSearch.Options options, boolean forwards);

        /**
         * Replaces the current match.
         *
         * @param query       the text to find
         * @param replacement the text to put in its place
         * @param options     case and whole-word matching
         * @return the number of matches replaced
         */
        default int replaceCurrent(String query, String replacement, TextSearch.Options options) {
            // Read-only targets keep this default, so Replace reports "Nothing found".
            return 0;
        }

        /**
         * Replaces every match.
         *
         * @param query       the text to find
         * @param replacement the text to put in its place
         * @param options     case and whole-word matching
         * @return the number of matches replaced
         */
        default int replaceAll(String query, String replacement, TextSearch.Options options) {
            return 0;
        }

        /** The bar has gone away and the target may drop any marking of its matches. */
        default void searchEnded() {
        }
    }

    private final TextField findField = new TextField();
    private final TextField replaceField = new TextField();
    private final CheckBox matchCase = new CheckBox("Match case");
    private final CheckBox wholeWord = new CheckBox("Whole word");
    private final Label count = new Label();
    private final Target target;

    /**
     * Builds the bar.
     *
     * @param target  the surface it searches
     * @param replace whether the replace row is offered
     */
    public FindBar(Target target, boolean replace) {
        this.target = target;
        getStyleClass().add("find-bar");
        setPadding(new Insets(4, 8, 4, 8));
        setSpacing(4);
        // Hidden and unmanaged together, so the closed bar takes no layout space. Show and hide
        // always switch both.
        setVisible(false);
        setManaged(false);

        findField.setPromptText("Find \u2014 \\n, \\t and \\uXXXX are understood");
        HBox.setHgrow(findField, Priority.ALWAYS);
        count.getStyleClass().add("status-detail");

        var next = new Button("\u25bc");
        next.setTooltip(new Tooltip("Next match  (Enter)"));
        next.setOnAction(event -> step(true));
        var previous = new Button("\u25b2");
        previous.setTooltip(new Tooltip("Previous match  (Shift+Enter)"));
        previous.setOnAction(event -> step(false));
        var close = new Button("\u2715");
        close.setTooltip(new Tooltip("Close  (Esc)"));
        close.setOnAction(event -> hide());

        var findRow = new HBox(6, new Label("Find"), findField, previous, next,
                matchCase, wholeWord, count, close);
        findRow.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(findRow);

        if (replace) {
            replaceField.setPromptText("Replace with \u2014 escapes understood here too");
            HBox.setHgrow(replaceField, Priority.ALWAYS);
            var one = new Button("Replace");
            one.setOnAction(event -> replaceOne());
            var all = new Button("Replace all");
            all.setOnAction(event -> replaceEverything());
            var replaceRow = new HBox(6, new Label("With"), replaceField, one, all);
            replaceRow.setAlignment(Pos.CENTER_LEFT);
            getChildren().add(replaceRow);
        }

        // Typing or changing an option searches immediately.
        findField.textProperty().addListener((observable, was, now) -> step(true));
        matchCase.selectedProperty().addListener((observable, was, now) -> step(true));
        wholeWord.selectedProperty().addListener((observable, was, now) -> step(true));

        // Esc and Enter are handled by the bar and consumed before they reach anything else.
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // A filter runs before the focused child sees the key, so Enter and Esc never reach
            // the text fields or a focused button.
            if (event.getCode() == KeyCode.ESCAPE) {
                hide();
                event.consume();
            } else if (event.getCode() == KeyCode.ENTER) {
                // Shift+Enter steps backwards.
                step(!event.isShiftDown());
                event.consume();
            }
        });
    }

    /**
     * Shows the bar with the find field focused, primed with a selection when there was one.
     *
     * @param initial the current selection to search for; ignored when blank or multi-line
     */
    public void show(String initial) {
        // A null or blank selection, or one containing a line feed, leaves the previous query in
        // place.
        String query = findField.getText();
        if (initial != null && !initial.isBlank() && !initial.contains("\n")) {
            // A changed text fires the field's listener, which already searches once.
            findField.setText(initial);
        }
        setVisible(true);
        setManaged(true);
        findField.requestFocus();
        // Selected, so typing replaces the old query.
        findField.selectAll();
        // Searches only when the text is unchanged, since setText with the same text fires no
        // listener.
        if (findField.getText().equals(query)) {
            step(true);
        }
    }

    /** Shows the bar and moves to the replacement field when there is one. */
    public void showForReplace(String initial) {
        show(initial);
        // There is more than one child only when the replace row was built.
        if (getChildren().size() > 1) {
            replaceField.requestFocus();
        }
    }

    /** Hides the bar and tells the target that the search has ended. */
    public void hide() {
        setVisible(false);
        setManaged(false);
        count.setText("");
        target.searchEnded();
    }

    /** Whether the bar is showing. */
    public boolean isOpen() {
        // Visibility doubles as the open flag, as show and hide set it together with managed.
        return isVisible();
    }

    private TextSearch.Options options() {
        return new TextSearch.Options(matchCase.isSelected(), wholeWord.isSelected());
    }

    private void step(boolean forwards) {
        // An empty query asks the target nothing, and the count and the no-match style are
        // cleared.
        if (findField.getText().isEmpty()) {
            count.setText("");
            findField.getStyleClass().remove("no-match");
            return;
        }
        var found = target.find(findField.getText(), options(), forwards);
        report(found, "match", "matches");
    }

    private void replaceOne() {
        var found = target.replaceCurrent(findField.getText(), replaceField.getText(), options());
        report(found, "replaced", "replaced");
    }

    private void replaceEverything() {
        var replaced = target.replaceAll(findField.getText(), replaceField.getText(), options());
        report(replaced, "replaced", "replaced");
    }

    private void report(int found, String singular, String plural) {
        // For example 0 gives "Nothing found", 1 gives "1 match" and 3 gives "3 matches".
        // Replacing two shows "2 replaced".
        count.setText(found == 0 ? "Nothing found" : found + " " + (found == 1 ? singular : plural));
        // Removed first, so the class is present at most once after repeated misses.
        findField.getStyleClass().remove("no-match");
        if (found == 0) {
            findField.getStyleClass().add("no-match");
        }
    }
}
