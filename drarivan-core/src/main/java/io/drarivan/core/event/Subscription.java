package io.drarivan.core.event;

/**
 * Handle returned by {@link EventBus#subscribe}. Closing it removes the
 * listener, so a subscription can be managed with try-with-resources or released
 * explicitly via {@link #unsubscribe()}.
 */
@FunctionalInterface
public interface Subscription extends AutoCloseable {

    /** Removes the listener from the bus. Safe to call more than once. */
    void unsubscribe();

    @Override
    default void close() {
        unsubscribe();
    }
}
