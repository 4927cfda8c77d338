package io.drarivan.core.concurrent;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle to a unit of background work. Exposes observable state, a future-like
 * result, timing and cancellation.
 *
 * <p>Cancellation is cooperative: {@link #cancel()} interrupts the carrying
 * thread (if the work is queued or blocked) and runs registered cancellation
 * hooks. Work that ignores interruption cannot be forcibly stopped.</p>
 *
 * @param <T> result type
 */
public final class TaskHandle<T> {

    private static final Logger LOG = LoggerFactory.getLogger(TaskHandle.class);

    private final long id;
    private final String name;
    private final Instant submittedAt = Instant.now();
    private final CompletableFuture<T> future = new CompletableFuture<>();
    private final List<Runnable> cancellationHooks = new CopyOnWriteArrayList<>();
    /**
     * PENDING to RUNNING to SUCCEEDED or FAILED; PENDING or RUNNING may also go to CANCELLED,
     * PENDING to FAILED on rejection. Terminal states never change.
     */
    private final AtomicReference<TaskState> state = new AtomicReference<>(TaskState.PENDING);
    private final Consumer<TaskHandle<?>> stateListener;

    private volatile Instant startedAt;
    private volatile Instant finishedAt;
    private volatile Future<?> executorFuture;

    TaskHandle(long id, String name, Consumer<TaskHandle<?>> stateListener) {
        this.id = id;
        this.name = Objects.requireNonNull(name, "name");
        this.stateListener = Objects.requireNonNull(stateListener, "stateListener");
    }

    public long id() {
        return id;
    }

    public String name() {
        return name;
    }

    public TaskState state() {
        return state.get();
    }

    public CompletableFuture<T> future() {
        return future;
    }

    public Instant submittedAt() {
        return submittedAt;
    }

    public Duration elapsed() {
        // Before start this is queue time. Submitted at t=0, started at 2 s, finished at 5 s gives
        // 3 s; cancelled while pending at 4 s gives 4 s.
        Instant from = startedAt != null ? startedAt : submittedAt;
        Instant to = finishedAt != null ? finishedAt : Instant.now();
        return Duration.between(from, to);
    }

    /** Registers an action run on cancellation (e.g. cancelling an I/O operation). */
    public void onCancel(Runnable hook) {
        cancellationHooks.add(Objects.requireNonNull(hook, "hook"));
    }

    /**
     * Requests cancellation. Returns whether the task was still running or
     * pending; {@code false} if it already reached a terminal state.
     */
    public boolean cancel() {
        // Atomic, so only one caller moves the task out of a non-terminal state; hooks and the
        // notification run once.
        TaskState previous = state.getAndUpdate(current -> current.isTerminal() ? current : TaskState.CANCELLED);
        if (previous.isTerminal()) {
            return false;
        }
        finishedAt = Instant.now();
        // Hooks run on the cancelling thread; a failing hook does not stop the rest.
        for (Runnable hook : cancellationHooks) {
            try {
                hook.run();
            } catch (RuntimeException e) {
                LOG.warn("Cancellation hook of task '{}' failed", name, e);
            }
        }
        Future<?> queued = executorFuture;
        if (queued != null) {
            // interrupts a running worker as well
            queued.cancel(true);
        }
        // if the executor future is not attached yet, attachExecutorFuture()
        // cancels it on attach and execute() skips the run
        future.cancel(true);
        notifyStateChanged();
        return true;
    }

    public boolean isCancelled() {
        return state.get() == TaskState.CANCELLED;
    }

    public boolean isDone() {
        return state.get().isTerminal();
    }

    // ----- internal transitions, invoked by the task service -----

    void attachExecutorFuture(Future<?> queued) {
        this.executorFuture = queued;
        // cancel() writes state before reading executorFuture and this writes executorFuture
        // before reading state, so at least one side cancels the executor future.
        if (state.get() == TaskState.CANCELLED) {
            // cancel() ran before the executor future was attached
            queued.cancel(true);
        }
    }

    /** Returns false if the task already left the pending state and must not run. */
    boolean markRunning() {
        // Fails once the task was cancelled or rejected, so such work never starts.
        if (!state.compareAndSet(TaskState.PENDING, TaskState.RUNNING)) {
            return false;
        }
        startedAt = Instant.now();
        notifyStateChanged();
        return true;
    }

    void markSucceeded(T value) {
        // Compare-and-set from RUNNING: a result arriving after cancel() is dropped and the future
        // stays cancelled.
        if (state.compareAndSet(TaskState.RUNNING, TaskState.SUCCEEDED)) {
            finishedAt = Instant.now();
            future.complete(value);
            notifyStateChanged();
        }
    }

    void markFailed(Throwable error) {
        if (state.compareAndSet(TaskState.RUNNING, TaskState.FAILED)) {
            finishedAt = Instant.now();
            future.completeExceptionally(error);
            notifyStateChanged();
        }
    }

    void markRejected(Throwable error) {
        // getAndUpdate keeps an earlier CANCELLED instead of overwriting it with FAILED.
        TaskState previous = state.getAndUpdate(current -> current.isTerminal() ? current : TaskState.FAILED);
        if (!previous.isTerminal()) {
            finishedAt = Instant.now();
            future.completeExceptionally(error);
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        try {
            // Listener exceptions are logged so they cannot break a state transition or the worker
            // thread.
            stateListener.accept(this);
        } catch (RuntimeException e) {
            LOG.warn("Task state listener failed for task '{}'", name, e);
        }
    }

    @Override
    public String toString() {
        return "Task[" + id + ", " + name + ", " + state.get() + "]";
    }
}
