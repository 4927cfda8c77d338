package io.drarivan.core.concurrent;

import io.drarivan.core.lifecycle.Lifecycle;

import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;

/**
 * Executes background work off the caller: a worker pool for tasks and a
 * separate scheduler for periodic work. Every task produces a
 * {@link TaskHandle}; state changes are published on the event bus as
 * {@link TaskStateChangedEvent}.
 */
public interface TaskService extends Lifecycle {

    /**
     * Submits a value-producing task.
     *
     * @param name human-readable task name used in UI and logs
     * @param <T>  result type
     * @return a live handle for observing, awaiting and cancelling the task
     */
    <T> TaskHandle<T> submit(String name, Callable<T> work);

    /** Convenience overload for tasks without a result. */
    TaskHandle<Void> run(String name, Runnable work);

    /**
     * Schedules periodic background work.
     * Periods and delays are measured after completion of a run
     * (fixed-delay semantics), so a slow run never causes overlap.
     *
     * @return the scheduled future; cancel it to stop the job
     */
    ScheduledFuture<?> schedulePeriodic(String name, Duration period, Runnable work);

    /** Handles of tasks that have not reached a terminal state yet. */
    Collection<TaskHandle<?>> activeTasks();

    /** Number of non-terminal tasks. */
    int activeCount();
}
