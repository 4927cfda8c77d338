package io.drarivan.ui.control;

import io.drarivan.settings.SettingsChangedEvent;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.editor.SqlHighlighter;

import org.fxmisc.richtext.CodeArea;

/**
 * Read-only, highlighted display for a SQL statement.
 *
 * <p>Sharing {@link SqlHighlighter} with the real editor means there is one keyword list to
 * maintain rather than two.
 */
public final class SqlView
{

    /**
     * Only static factory methods are used.
     */
    private SqlView()
    {
    }

    /**
     * @param sql The statement to show. {@code null} renders as empty, not as an error.
     */
    public static CodeArea of(UiContext ui, String sql)
    {
        var view = new CodeArea();
        view.getStyleClass().add("sql-editor");
        // Display-only.
        view.setEditable(false);
        view.setWrapText(false);
        show(view, sql);
        // The font is applied once now, because the subscription only reacts to later settings
        // changes.
        apply(ui, view);

        // Follow the editor font, and release the subscription again when the view leaves the scene so
        // transient dialogs do not accumulate as listeners.
        var subscription = FxTasks.subscribeOnFx(ui.events(), SettingsChangedEvent.class, event -> apply(ui, view));
        view.sceneProperty().addListener((observable, previous, current) -> {
            // The subscription is closed on the first detach and is not renewed, so a view placed
            // back into a scene no longer follows font settings.
            if (current == null && subscription != null)
            {
                subscription.close();
            }
        });
        FontZoom.installFor(view, ui.settingsService());
        return view;
    }

    /** Replaces the displayed statement, resetting the caret and the scroll to the start. */
    public static void show(CodeArea view, String sql)
    {
        var text = sql == null ? "" : sql;
        view.replaceText(text);
        // The spans are computed from the same text that was just set, so they cover the whole
        // document.
        view.setStyleSpans(0, SqlHighlighter.highlight(text));
        view.moveTo(0);
        view.requestFollowCaret();
    }

    private static void apply(UiContext ui, CodeArea view)
    {
        var editorSettings = ui.settings().getEditor();
        var family = editorSettings.getFontFamily() == null || editorSettings.getFontFamily().isBlank()
                ? "monospace" : editorSettings.getFontFamily();
        // With a blank family and a size of 0, the style becomes -fx-font-family: "monospace";
        // -fx-font-size: 13px;
        var size = editorSettings.getFontSize() > 0 ? editorSettings.getFontSize() : 13;
        view.setStyle("-fx-font-family: \"" + family + "\"; -fx-font-size: " + size + "px;");
    }
}
