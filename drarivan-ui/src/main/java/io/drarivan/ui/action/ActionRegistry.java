package io.drarivan.ui.action;

import io.drarivan.core.DrarivanException;
import io.drarivan.settings.KeymapSettings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of every <strong>global</strong> {@link Action} plus the engine that binds
 * their accelerators to the {@link Scene}.
 *
 * <p>Accelerators are installed with {@code Scene.getAccelerators()}. When an action is registered
 * (or the keymap is re-applied), its accelerator is overridden by the user's {@link KeymapSettings};
 * an invalid user shortcut is logged and the default accelerator is kept.
 */
public final class ActionRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(ActionRegistry.class);

    /**
     * Insertion order is kept, so all() and installAccelerators() walk the actions in registration
     * order; that order decides which action wins a shared shortcut.
     */
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private final KeymapSettings keymap;

    /**
     * Create the action registry from a keymap setting.
     *
     * @param keymap the user overrides for each action.
     */
    public ActionRegistry(KeymapSettings keymap) {
        this.keymap = Objects.requireNonNull(keymap, "keymap");
    }

    /**
     * Register a new action. An action whose id is already registered is rejected.
     *
     * @param action the predefined action to register.
     * @return the action.
     */
    public Action register(Action action) {
        Objects.requireNonNull(action, "action");
        // The first registration for an id stays; the rejected action gets no keymap override.
        if (actions.putIfAbsent(action.id(), action) != null) {
            throw new DrarivanException("Duplicate action id: " + action.id());
        }
        // Applied at registration, so a user shortcut replaces the builder's accelerator before
        // any install.
        applyOverride(action);
        return action;
    }

    /**
     * Register a list of actions.
     *
     * @param toRegister the actions to register.
     */
    public void registerAll(Action... toRegister) {
        // Stops at the first duplicate; actions earlier in the array remain registered.
        for (Action action : toRegister) {
            register(action);
        }
    }

    /**
     * Remove an action with its id. Nothing happens if the id is unknown.
     *
     * @param actionId the id of the action to remove.
     */
    public void unregister(String actionId) {
        // The scene accelerators are left alone: until installAccelerators runs again, the removed
        // action's shortcut still fires it.
        actions.remove(actionId);
    }

    /**
     * Search for an action with its id.
     *
     * @param actionId the id of the action to find.
     * @return the optional action. Can be empty if the action is not found.
     */
    public Optional<Action> find(String actionId) {
        return Optional.ofNullable(actions.get(actionId));
    }

    /**
     * Find the action with its id. If the action is unknown, an exception is thrown.
     *
     * @param actionId the id of the action to find.
     * @return the found action, never null.
     */
    public Action require(String actionId) {
        return find(actionId).orElseThrow(() -> new DrarivanException("Unknown action: " + actionId));
    }

    /**
     * Get the collection of all registered actions.
     *
     * @return all the actions, never null, but can be empty if no action is registered.
     */
    public Collection<Action> all() {
        // A copy: later registrations do not show up in it, and callers cannot change the registry
        // through it.
        return List.copyOf(actions.values());
    }

    /**
     * Install every action's accelerator on the {@code Scene}.
     *
     * @param scene the main scene window.
     */
    public void installAccelerators(Scene scene) {
        Objects.requireNonNull(scene, "scene");
        // Rebuilt from scratch so that removed or rebound shortcuts do not linger; this also drops
        // accelerators put on the scene by anyone else.
        scene.getAccelerators().clear();
        for (Action action : actions.values()) {
            KeyCombination accelerator = action.acceleratorProperty().get();
            if (accelerator != null) {
                // A later primary replaces an earlier one. Example: if A, then B, both use Ctrl+S,
                // Ctrl+S fires B. A primary also replaces an alternate installed earlier for the
                // same combination.
                scene.getAccelerators().put(accelerator, action::fire);
            }
            // Each alternate shortcut is bound independently; putIfAbsent so an alternate never
            // replaces a shortcut that is already installed.
            for (KeyCombination alternative : action.alternates()) {
                scene.getAccelerators().putIfAbsent(alternative, action::fire);
            }
        }
        LOG.debug("Installed {} accelerator(s)", scene.getAccelerators().size());
    }

    /**
     * Re-apply the keymap overrides to every registered action.
     */
    public void reapplyKeymap() {
        // Scene bindings are taken from the accelerator value at install time, so call
        // installAccelerators again afterwards.
        actions.values().forEach(this::applyOverride);
    }

    /**
     * Apply the custom keymap override to the action.
     *
     * @param action the predefined action to configure.
     */
    private void applyOverride(Action action) {
        // Ids missing from the keymap keep their current accelerator, so on a later re-apply a
        // dropped entry does not bring back the default. A blank entry removes the accelerator.
        // Alternates are never overridden.
        keymap.find(action.id()).ifPresent(shortcut -> {
            try {
                action.acceleratorProperty().set(shortcut.isBlank() ? null : KeyCombination.valueOf(shortcut));
            } catch (RuntimeException e) {
                LOG.warn("Invalid shortcut '{}' for action {}, keeping the default", shortcut, action.id());
            }
        });
    }
}
