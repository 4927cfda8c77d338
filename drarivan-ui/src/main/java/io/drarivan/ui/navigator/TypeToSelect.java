package io.drarivan.ui.navigator;

import java.util.Locale;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Type-to-select for the navigator tree.
 *
 * <p>Typing letters builds a buffer; the first row whose text starts with the buffer is selected
 * and scrolled into view. Repeating one letter cycles the rows starting with it. The buffer resets
 * after 900 ms of silence, so a pause starts a fresh word. Backspace narrows it again and Escape
 * clears it.
 *
 * <p>Only the rows currently expanded in the tree are searched.
 */
public final class TypeToSelect {

    /** Letters typed within this window extend one search word; a pause starts the next. */
    private static final long RESET_AFTER_MILLIS = 900L;

    private final TreeView<NavigatorNode> tree;
    private final StringBuilder typed = new StringBuilder();
    /**
     * Starts at zero, so the first key always falls outside the reset window and starts a fresh
     * word.
     */
    private long lastKeyAt;

    private TypeToSelect(final TreeView<NavigatorNode> tree) {
        this.tree = tree;
    }

    /** Wires {@code tree} for type-to-select. Call once. */
    public static void install(final TreeView<NavigatorNode> tree) {
        final TypeToSelect select = new TypeToSelect(tree);
        // Filters run before the tree's own key handlers, so consuming an event here keeps the
        // tree from also acting on that key.
        tree.addEventFilter(KeyEvent.KEY_PRESSED, select::onKeyPressed);
        tree.addEventFilter(KeyEvent.KEY_TYPED, select::onKeyTyped);
    }

    // KEY_PRESSED carries the navigation keys, KEY_TYPED the printable ones; both are consumed
    // only when they actually act on the buffer.
    private void onKeyPressed(final KeyEvent event) {
        // With an empty buffer Escape is left unconsumed and reaches other handlers.
        if (event.getCode() == KeyCode.ESCAPE && typed.length() > 0) {
            typed.setLength(0);
            event.consume();
            return;
        }
        if (event.getCode() == KeyCode.BACK_SPACE && typed.length() > 0) {
            // Narrowed to one letter, the search steps past the current row like a repeated key.
            typed.setLength(typed.length() - 1);
            select();
            event.consume();
        }
    }

    private void onKeyTyped(final KeyEvent event) {
        final String character = event.getCharacter();
        // Modifier chords belong to shortcuts and never enter the buffer.
        if (character == null || character.isEmpty() || event.isControlDown() || event.isMetaDown()
                || event.isAltDown()) {
            return;
        }
        final char typedCharacter = character.charAt(0);
        // Backspace, Enter and Escape also arrive here as control characters; they are handled on
        // key press or not at all.
        if (Character.isISOControl(typedCharacter)) {
            return;
        }
        final long now = System.currentTimeMillis();
        if (now - lastKeyAt > RESET_AFTER_MILLIS) {
            typed.setLength(0);
        }
        lastKeyAt = now;
        // Repeating the single buffered letter keeps the buffer at one letter, so it cycles.
        if (typed.length() != 1
                || Character.toLowerCase(typed.charAt(0)) != Character.toLowerCase(typedCharacter)) {
            typed.append(typedCharacter);
        }
        event.consume();
        select();
    }

    private void select() {
        if (typed.isEmpty()) {
            return;
        }
        final String needle = typed.toString().toLowerCase(Locale.ROOT);
        final int rows = tree.getExpandedItemCount();
        if (rows == 0) {
            return;
        }
        // No selection reads as -1 and is clamped to the top row.
        final int current = Math.max(0, tree.getSelectionModel().getSelectedIndex());
        // A single key resumes after the current row so that repeating it walks the matching
        // rows instead of sticking on the first; a longer word keeps starting here.
        final int from = typed.length() == 1 ? current + 1 : current;
        for (int offset = 0; offset < rows; offset++) {
            // floorMod wraps past the last row, visiting each row once; with 5 rows and from = 5,
            // rows 0 through 4 are checked.
            final int row = Math.floorMod(from + offset, rows);
            final TreeItem<NavigatorNode> item = tree.getTreeItem(row);
            if (item != null && startsWith(item, needle)) {
                tree.getSelectionModel().clearAndSelect(row);
                // Scrolling to three rows above the match keeps some context above it, clamped at
                // the first row.
                tree.scrollTo(Math.max(0, row - 3));
                return;
            }
        }
    }

    private static boolean startsWith(final TreeItem<NavigatorNode> item, final String needle) {
        final NavigatorNode node = item.getValue();
        return node != null
                && node.displayName() != null
                && node.displayName().toLowerCase(Locale.ROOT).startsWith(needle);
    }
}
