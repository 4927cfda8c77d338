package io.drarivan.core.lifecycle;

/**
 * A component with a managed lifecycle: start and stop hooks plus a
 * {@link #priority()} used for ordering.
 */
public interface Lifecycle {

    default void start() {
    }

    default void stop() {
    }

    /**
     * Components that don't override this all share priority zero.
     */
    default int priority() {
        return 0;
    }
}
