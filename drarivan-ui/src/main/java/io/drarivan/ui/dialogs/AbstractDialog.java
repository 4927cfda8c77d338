package io.drarivan.ui.dialogs;

import io.drarivan.ui.UiContext;
import io.drarivan.ui.theme.ThemeManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * The base every Drarivan dialog builds upon.
 *
 * <p>It applies the theme, the {@code drarivan-dialog} style class and the modality, and keeps the
 * confirm button disabled while the validation rules fail or the dialog is busy.
 *
 * <h2>Contract</h2>
 * Subclasses provide the content ({@link #buildContent()}), the buttons
 * ({@link #buildButtons()}) and the result ({@link #buildResult(ButtonType)}). Everything else —
 * registering with the theme manager, window modality, the confirm-button disabled binding — is
 * handled here.
 *
 * <h2>Lifecycle</h2>
 * The content is built on <em>first display</em>, not on construction: building at construction would
 * call the overridable factory methods from the constructor and leave them operating on uninitialised
 * subclass state.
 *
 * <h2>Validation</h2>
 * While any {@link #validation() validation rule} fails, the confirm button stays disabled. Its
 * disabled state is bound, so {@link #setBusy(boolean)} adds the busy state to that binding instead
 * of disabling the button directly.
 */
public abstract class AbstractDialog<R> {

    private final Dialog<R> dialog = new Dialog<>();

    private final Validation validation = new Validation();

    /**
     * Registrations are only read once, in build(). Buttons registered after the first show get no
     * filter. Insertion order sets the order in which filters are installed.
     */
    private final Map<ButtonType, Runnable> nonClosingActions = new LinkedHashMap<>();

    private final BooleanProperty busy = new SimpleBooleanProperty(false);

    private boolean built;

    /**
     * Tracks whether owner and modality have been applied; the stage rejects both once it has been
     * shown.
     */
    private boolean everShown;

    private final Modality modality;

    /** A window-modal dialog. */
    protected AbstractDialog(String title) {
        this(title, Modality.WINDOW_MODAL);
    }

    protected AbstractDialog(String title, Modality modality) {
        // A null modality falls back to window-modal, like the one-argument constructor.
        this.modality = modality == null ? Modality.WINDOW_MODAL : modality;
        dialog.setTitle(Objects.requireNonNull(title, "title"));
        dialog.setResizable(true);
        dialog.initModality(this.modality);
    }

    // -- contract --------------------------------------------------------------------------------

    /** The dialog's body. Called once, when the dialog is first shown. */
    protected abstract Node buildContent();

    /**
     * Maps the button which closed the dialog to its result. Only called for buttons reported by
     * {@link #buildButtons()}; non-closing buttons are handled through
     * {@link #registerNonClosingButton(ButtonType, Runnable)}.
     */
    protected abstract R buildResult(ButtonType buttonType);

    /** The dialog's buttons. */
    protected List<ButtonType> buildButtons() {
        return List.of(ButtonType.OK, ButtonType.CANCEL);
    }

    /**
     * The button gated by {@link #validation()}, or {@code null} for a dialog whose buttons are safe
     * whatever the forms hold (closing them must always be possible).
     */
    protected ButtonType confirmButton() {
        return ButtonType.OK;
    }

    /** Called each time the dialog has been shown. */
    protected void onShown() {
        // no-op
    }

    /** Called after the dialog has closed, to release anything its show set up. */
    protected void onHidden() {
        // no-op
    }

    /** Hook for further settings on the underlying dialog, called once it has been built. */
    protected void configure(Dialog<R> dialog) {
        // no-op
    }

    // -- presentation ----------------------------------------------------------------------------

    /**
     * Shows the dialog owned by the primary stage and waits for the user, with the theme registered
     * for the duration.
     *
     * @see #show(UiContext)
     */
    public final Optional<R> showAndWait(UiContext ui) {
        Objects.requireNonNull(ui, "ui");
        return showAndWait(ui.primaryStage(), ui.themes());
    }

    /**
     * Shows the dialog <em>without blocking</em>, building it and registering it with the theme
     * manager until it is hidden.
     */
    public final void show(UiContext ui) {
        Objects.requireNonNull(ui, "ui");
        prepareToShow(ui.primaryStage());
        ThemeManager themes = ui.themes();
        if (themes != null) {
            themes.register(dialog.getDialogPane());
        }
        // Unregistering happens here because show returns at once. This replaces any hidden
        // handler set earlier.
        dialog.setOnHidden(event -> {
            if (themes != null) {
                themes.unregister(dialog.getDialogPane());
            }
            onHidden();
        });
        dialog.setOnShown(event -> onShown());
        dialog.show();
    }

    /**
     * Builds the dialog if it has never been built; the owner and the modality are applied before the
     * first show only, since the stage rejects them once it has been shown.
     */
    private void prepareToShow(Window owner) {
        build();
        if (!everShown) {
            if (owner != null) {
                dialog.initOwner(owner);
            }
            dialog.initModality(modality);
            everShown = true;
        }
    }

    /** Shows the dialog and waits for the user, under the given {@code owner}. */
    public final Optional<R> showAndWait(Window owner, ThemeManager themes) {
        prepareToShow(owner);
        if (themes != null) {
            themes.register(dialog.getDialogPane());
        }
        dialog.setOnShown(event -> onShown());
        dialog.setOnHidden(null);
        // The finally block unregisters the theme and runs onHidden even if showAndWait throws.
        try {
            return dialog.showAndWait();
        } finally {
            if (themes != null) {
                themes.unregister(dialog.getDialogPane());
            }
            onHidden();
        }
    }

    // -- services for subclasses -----------------------------------------------------------------

    /** The validation rules gating the confirm button. */
    protected final Validation validation() {
        return validation;
    }

    /** The underlying dialog. */
    protected final Dialog<R> dialog() {
        return dialog;
    }

    protected final DialogPane pane() {
        return dialog.getDialogPane();
    }

    protected final void setHeader(String header) {
        dialog.setHeaderText(header);
    }

    protected final void setPreferredSize(double width, double height) {
        dialog.getDialogPane().setPrefSize(width, height);
    }

    /**
     * Lets the button of the given type run {@code action} without closing the dialog.
     */
    protected final void registerNonClosingButton(ButtonType type, Runnable action) {
        // Must be called before the first show; buildContent is the last point that still counts.
        nonClosingActions.put(Objects.requireNonNull(type, "type"), Objects.requireNonNull(action, "action"));
    }

    /**
     * Sets whether the dialog is in the middle of doing something; while busy the confirm button is
     * disabled. <strong>Use this, never disable the confirm button directly</strong>: its disabled
     * state is bound to {@link Validation#validProperty()} and this flag.
     */
    protected final void setBusy(boolean busy) {
        this.busy.set(busy);
    }

    /** Disables or enables a button whose disabled state is not bound. */
    protected final void setButtonDisabled(ButtonType type, boolean disabled) {
        Node button = pane().lookupButton(type);
        if (button == null) {
            return;
        }
        // A bound disabled state cannot be set directly, so this fails early. An unknown button
        // type is silently ignored.
        if (button.disableProperty().isBound()) {
            throw new IllegalStateException("The " + type.getText()
                    + " button is driven by validation; use setBusy(boolean) instead");
        }
        button.setDisable(disabled);
    }

    /** Closes the dialog with the given result. */
    protected final void close(R result) {
        // The result is set before closing so that it is the value showAndWait returns.
        dialog.setResult(result);
        dialog.close();
    }

    private void build() {
        if (built) {
            return;
        }
        built = true;

        DialogPane pane = dialog.getDialogPane();
        pane.getStyleClass().add("drarivan-dialog");
        // buildContent runs before the button and filter steps below, so subclasses can register
        // non-closing buttons from it.
        pane.setContent(buildContent());

        // The buttons only exist once their types are set, so every lookupButton call must come
        // after this.
        pane.getButtonTypes().setAll(buildButtons());

        // Non-closing buttons: consume the action before the dialog sees it and run the registered
        // action instead.
        nonClosingActions.forEach((type, action) -> {
            Node button = pane.lookupButton(type);
            if (button instanceof Button actionable) {
                // An event filter runs before the button's own handler, so consuming the event
                // here keeps the dialog from closing.
                actionable.addEventFilter(ActionEvent.ACTION, event -> {
                    event.consume();
                    action.run();
                });
            }
        });

        ButtonType confirm = confirmButton();
        // A confirm button not listed by buildButtons is ignored and nothing gets bound.
        if (confirm != null && pane.getButtonTypes().contains(confirm)) {
            var button = pane.lookupButton(confirm);
            if (button != null) {
                // Validating before binding makes the initial disabled state match what the fields
                // already hold.
                validation.validate();
                // Once bound, the button can only change through validation or setBusy;
                // setButtonDisabled throws for it.
                button.disableProperty().bind(validation.validProperty().not().or(busy));
            }
        }

        dialog.setResultConverter(this::buildResult);
        // configure runs last, so it can override anything build set up.
        configure(dialog);
    }
}
