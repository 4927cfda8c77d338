package io.drarivan.core.event;

import java.util.function.Consumer;

/**
 * A thread-safe, type-keyed publish/subscribe bus.
 *
 * <p>Components communicate by publishing events and by subscribing to the
 * event classes they care about. Listeners are invoked synchronously on
 * the publishing thread. Implementations isolate listener
 * failures: a faulted listener is logged and skipped so one bad subscriber can
 * never abort delivery to others.
 *
 * <p>Subscribing returns a {@link Subscription}; closing it removes the listener.
 * Events are plain objects &mdash; there is no required marker interface.
 */
public interface EventBus {

    /**
     * Subscribes {@code listener} to events of {@code eventType}.
     * Registering multiple listeners for the same type delivers the event to all
     * of them, in registration order.
     *
     * @param eventType the event class to listen for
     * @param listener  invoked for every event of that type
     * @param <E>       the event type
     * @return a handle that removes the listener when closed
     */
    <E> Subscription subscribe(Class<E> eventType, Consumer<? super E> listener);

    /**
     * Publishes an event to every listener registered for its class or one of
     * its supertypes.
     *
     * @param event the event to deliver; must not be {@code null}
     */
    void publish(Object event);
}
