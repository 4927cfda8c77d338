package io.drarivan.core.concurrent;

/**
 * Event fired on the bus for task state transitions.
 */
public record TaskStateChangedEvent(TaskHandle<?> task, TaskState state) {
}
