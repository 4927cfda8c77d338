/*
 * Stores per-action accelerator overrides in an insertion-ordered map. An action with no entry has
 * no override.
 */
package io.drarivan.settings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class KeymapSettings {

    /** Action identifier mapped to an accelerator string. */
    private Map<String, String> overrides = new LinkedHashMap<>();

    public KeymapSettings() {
    }

    public Map<String, String> getOverrides() {
        return overrides;
    }

    public void setOverrides(Map<String, String> overrides) {
        // Copies the argument, so later changes to the caller's map do not show here. Values are
        // not checked on this path.
        this.overrides = overrides == null ? new LinkedHashMap<>() : new LinkedHashMap<>(overrides);
    }

    public Optional<String> find(String actionId) {
        return Optional.ofNullable(overrides.get(actionId));
    }

    public void set(String actionId, String accelerator) {
        // A null or blank accelerator deletes the entry, so set never stores blank text.
        if (accelerator == null || accelerator.isBlank()) {
            overrides.remove(actionId);
        } else {
            overrides.put(actionId, accelerator);
        }
    }

    public void reset() {
        overrides.clear();
    }
}
