package io.drarivan.plugins;

/** Lifecycle state of a discovered plugin. */
public enum PluginState {
    /** Found during discovery, not yet started. */
    DISCOVERED,
    /** Present but excluded by the enabled filter. */
    DISABLED,
    /** Targets an incompatible API version. */
    INCOMPATIBLE,
    /** A dependency is missing or was not started. */
    UNRESOLVED,
    /** Started successfully. */
    STARTED,
    /** Started and later stopped. */
    STOPPED,
    /** {@code start} threw; see {@link PluginHandle#error()}. */
    FAILED;

    /**
     * Only STARTED counts as running; STOPPED does not.
     */
    public boolean isRunning() {
        return this == STARTED;
    }

    /**
     * DISABLED, DISCOVERED and STOPPED are not treated as problems.
     */
    public boolean isProblem() {
        return this == INCOMPATIBLE || this == UNRESOLVED || this == FAILED;
    }
}
