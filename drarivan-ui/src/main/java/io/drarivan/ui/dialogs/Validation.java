package io.drarivan.ui.dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

/**
 * A small, declarative validator for form fields.
 *
 * <p>Each {@link #check check(target, rule, message, triggers...)} pairs a rule
 * with the node to style when it fails. The rules are re-evaluated whenever
 * any of the trigger observables fire, and the overall <em>valid</em> state is
 * the logical AND of every rule, together with per-rule messages.
 *
 * <p>The style is a marker class ({@value #ERROR_STYLE_CLASS}) toggled on the
 * node. No colours or borders are set here; presentation is left to the
 * stylesheet.
 */
public final class Validation {

    /** Marker CSS class added to a node while its rule does not hold. */
    private static final String ERROR_STYLE_CLASS = "field-error";

    /**
     * target may be null, in which case the rule only affects messages and the valid flag.
     */
    private record Check(Node target, BooleanSupplier rule, String message) {}

    private final List<Check> checks = new ArrayList<>();

    private final ReadOnlyBooleanWrapper valid = new ReadOnlyBooleanWrapper(true);

    private final ObservableList<String> messages = FXCollections.observableArrayList();

    /** @return whether every registered rule currently holds. */
    public ReadOnlyBooleanProperty validProperty() {
        return valid.getReadOnlyProperty();
    }

    /** @return whether every registered rule currently holds. */
    public boolean isValid() {
        return valid.get();
    }

    /** @return the messages of the currently failing rules (empty when valid). */
    public ObservableList<String> messages() {
        // This is a read-only view, so callers still see every update validate() makes.
        return FXCollections.unmodifiableObservableList(messages);
    }

    /** @return the first failing rule's message, or empty when valid. */
    public String firstMessage() {
        return messages.isEmpty() ? "" : messages.get(0);
    }

    /**
     * Registers a non-blank requirement on a text field.
     *
     * @param field   the field that must be filled in
     * @param message reported when it is blank
     * @return this, for chaining
     */
    public Validation require(TextInputControl field, String message) {
        // A null text makes the rule throw, and validate() counts that as blank.
        return check(field, () -> !field.getText().isBlank(), message, field.textProperty());
    }

    /**
     * Registers an arbitrary rule.
     *
     * @param target   the node to mark while the rule fails (may be {@code null})
     * @param rule     the rule; must be {@code true} for the state to be valid
     * @param message  reported while the rule fails
     * @param triggers observables whose change re-evaluates the rules
     * @return this, for chaining
     */
    public Validation check(Node target, BooleanSupplier rule, String message,
                            ObservableValue<?>... triggers) {
        checks.add(new Check(target, rule, message));
        for (ObservableValue<?> trigger : triggers) {
            // Any trigger re-runs all rules, not just this one. The listeners are never removed.
            trigger.addListener((o, oldValue, newValue) -> validate());
        }
        // The rule is evaluated on registration, so a field that starts invalid is marked and
        // reported immediately.
        validate();
        return this;
    }

    /** Re-evaluates every rule, updating marks, messages and the valid flag. */
    public void validate() {
        List<String> failing = new ArrayList<>();
        for (Check check : checks) {
            boolean ok;
            try {
                ok = check.rule().getAsBoolean();
            } catch (RuntimeException ignored) {
                ok = false;
            }
            if (!ok) {
                failing.add(check.message());
            }
            applyStyle(check.target(), ok);
        }
        // Messages follow registration order, so firstMessage() is the earliest-registered failing
        // rule.
        messages.setAll(failing);
        valid.set(failing.isEmpty());
    }

    /** Adds or removes the error marker class according to {@code ok}. */
    private static void applyStyle(Node target, boolean ok) {
        if (target == null) {
            return;
        }
        if (ok) {
            target.getStyleClass().remove(ERROR_STYLE_CLASS);
        } else if (!target.getStyleClass().contains(ERROR_STYLE_CLASS)) {
            target.getStyleClass().add(ERROR_STYLE_CLASS);
        }
    }
}
