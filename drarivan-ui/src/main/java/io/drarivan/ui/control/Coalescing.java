package io.drarivan.ui.control;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Collapses a stream of values so that only the newest one is processed, even when it arrives
 * from a background thread and far faster than it can be worth handling.
 *
 * <p>
 * The shape is a single holder and a single pending flush. A value written to an already pending
 * holder is not queued behind its predecessors: it replaces them. Whatever is in the holder when
 * the flush runs is what gets shown, so the latest value is always delivered.
 * </p>
 *
 * @param <T> the type of the values coalesced
 */
public final class Coalescing<T> implements Consumer<T> {

    private final AtomicReference<T> latest = new AtomicReference<>();
    private final Consumer<T> show;
    private final Consumer<Runnable> dispatcher;

    /**
     * Creates a coalescer that delivers to the FX thread.
     *
     * @param show the consumer, called on the FX thread with the newest value
     */
    public Coalescing(Consumer<T> show) {
        this(show, Platform::runLater);
    }

    /** Creates a coalescer with an explicit dispatcher, so the logic can run without the FX thread. */
    Coalescing(Consumer<T> show, Consumer<Runnable> dispatcher) {
        this.show = show;
        this.dispatcher = dispatcher;
    }

    /**
     * Offers a value. Safe to call from any thread, as often as the caller wishes.
     *
     * @param value the newest value; {@code null} is ignored rather than queued
     */
    @Override
    public void accept(T value) {
        // Null marks the holder as empty, so it cannot travel as a value.
        if (value == null) {
            return;
        }
        // Only the caller that finds the holder empty schedules a flush. Later callers just
        // overwrite the value that flush will pick up.
        if (latest.getAndSet(value) == null) {
            // The holder was empty, so there is no flush pending: this value owns one.
            dispatcher.accept(() -> {
                // Emptying the holder re-arms it: a value accepted from here on schedules a new
                // flush instead of being lost.
                var current = latest.getAndSet(null);
                if (current != null) {
                    show.accept(current);
                }
            });
        }
    }
}
