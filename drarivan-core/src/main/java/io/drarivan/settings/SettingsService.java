package io.drarivan.settings;

import io.drarivan.core.lifecycle.Lifecycle;

import java.util.function.Consumer;

public interface SettingsService extends Lifecycle {

    Settings settings();

    /** Applies the mutation to the in-memory settings and persists the result. */
    void update(Consumer<Settings> mutator);

    /**
     * Replaces the in-memory values with those of the persisted document.
     */
    void reload();

    void save();

    /** Replaces every value with its default and persists the result. */
    void resetToDefaults();
}
