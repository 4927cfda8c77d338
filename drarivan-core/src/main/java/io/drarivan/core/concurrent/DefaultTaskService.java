/*
 * Runs named tasks on an elastic worker pool and periodic jobs on one scheduler thread, tracking
 * each task with a TaskHandle. submit creates a handle with an increasing id, records it in active
 * and hands execute to the pool. Every handle transition calls back onStateChanged, which drops
 * finished handles from active and publishes an event when a bus exists. stop cancels all active
 * handles, then shuts down both executors.
 */
package io.drarivan.core.concurrent;

import io.drarivan.core.event.EventBus;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link TaskService}: a bounded worker pool growing on demand and
 * reclaiming idle threads, plus a single scheduler thread for periodic jobs.
 * Task state changes are published on the {@link EventBus}, if one is given.
 */
public final class DefaultTaskService implements TaskService {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultTaskService.class);

    /** Threads beyond the core pool are reclaimed after staying idle this long. */
    private static final long IDLE_KEEP_ALIVE_SECONDS = 60;
    private static final long SHUTDOWN_GRACE_SECONDS = 5;
    private static final int DEFAULT_MAX_THREADS = 64;

    private final ThreadPoolExecutor executor;
    private final ScheduledExecutorService scheduler;
    private final EventBus eventBus;
    private final AtomicLong idGenerator = new AtomicLong();
    /**
     * Sorted by id, so activeTasks lists handles in submission order.
     */
    private final Map<Long, TaskHandle<?>> active = new ConcurrentSkipListMap<>();

    /** Task service backed by a {@code SynchronousQueue} pool (no queuing, direct handoff to new threads up to a bound). */
    public DefaultTaskService(EventBus eventBus) {
        // Allows up to 64 concurrent worker threads.
        this(eventBus, DEFAULT_MAX_THREADS);
    }

    public DefaultTaskService(EventBus eventBus, int maxThreads) {
        this.eventBus = eventBus;
        // With zero core threads and a SynchronousQueue, nothing waits in a queue: each submit
        // needs an idle worker or a new thread; with all threads busy (e.g. 64 of 64), the next
        // submit is rejected by the default abort policy. Every thread is reclaimed after 60 s
        // idle.
        this.executor = new ThreadPoolExecutor(
            0,
            maxThreads,
            IDLE_KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            new NamedThreadFactory("drarivan-worker"));
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("drarivan-scheduler"));
    }

    @Override
    public <T> TaskHandle<T> submit(String name, Callable<T> work) {
        TaskHandle<T> handle = new TaskHandle<>(idGenerator.incrementAndGet(), name, this::onStateChanged);
        // Tracked before submission so onStateChanged can remove it even if the work finishes
        // before submit returns.
        active.put(handle.id(), handle);
        try {
            Future<?> queued = executor.submit(() -> execute(handle, work));
            // If cancel ran between submit and this call, attaching cancels the future at once.
            handle.attachExecutorFuture(queued);
        } catch (RejectedExecutionException e) {
            LOG.error("Task '{}' rejected: worker pool exhausted", name, e);
            // The handle is still returned; it becomes FAILED, its future completes exceptionally
            // and it leaves active.
            handle.markRejected(e);
        }
        return handle;
    }

    @Override
    public TaskHandle<Void> run(String name, Runnable work) {
        return submit(name, () -> {
            work.run();
            return null;
        });
    }

    @Override
    public ScheduledFuture<?> schedulePeriodic(String name, Duration period, Runnable work) {
        // scheduleWithFixedDelay rejects non-positive delays, so e.g. Duration.ZERO or 500 µs
        // (toMillis 0) becomes 1 ms; the first run also waits one period.
        long millis = Math.max(1, period.toMillis());
        return scheduler.scheduleWithFixedDelay(() -> {
            // An exception escaping a fixed-delay job would cancel later runs, so runtime failures
            // are logged and the job keeps recurring.
            try {
                work.run();
            } catch (RuntimeException e) {
                LOG.warn("Periodic job '{}' failed", name, e);
            }
        }, millis, millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public Collection<TaskHandle<?>> activeTasks() {
        return List.copyOf(active.values());
    }

    @Override
    public int activeCount() {
        return active.size();
    }

    @Override
    public void stop() {
        LOG.debug("Stopping task service, {} task(s) still active", active.size());
        // Each cancel marks the handle CANCELLED, runs its hooks, interrupts its worker and
        // removes it from active through the listener.
        active.values().forEach(TaskHandle::cancel);
        scheduler.shutdownNow();
        // Only the worker pool is awaited, for up to 5 s.
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(SHUTDOWN_GRACE_SECONDS, TimeUnit.SECONDS)) {
                LOG.warn("Worker threads did not terminate within {}s", SHUTDOWN_GRACE_SECONDS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private <T> void execute(TaskHandle<T> handle, Callable<T> work) {
        // False when the task was cancelled before a worker picked it up.
        if (!handle.markRunning()) {
            return; // cancelled while queued
        }
        try {
            T result = work.call();
            // No effect if the task was cancelled while running; the handle stays CANCELLED.
            handle.markSucceeded(result);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Interruption is treated as cancellation; if the handle is already terminal, cancel
            // does nothing.
            handle.cancel();
        } catch (Exception | Error e) {
            LOG.debug("Task '{}' failed", handle.name(), e);
            handle.markFailed(e);
        }
    }

    private void onStateChanged(TaskHandle<?> handle) {
        // Non-terminal transitions such as RUNNING keep the handle listed but still publish an
        // event.
        if (handle.isDone()) {
            active.remove(handle.id());
        }
        if (eventBus != null) {
            // Published on whichever thread made the transition: a worker, the submitter on
            // rejection, or the canceller.
            eventBus.publish(new TaskStateChangedEvent(handle, handle.state()));
        }
    }
}
