package io.drarivan.ui.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCombination;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single, globally registered UI/application command — a title, an id, a description, an icon
 * factory, an optional keyboard accelerator + an optional list of alternate shortcuts and a
 * reference to the executed logic.
 *
 * <p>An Action is <strong>not a JavaFX node</strong>: it's pure state + behaviour. The
 * {@code textProperty}, {@code descriptionProperty}, {@code disabledProperty} and
 * {@code acceleratorProperty} are real JavaFX properties you {@code bind(...)} a {@code Button},
 * {@code MenuItem} (or any node); the tooltip combines the description (or the text) with the
 * accelerator, and the {@code toButton}/{@code toMenuItem} factories create new nodes bound to the
 * action each time they are called (toolbar button, menu item).
 *
 * <p>Construct via the fluent {@link Builder} and then {@code ActionRegistry#register}. Run via
 * {@link #fire()}.
 */
public final class Action {

    private static final Logger LOG = LoggerFactory.getLogger(Action.class);

    private final String id;
    private final StringProperty text = new SimpleStringProperty("");
    private final StringProperty description = new SimpleStringProperty("");
    private final ObjectProperty<KeyCombination> accelerator = new SimpleObjectProperty<>();
    private final List<KeyCombination> alternates;
    private final BooleanProperty disabled = new SimpleBooleanProperty(false);
    private final BooleanProperty visible = new SimpleBooleanProperty(true);
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    private final Supplier<Node> iconFactory;
    private final Consumer<Action> handler;

    /**
     * Only the builder's values are copied in; visible always starts true and selected always
     * starts false, whatever the builder held.
     */
    private Action(Builder b) {
        this.id = b.id;
        this.text.set(b.text);
        this.description.set(b.description);
        this.accelerator.set(b.accelerator);
        // Copied so that later alternate() calls on the same builder do not reach an action
        // already built; the list is also unmodifiable from outside.
        this.alternates = List.copyOf(b.alternates);
        this.disabled.set(b.disabled);
        this.iconFactory = b.iconFactory;
        this.handler = b.handler;
    }

    /**
     * Create a {@link Builder} starting from a given entry id and text.
     *
     * @param id the unique action id (e.g. {@code ActionIds.CONNECTION_TEST}).
     * @param text the human-readable entry.
     * @return a new builder.
     */
    public static Builder builder(String id, String text) {
        return new Builder(id, text);
    }

    /**
     * Get the unique identifier.
     *
     * @return the id.
     */
    public String id() {
        return id;
    }

    /**
     * An observable property to provide text.
     *
     * @return the text property (bindable).
     */
    public StringProperty textProperty() {
        return text;
    }

    /**
     * An observable property to provide description.
     *
     * @return the description property (bindable) — used as the tooltip.
     */
    public StringProperty descriptionProperty() {
        return description;
    }

    /**
     * The alternate accelerators (shortcuts) associated with this action, besides the primary one.
     *
     * @return the accelerators (shortcuts), can be empty, never {@code null}.
     */
    public List<KeyCombination> alternates() {
        return alternates;
    }

    /**
     * An observable property to provide the accelerator (shortcut).
     *
     * @return the accelerator property (its value may be {@code null}).
     */
    public ObjectProperty<KeyCombination> acceleratorProperty() {
        return accelerator;
    }

    /**
     * An observable property to disable the action.
     *
     * @return the disabled property (bindable).
     */
    public BooleanProperty disabledProperty() {
        return disabled;
    }

    /**
     * An observable property for visibility (of the node).
     *
     * @return the visible property (bindable).
     */
    public BooleanProperty visibleProperty() {
        return visible;
    }

    /**
     * Modify the visibility of the action.
     *
     * @param value to set.
     */
    public void setVisible(boolean value) {
        visible.set(value);
    }

    /**
     * An observable property for selection state. This is useful for check menu items. This state is
     * bindable and can be used to reflect the selected state of the action in the UI. It is used to
     * mark a check item as checked or unchecked in a menu.
     *
     * @return the checked property (bindable).
     */
    public BooleanProperty selectedProperty() {
        return selected;
    }

    /**
     * Enable or disable this action globally (reflected on every created carrier).
     *
     * @param value {@code true} to disable it, {@code false} to enable it.
     */
    public void setDisabled(boolean value) {
        disabled.set(value);
    }

    /**
     * Check the current disabled state of the action.
     *
     * @return {@code true} if disabled, {@code false} otherwise
     */
    public boolean isDisabled() {
        return disabled.get();
    }

    /**
     * Execute the logic of the action.
     *
     * <p>The logic is defined by the handler provided when creating the action. If the action is
     * disabled (via {@link #setDisabled(boolean)}), this method does nothing. A failure of the handler
     * is logged and rethrown.
     */
    public void fire() {
        // Checked here as well as through the bound disable property on the carriers, because
        // scene accelerators call fire() directly and would otherwise run a disabled action.
        if (disabled.get()) {
            return;
        }
        try {
            handler.accept(this);
        } catch (RuntimeException e) {
            LOG.error("Action '{}' failed", id, e);
            throw e;
        }
    }

    /**
     * Create the icon node for this action, calling the icon factory (if any). Each carrier creates
     * its own copy, since a JavaFX shape cannot be shared between nodes.
     *
     * @return a new icon node, or {@code null} when the action has no icon.
     */
    public Node createIcon() {
        // The factory runs again on every call; with no factory the carriers get a null graphic,
        // which means no graphic.
        return iconFactory == null ? null : iconFactory.get();
    }

    /**
     * Create a new button which is bound to this action. It gets the {@code action-button} style
     * class, the action's icon as graphic, the action's tooltip, and the text is used for the
     * accessibility.
     *
     * @return the button ready to be placed on any graphic structure.
     */
    public Button toButton() {
        Button button = new Button();
        // A fresh icon per button, because a JavaFX node can have only one parent.
        button.setGraphic(createIcon());
        button.getStyleClass().add("action-button");
        button.disableProperty().bind(disabled);
        button.setOnAction(e -> fire());
        button.setTooltip(buildTooltip());
        // Set once, not bound: a later change of the action text does not update the accessible
        // text of buttons already created.
        button.setAccessibleText(text.get());
        return button;
    }

    /**
     * Like {@link #toButton()}, but the button also shows the action text. The text is updated when
     * the action changes.
     *
     * @return a ready-to-place labelled button.
     */
    public Button toLabelledButton() {
        Button button = toButton();
        // Once bound, calling setText on this button throws; change the action text instead.
        button.textProperty().bind(text);
        return button;
    }

    /**
     * Create a new menu item which is bound to this action. The menu item is dynamically updated when
     * the action changes (text, disabled, visible, accelerator).
     *
     * @return a ready-to-add menu item.
     */
    public MenuItem toMenuItem() {
        MenuItem item = new MenuItem();
        item.textProperty().bind(text);
        item.setGraphic(createIcon());
        item.disableProperty().bind(disabled);
        item.visibleProperty().bind(visible);
        // These bindings are one-way, so the menu item cannot set text, disable, visible or
        // accelerator itself; all changes go through the action.
        item.acceleratorProperty().bind(accelerator);
        item.setOnAction(e -> fire());
        return item;
    }

    /**
     * Create a checkable {@link CheckMenuItem}. This is useful for actions that represent a boolean
     * state (e.g. "Show grid" or "Auto-commit"). The state is synchronized through the
     * {@link #selectedProperty()}.
     *
     * @return a ready-to-add check menu item.
     */
    public CheckMenuItem toCheckMenuItem() {
        CheckMenuItem item = new CheckMenuItem();
        item.textProperty().bind(text);
        item.disableProperty().bind(disabled);
        item.visibleProperty().bind(visible);
        item.acceleratorProperty().bind(accelerator);
        // Bidirectional, so toggling the item updates selectedProperty and setting
        // selectedProperty updates every check item created from this action.
        item.selectedProperty().bindBidirectional(selected);
        item.setOnAction(e -> fire());
        return item;
    }

    /**
     * The tooltip composed of description + accelerator, recomputed on property changes.
     *
     * @return a new tooltip instance.
     */
    private Tooltip buildTooltip() {
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(Bindings.createStringBinding(() -> {
            // The description wins unless it is blank. Example: text "Run", blank description,
            // accelerator shown as "Ctrl+R" gives "Run  (Ctrl+R)", with two spaces before the
            // bracket.
            String base = description.get().isBlank() ? text.get() : description.get();
            KeyCombination accel = accelerator.get();
            return accel == null ? base : base + "  (" + accel.getDisplayText() + ")";
        }, description, text, accelerator));
        return tooltip;
    }

    @Override
    public String toString() {
        return "Action[" + id + "]";
    }

    /**
     * Fluent builder for an Action.
     */
    public static final class Builder {
        private final String id;
        private final String text;
        private String description = "";
        private KeyCombination accelerator;
        private final List<KeyCombination> alternates = new ArrayList<>();
        private boolean disabled;
        private Supplier<Node> iconFactory;
        /**
         * A no-op default, so fire() on an action built without onAction does nothing instead of
         * failing.
         */
        private Consumer<Action> handler = a -> {
        };

        private Builder(String id, String text) {
            this.id = Objects.requireNonNull(id, "id");
            this.text = Objects.requireNonNull(text, "text");
        }

        /**
         * Define a tooltip/description for this action.
         *
         * @param description the tooltip.
         * @return this builder.
         */
        public Builder description(String description) {
            // A null is stored as an empty string because the tooltip calls isBlank() on the
            // description.
            this.description = description == null ? "" : description;
            return this;
        }

        /**
         * Define a keyboard accelerator sequence (shortcut). The sequence is parsed by
         * {@link KeyCombination#valueOf(String)}. A {@code null} or blank sequence clears the
         * accelerator.
         *
         * @param shortcut e.g. {@code "CTRL+ALT+I"}.
         * @return this builder.
         */
        public Builder accelerator(String shortcut) {
            // A non-blank string that KeyCombination cannot parse throws here, at build time, not
            // when the action is registered.
            this.accelerator = shortcut == null || shortcut.isBlank() ? null : KeyCombination.valueOf(shortcut);
            return this;
        }

        /**
         * Define the keyboard accelerator to map to the action. This is a convenience to set the
         * accelerator directly with a {@link KeyCombination} instance.
         *
         * @param accelerator the key combination (may be {@code null}).
         * @return this builder.
         */
        public Builder accelerator(KeyCombination accelerator) {
            this.accelerator = accelerator;
            return this;
        }

        /**
         * Add an alternate accelerator (shortcut) to the action. It can be declared multiple times to
         * map several keys. The sequence is parsed by {@link KeyCombination#valueOf(String)}. If the
         * {@code shortcut} is null or blank, it's simply skipped.
         *
         * @param shortcut the alternate key combination (shortcut) to map (ignored if {@code null}/blank).
         * @return this builder.
         */
        public Builder alternate(String shortcut) {
            if (shortcut != null && !shortcut.isBlank()) {
                // Duplicates are kept as given; in the scene only the first binding of a
                // combination stays because alternates are installed with putIfAbsent.
                alternates.add(KeyCombination.valueOf(shortcut));
            }
            return this;
        }

        /**
         * Define a factory that builds this action's icon. This factory is then used for every
         * carrier ({@link #toButton()}, {@link #toMenuItem()}, etc.).
         *
         * @param iconFactory the factory, or {@code null} for no icon.
         * @return this builder.
         */
        public Builder icon(Supplier<Node> iconFactory) {
            this.iconFactory = iconFactory;
            return this;
        }

        /**
         * Define if the action is disabled or not.
         *
         * @param disabled {@code true} to disable it, {@code false} to enable it.
         * @return this builder.
         */
        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        /**
         * Define the logic to execute when firing the action, as a {@link Runnable}.
         *
         * @param onAction the handler.
         * @return this builder.
         */
        public Builder onAction(Runnable onAction) {
            this.handler = a -> onAction.run();
            return this;
        }

        /**
         * Define the logic to execute when firing the action. See {@link Consumer} to provide
         * the lambda expression representing the callback when firing the action. The action itself
         * is provided to the callback.
         *
         * @param onAction the handler receiving this action.
         * @return this builder.
         */
        public Builder onAction(Consumer<Action> onAction) {
            // A null consumer is rejected here, when the handler is defined.
            this.handler = Objects.requireNonNull(onAction, "action");
            return this;
        }

        /**
         * Build the instance of the configured action.
         *
         * @return the concrete action instance.
         */
        public Action build() {
            // Can be called more than once; each action gets its own properties and its own copy
            // of the alternates.
            return new Action(this);
        }
    }
}
