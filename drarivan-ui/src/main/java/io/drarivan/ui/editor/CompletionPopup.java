package io.drarivan.ui.editor;

import io.drarivan.query.completion.CompletionItem;
import io.drarivan.ui.theme.ThemeManager;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Popup;

import org.fxmisc.richtext.CodeArea;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pop-up list of completion candidates anchored under the caret. Pure JavaFX;
 * it knows nothing of databases.
 */
final class CompletionPopup
{
    private static final Logger LOG = LoggerFactory.getLogger(CompletionPopup.class);

    private static final int VISIBLE_ROWS = 10;
    private static final double WIDTH = 420;

    private final CodeArea editor;
    private final ThemeManager themes;
    private final Popup popup = new Popup();
    private final ListView<CompletionItem> list = new ListView<>();
    private final Label hint = new Label();
    private final Consumer<CompletionItem> onAccept;

    CompletionPopup(CodeArea editor, ThemeManager themes, Consumer<CompletionItem> onAccept)
    {
        this.editor = editor;
        this.themes = themes;
        this.onAccept = onAccept;

        list.setCellFactory(view -> new ItemCell());
        list.setPrefWidth(WIDTH);
        list.setFixedCellSize(22);
        // Ten fixed 22-pixel rows plus 2 gives 222. The 22 must match the fixed cell size on the
        // line above.
        list.setPrefHeight(VISIBLE_ROWS * 22 + 2);
        list.getStyleClass().add("completion-list");
        list.setOnMouseClicked(event ->
        {
            if (event.getClickCount() == 2 || event.getClickCount() == 1)
            {
                accept();
            }
        });

        hint.getStyleClass().add("completion-hint");

        BorderPane content = new BorderPane(list);
        content.setBottom(hint);
        content.getStyleClass().add("completion-popup");
        popup.getContent().add(content);
        // Keys land on the popup while it has focus rather than on the editor beneath,
        // so the list's keys are matched here too.
        content.addEventFilter(KeyEvent.KEY_PRESSED, event ->
        {
            if (handleKey(event))
            {
                event.consume();
            }
        });

        // The theme is registered only when a scene exists, and dispose unregisters under the same
        // check.
        if (popup.getScene() != null)
        {
            themes.register(popup.getScene());
        }
        // Auto-hide closes the list on a click elsewhere; auto-fix keeps it on screen.
        popup.setAutoHide(true);
        popup.setAutoFix(true);
    }

    boolean isShowing()
    {
        return popup.isShowing();
    }

    /**
     * Shows {@code items} anchored at the caret, or hides the list when there are none and no
     * subtitle to show. A non-empty {@code subtitle} is shown as a line under the list, so a list
     * asked for while metadata loads is open to be filled when it arrives.
     */
    void show(List<CompletionItem> items, String subtitle)
    {
        // The old items stay in the list while it is hidden, until the next show.
        if (items.isEmpty() && subtitle.isEmpty())
        {
            hide();
            return;
        }

        list.getItems().setAll(items);
        // Every show resets the selection to the first row, so a refresh while typing drops the
        // row picked before.
        list.getSelectionModel().selectFirst();
        list.scrollTo(0);
        hint.setText(subtitle);
        hint.setVisible(!subtitle.isEmpty());
        hint.setManaged(!subtitle.isEmpty());

        // A null anchor returns after the items are set. An open list then keeps its old position
        // with the new items.
        Bounds anchor = anchorBounds();
        if (anchor == null)
        {
            return;
        }
        // An open list is only moved, not shown again.
        if (popup.isShowing())
        {
            popup.setX(anchor.getMinX());
            popup.setY(anchor.getMaxY() + 2);
        }
        else
        {
            // The list opens 2 pixels below the caret's bottom edge.
            popup.show(editor, anchor.getMinX(), anchor.getMaxY() + 2);
        }
    }

    private Bounds anchorBounds()
    {
        return editor.getCaretBounds()
                .orElseGet(() -> editor.localToScreen(editor.getBoundsInLocal()));
    }

    void hide()
    {
        popup.hide();
    }

    void dispose()
    {
        popup.hide();
        if (popup.getScene() != null)
        {
            themes.unregister(popup.getScene());
        }
    }

    /**
     * Lets the open list react to a key the editor would otherwise eat: arrows move the
     * selection, page keys scroll, Enter/Tab accept, Escape closes. Typing falls through so
     * the editor keeps receiving it. Returns true when the key was taken.
     */
    boolean handleKey(KeyEvent event)
    {
        // While hidden, every key is left to the editor.
        if (!popup.isShowing())
        {
            return false;
        }
        KeyCode code = event.getCode();
        LOG.debug("Completion list saw {} (selected: {})", code, list.getSelectionModel().getSelectedItem());
        switch (code)
        {
            case UP -> move(-1);
            case DOWN -> move(1);
            case PAGE_UP -> move(-VISIBLE_ROWS);
            case PAGE_DOWN -> move(VISIBLE_ROWS);
            // Tab is taken for accepting, so no tab character is typed while the list is open.
            case ENTER, TAB -> accept();
            case ESCAPE -> hide();
            default ->
            {
                return false;
            }
        }
        return true;
    }

    private void move(int delta)
    {
        int size = list.getItems().size();
        if (size == 0)
        {
            return;
        }
        // floorMod wraps both ways. With 5 items, UP from index 0 gives 4. With 12 items,
        // PAGE_DOWN from 7 gives 17 mod 12 = 5. With no selection the index is -1, so DOWN gives
        // 0.
        int next = Math.floorMod(list.getSelectionModel().getSelectedIndex() + delta, size);
        list.getSelectionModel().select(next);
        list.scrollTo(next);
    }

    private void accept()
    {
        CompletionItem selected = list.getSelectionModel().getSelectedItem();
        LOG.debug("Completion accepting {}", selected);
        // The list is closed before the callback, so it is already hidden when the text is
        // replaced.
        hide();
        if (selected != null)
        {
            onAccept.accept(selected);
        }
    }

    /**
     * Two columns: the name (styled by kind) and the right-aligned detail.
     */
    private static final class ItemCell extends ListCell<CompletionItem>
    {
        private final Label name = new Label();
        private final Label detail = new Label();
        private final HBox row = new HBox(8);

        ItemCell()
        {
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            detail.getStyleClass().add("completion-detail");
            row.getChildren().addAll(name, spacer, detail);
            row.setAlignment(Pos.CENTER_LEFT);
        }

        @Override
        protected void updateItem(CompletionItem item, boolean empty)
        {
            // Cells are reused, so an empty cell must drop its graphic or it keeps showing the
            // last item.
            super.updateItem(item, empty);
            if (empty || item == null)
            {
                setGraphic(null);
                return;
            }
            name.setText(item.label());
            // setAll replaces the previous item's kind class instead of adding another.
            // Locale.ROOT keeps the class name the same under every default locale.
            name.getStyleClass().setAll("completion-name",
                    "completion-" + item.kind().name().toLowerCase(Locale.ROOT));
            detail.setText(item.detail());
            setGraphic(row);
        }
    }
}
