package io.drarivan.ui.control;

import io.drarivan.utils.FileManagerLauncher;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.skin.TextAreaSkin;

/**
 * A read-only message panel: a multi-line area that sizes itself to its content and flags whether
 * the last operation succeeded or failed through a style class.
 *
 * <p>
 * It starts as a single line and grows with the message, up to a cap, and it wraps instead of
 * scrolling sideways. Its context menu copies or clears the message, and offers actions on a path
 * under the pointer when that path exists.
 * </p>
 */
public final class MessageArea extends TextArea {

    private static final int MINIMUM_ROWS = 1;
    private static final int MAXIMUM_ROWS = 6;

    /**
     * Every state change removes all three first, so at most one is ever present.
     */
    private static final String[] STATES = {"status-success", "status-failure", "status-warning"};

    /** Creates an empty message area. */
    public MessageArea() {
        setEditable(false);
        setWrapText(true);
        setPrefRowCount(MINIMUM_ROWS);
        // Tab skips the area.
        setFocusTraversable(false);
        getStyleClass().add("message-area");
        setOnContextMenuRequested(event -> {
            // Built anew on each request, so the path lookup and the disabled items reflect the
            // current text and pointer.
            menuAt(event.getScreenX(), event.getScreenY()).show(this, event.getScreenX(), event.getScreenY());
            event.consume();
        });
        textProperty().addListener((observable, previous, current) -> resizeToContent(current));
        // The listener fires only on a change, so the initial row count is set here.
        resizeToContent("");
    }

    private ContextMenu menuAt(double screenX, double screenY) {
        var menu = new ContextMenu();
        // Path actions, when a path is under the pointer, lead the menu.
        pointedAt(screenX, screenY).ifPresent(file -> {
            var copyPath = new MenuItem("Copy Path");
            copyPath.setOnAction(event -> ClipboardSupport.copy(file.toString()));
            var reveal = new MenuItem("Reveal Location");
            reveal.setOnAction(event -> reveal(file));
            menu.getItems().addAll(copyPath, reveal, new SeparatorMenuItem());
        });
        var copy = new MenuItem("Copy message");
        copy.setOnAction(event -> ClipboardSupport.copy(getText()));
        copy.setDisable(getText().isEmpty());
        var clear = new MenuItem("Clear");
        clear.setOnAction(event -> clearMessage());
        clear.setDisable(getText().isEmpty());
        menu.getItems().addAll(copy, clear);
        return menu;
    }

    private Optional<Path> pointedAt(double screenX, double screenY) {
        // The character index comes from the skin. Until a TextAreaSkin is installed, no path is
        // offered.
        if (getSkin() instanceof TextAreaSkin skin) {
            var local = screenToLocal(screenX, screenY);
            // screenToLocal can yield null, for example when the area is not in a window.
            if (local == null) {
                return Optional.empty();
            }
            return PathInText.at(getText(), skin.getIndex(local.getX(), local.getY()).getInsertionIndex());
        }
        return Optional.empty();
    }

    private void reveal(Path file) {
        try {
            FileManagerLauncher.openFile(file);
        } catch (IOException | RuntimeException e) {
            // A failure to reveal replaces the current message.
            showFailure("Cannot open " + file + ": " + e.getMessage());
        }
    }

    /** Shows a success message; a null message shows empty text. */
    public void showSuccess(String message) {
        show(message, true);
    }

    /** Shows a failure message; a null message shows empty text. */
    public void showFailure(String message) {
        show(message, false);
    }

    /** Shows a warning: not a failure, but something the user should notice. */
    public void showWarning(String message) {
        setText(message == null ? "" : message);
        getStyleClass().removeAll(STATES);
        getStyleClass().add("status-warning");
    }

    /** Shows in-progress text with no state style applied. */
    public void showProgress(String message) {
        setText(message == null ? "" : message);
        getStyleClass().removeAll(STATES);
    }

    /** Clears the message and removes any state style. */
    public void clearMessage() {
        setText("");
        getStyleClass().removeAll(STATES);
    }

    private void show(String message, boolean success) {
        setText(message == null ? "" : message);
        getStyleClass().removeAll(STATES);
        getStyleClass().add(success ? "status-success" : "status-failure");
    }

    private void resizeToContent(String text) {
        // Lines are counted as line feeds plus one.
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        // Long single lines wrap, so roughly one row per 90 characters is asked for as well.
        lines = Math.max(lines, text.length() / 90 + 1);
        // "" gives 1 row, and two short lines give 2. A 200-character line gives 200/90+1 = 3. A
        // 1000-character line gives 12, clamped to 6.
        setPrefRowCount(Math.clamp(lines, MINIMUM_ROWS, MAXIMUM_ROWS));
    }
}
