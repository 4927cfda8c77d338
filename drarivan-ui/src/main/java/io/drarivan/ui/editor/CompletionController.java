package io.drarivan.ui.editor;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.metadata.ColumnInfo;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.SchemaCandidates;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.query.completion.CompletionContext;
import io.drarivan.query.completion.CompletionEngine;
import io.drarivan.query.completion.CompletionItem;
import io.drarivan.query.completion.CompletionModel;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.FxTasks;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import org.fxmisc.richtext.CodeArea;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives autocomplete for one editor tab: it keeps metadata to suggest against, watches the
 * keyboard, and turns what is typed into an offered list and an inserted name. It reads the
 * schemas for suggestion off the interface thread.
 */
final class CompletionController
{
    private static final Logger LOG = LoggerFactory.getLogger(CompletionController.class);

    /**
     * Fewest characters that must be typed before suggestions open while typing.
     */
    private static final int MIN_TYPED = 2;

    /**
     * The ways to invoke completion by hand.
     */
    private static final List<KeyCombination> TRIGGERS = List.of(
            new KeyCodeCombination(KeyCode.SPACE, KeyCombination.CONTROL_DOWN),
            new KeyCodeCombination(KeyCode.SPACE, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN),
            new KeyCodeCombination(KeyCode.SPACE, KeyCombination.ALT_DOWN));

    private final UiContext ui;
    private final CodeArea editor;
    private final String profileId;
    private final String catalog;
    private final CompletionPopup popup;

    /**
     * The metadata to suggest against: empty until the first read returns.
     */
    private volatile CompletionModel model = CompletionModel.empty();

    /**
     * Whether a metadata read is in flight, so one is never started while another is running.
     */
    private boolean loading;

    /**
     * Whether a metadata read has finished.
     */
    private boolean loaded;

    /**
     * Whether loaded was set because there was no session, so a later request reads again.
     */
    private boolean offline;

    /**
     * The popup hands an accepted item back to insert. The filters are added here, so every
     * controller built on the same editor adds another set of listeners to it.
     */
    CompletionController(UiContext ui, CodeArea editor, String profileId, String catalog)
    {
        this.ui = ui;
        this.editor = editor;
        this.profileId = profileId;
        this.catalog = catalog;
        this.popup = new CompletionPopup(editor, ui.themes(), this::insert);
        install();
    }

    /**
     * Listens to the keyboard: the manual triggers summon the list, typing a dot summons it, typing
     * letters filters it, and while it's showing the keys that move through it are taken over.
     */
    private void install()
    {
        // A filter runs before the editor's own handlers, so consuming here keeps the arrows from
        // moving the caret and Enter from breaking the line. Triggers are matched first, so
        // Ctrl+Space refreshes an open list instead of reaching the popup's keys.
        editor.addEventFilter(KeyEvent.KEY_PRESSED, event ->
        {
            if (TRIGGERS.stream().anyMatch(trigger -> trigger.match(event)))
            {
                event.consume();
                trigger();
                return;
            }

            if (popup.handleKey(event))
            {
                event.consume();
            }
        });

        // The typed character is not yet in the text when this filter runs, which is why every
        // follow-up is deferred with runLater.
        editor.addEventFilter(KeyEvent.KEY_TYPED, event ->
        {
            String typed = event.getCharacter();
            if (".".equals(typed) && isEnabled())
            {
                // Wait a tick: the dot has to be in the text before completion can ask for it.
                Platform.runLater(this::trigger);
            }
            else if (popup.isShowing())
            {
                // Letters, digits and underscore count: typing a space or comma while the list is
                // open closes it. A digit only keeps an open list; it never opens one.
                if (isIdentifierPart(typed) || typed.matches("[0-9]"))
                {
                    Platform.runLater(this::refresh);
                }
                else
                {
                    popup.hide();
                }
            }
            else if (isIdentifierPart(typed))
            {
                Platform.runLater(this::suggestWhileTyping);
            }
        });

        // An arrow key or a click carries the caret elsewhere; the list no longer fits what is under
        // it.
        editor.caretPositionProperty().addListener((observable, previous, current) ->
        {
            // Typing or deleting one character moves the caret by 1 and keeps the list. A jump
            // from offset 10 to 0 moves it by 10 and closes the list.
            if (popup.isShowing() && Math.abs(current.intValue() - previous.intValue()) > 1)
            {
                popup.hide();
            }
        });

        editor.focusedProperty().addListener((observable, was, focused) ->
        {
            if (!focused)
            {
                popup.hide();
            }
        });
    }

    /**
     * Opens the list once enough of a name has been typed, and leaves it be otherwise.
     */
    private void suggestWhileTyping()
    {
        if (!isEnabled())
        {
            return;
        }

        // A suppressed context never opens the list, however long the prefix is.
        CompletionContext context = CompletionContext.at(editor.getText(), editor.getCaretPosition());
        if (!context.suppressed() && context.prefix().length() >= charactersBeforeSuggesting())
        {
            trigger();
        }
    }

    private boolean isEnabled()
    {
        return ui.settings().getEditor().isAutoCompleteEnabled();
    }

    /**
     * Characters to type before suggestions open: the preference, never below
     * {@link #MIN_TYPED}.
     */
    private int charactersBeforeSuggesting()
    {
        // A preference of 0 or 1 gives 2; a preference of 4 gives 4.
        return Math.max(MIN_TYPED, ui.settings().getEditor().getAutoCompleteMinimumChars());
    }

    /**
     * Whether {@code typed} can take part in a name, and so should update an open list.
     */
    private static boolean isIdentifierPart(String typed)
    {
        if (typed == null || typed.length() != 1)
        {
            return false;
        }
        char character = typed.charAt(0);
        return Character.isLetter(character) || character == '_';
    }

    /**
     * The column names for a table as loaded from metadata, empty for anything unknown.
     */
    List<String> columnsOf(String table)
    {
        // "sales.orders" gives schema "sales" and name "orders", and "db.sales.orders" gives
        // schema "db.sales". A bare "orders" has no dot, so lastIndexOf gives -1 and the whole
        // string becomes the name, with schema "". A null table throws.
        String name = table.substring(table.lastIndexOf('.') + 1);
        String schema = table.contains(".") ? table.substring(0, table.lastIndexOf('.')) : "";
        // Until the first read returns, the model is empty and this yields an empty list.
        return model.table(schema, name)
                .map(found -> found.columns().stream().map(ColumnInfo::name).toList())
                .orElse(List.of());
    }

    /**
     * The column names for a table, reading the database's objects first while the model is still
     * empty, so a caller need not wait for completion to have been asked for. It blocks, so it is
     * called off the interface thread.
     */
    List<String> columnsOf(DatabaseSession session, String table)
    {
        loadIfEmpty(session);
        return columnsOf(table);
    }

    /**
     * The primary-key columns for a table, reading the objects first while the model is still
     * empty, as {@link #columnsOf(DatabaseSession, String)} does.
     */
    List<String> keyOf(DatabaseSession session, String table)
    {
        loadIfEmpty(session);
        return keyOf(table);
    }

    private void loadIfEmpty(DatabaseSession session)
    {
        if (model.isEmpty())
        {
            model = CompletionModel.of(read(ui.application().require(MetadataService.class), session,
                    SchemaCandidates.forSession(session, "")));
        }
    }

    /**
     * The primary-key columns for a table as loaded from metadata, resolved the same way as
     * {@link #columnsOf}.
     */
    List<String> keyOf(String table)
    {
        String name = table.substring(table.lastIndexOf('.') + 1);
        String schema = table.contains(".") ? table.substring(0, table.lastIndexOf('.')) : "";
        return model.primaryKeyOf(schema, name);
    }

    /**
     * Opens the list at the caret, loading metadata the first time it is asked for. A tab whose
     * preference is off never reaches the model, so completion stays inert.
     */
    void trigger()
    {
        if (!isEnabled())
        {
            LOG.debug("Completion is switched off in preferences");
            return;
        }

        LOG.debug("Completion requested at offset {}", editor.getCaretPosition());
        // Starting the read before refresh lets the first list show at once, built from whatever
        // model is already held.
        loadOnce();
        refresh();
    }

    private void refresh()
    {
        CompletionContext context = CompletionContext.at(editor.getText(), editor.getCaretPosition());
        List<CompletionItem> items = CompletionEngine.complete(model, context);
        if (items.isEmpty() && loaded)
        {
            popup.hide();
            return;
        }
        LOG.debug("Completion offering {} item(s), metadata {}", items.size(), loaded ? "ready" : "still loading");
        // An empty subtitle hides the hint line, so the loading note disappears once metadata is
        // in.
        popup.show(items, loaded ? "" : "Reading database objects…");
    }

    /**
     * Reads every candidate schema of the connection for suggestions, once, off the interface thread.
     */
    private void loadOnce()
    {
        // Success and failure set loaded, so metadata is read at most once per controller; having
        // no session sets it too, but then a later request reads once connected.
        if (loading || loaded && !offline)
        {
            return;
        }

        var session = ui.application().require(ConnectionManager.class).session(profileId).orElse(null);
        // With no session, loaded is still set, but offline lets connecting later bring completion
        // back for this tab.
        if (session == null)
        {
            // Not connected: there is no metadata to read.
            offline = true;
            loaded = true;
            return;
        }

        offline = false;
        loading = true;
        MetadataService metadata = ui.application().require(MetadataService.class);
        // The schema list is taken before submitting, on the calling thread; the task only reads
        // those schemas.
        List<String> schemas = SchemaCandidates.forSession(session, "");
        TaskHandle<List<SchemaContents>> handle = ui.tasks().submit("Read objects for completion",
                () -> read(metadata, session, schemas));
        FxTasks.onFx(handle.future(), contents ->
        {
            // The model is replaced whole rather than changed in place, so a reader of the
            // volatile field sees either the old model or the new one.
            model = CompletionModel.of(contents);
            loading = false;
            loaded = true;
            LOG.debug("Completion knows {} object(s)", model.tables().size());
            // A list opened while loading still holds results from the empty model, so it is
            // rebuilt.
            if (popup.isShowing())
            {
                refresh();
            }
        }, error ->
        {
            // After a failure the model stays empty and is not read again.
            LOG.warn("Cannot read metadata for completion", error);
            loading = false;
            loaded = true;
            if (popup.isShowing())
            {
                refresh();
            }
        });
    }

    private List<SchemaContents> read(MetadataService metadata, DatabaseSession session, List<String> schemas)
    {
        List<SchemaContents> contents = new ArrayList<>();
        for (String schema : schemas)
        {
            try
            {
                // Only a RuntimeException is caught, so one schema failing leaves the others
                // in the result.
                contents.add(metadata.schema(session, catalog, schema));
            }
            catch (RuntimeException e)
            {
                // One unreadable schema must not cost completion every other schema.
                LOG.debug("Cannot read schema {} for completion", schema, e);
            }
        }
        return contents;
    }

    private void insert(CompletionItem item)
    {
        // The context is recomputed at acceptance rather than kept from when the list opened. Only
        // the span from replaceFrom up to the caret is replaced; text after the caret stays.
        CompletionContext context = CompletionContext.at(editor.getText(), editor.getCaretPosition());
        int from = context.replaceFrom();
        int to = editor.getCaretPosition();

        // Nothing holds the document still between offering the list and accepting it, so the
        // replace range may no longer fit the text.
        if (from < 0 || from > to || to > editor.getLength())
        {
            LOG.warn("Cannot insert '{}': replace range {}..{} is outside a document of {}",
                    item.insertText(), from, to, editor.getLength());
            return;
        }

        LOG.debug("Inserting '{}' over {}..{}", item.insertText(), from, to);
        editor.replaceText(from, to, item.insertText());
    }

    /**
     * Only the popup is released; the listeners added to the editor stay in place.
     */
    void dispose()
    {
        popup.dispose();
    }
}
