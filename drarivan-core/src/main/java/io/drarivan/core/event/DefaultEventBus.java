package io.drarivan.core.event;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link EventBus}: an in-memory, type-keyed publish/subscribe bus.
 *
 * <p>The listener map is a {@link ConcurrentHashMap} keyed by event {@link Class},
 * and each per-type listener list is a {@link CopyOnWriteArrayList}. That pairing
 * gives thread-safety and immutable-snapshot-while-iterating behaviour:
 * publishing iterates a snapshot, so a listener that subscribes or
 * unsubscribes mid-dispatch cannot corrupt the in-flight loop or throw
 * {@code ConcurrentModificationException}.
 *
 * <p>Delivery respects the class hierarchy: listeners registered for a
 * superclass or interface receive subclass/implementation events too. That is
 * implemented by testing {@link Class#isInstance(Object)} against every registered
 * key rather than by exact-type lookup, which keeps the contract simple and is
 * fine for the small listener counts an embedded application has.
 *
 * <p>One faulted listener must never take the bus or its peers down, so a
 * listener that throws is logged and dispatch continues to the rest.
 */
public final class DefaultEventBus implements EventBus {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultEventBus.class);

    /** Event class &rarr; listeners registered for that exact class. */
    private final Map<Class<?>, CopyOnWriteArrayList<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <E> Subscription subscribe(final Class<E> eventType, final Consumer<? super E> listener) {
        Objects.requireNonNull(eventType, "eventType");
        Objects.requireNonNull(listener, "listener");

        // Type-safe by construction: a Consumer<? super E> only ever sees E.
        // The raw cast to Consumer<Object> is valid (contravariance) and lets the
        // registry stay homogeneous while publish() still dispatches E values in.
        final Consumer<Object> erased = (Consumer<Object>) listener;

        // Create the register atomically, then add to the (now guaranteed) list.
        final CopyOnWriteArrayList<Consumer<Object>> registered =
                listeners.computeIfAbsent(eventType, key -> new CopyOnWriteArrayList<>());
        registered.add(erased);

        return () -> {
            final CopyOnWriteArrayList<Consumer<Object>> current = listeners.get(eventType);
            if (current != null) {
                current.remove(erased);
            }
        };
    }

    @Override
    public void publish(final Object event) {
        Objects.requireNonNull(event, "event");
        // Every key matching the event's concrete class, or any superclass/interface
        // it implements, receives the event.
        for (final Map.Entry<Class<?>, CopyOnWriteArrayList<Consumer<Object>>> entry : listeners.entrySet()) {
            if (!entry.getKey().isInstance(event)) {
                continue;
            }
            // CopyOnWriteArrayList iteration is over an immutable snapshot, so a
            // listener subscribing/unsubscribing right now cannot affect this pass.
            for (final Consumer<Object> listener : entry.getValue()) {
                dispatch(listener, event);
            }
        }
    }

    /**
     * Delivers one event to one listener, isolating the bus from misbehaving
     * listeners: a throwing listener is logged and skipped rather than
     * propagating and aborting delivery to its peers.
     */
    private void dispatch(final Consumer<Object> listener, final Object event) {
        try {
            listener.accept(event);
        } catch (final RuntimeException | Error e) {
            // Deliberately broad: one faulted listener must never unwind the
            // dispatch loop or reach the event's publisher.
            LOG.error("Event listener failed for {}", event.getClass().getName(), e);
        }
    }

    /**
     * Reports how many listeners are registered for an exact event class &mdash;
     * a diagnostic aid, also useful to verify unsubscription.
     */
    public int listenerCount(final Class<?> eventType) {
        final CopyOnWriteArrayList<Consumer<Object>> registered = listeners.get(eventType);
        return registered == null ? 0 : registered.size();
    }
}
