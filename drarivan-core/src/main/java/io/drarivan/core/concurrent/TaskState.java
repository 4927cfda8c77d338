package io.drarivan.core.concurrent;

/**
 * Lifecycle of a {@link TaskHandle}: pending until a worker picks it up, running, then one of the
 * three terminal states.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELLED;

    /** Whether the task has finished, one way or another, and will not change state again. */
    public boolean isTerminal() {
        return this == SUCCEEDED || this == FAILED || this == CANCELLED;
    }
}
