/*
 * Keeps eager instances and not-yet-created lazy factories in two concurrent maps keyed by the
 * lookup type, plus an insertion-ordered set of all registered types guarded by its own lock.
 * Registration refuses a type already present in either map. Lookup returns a stored instance
 * directly; otherwise it runs the factory once under the registry's monitor, stores the result as
 * an instance and drops the factory. Unregistering clears the type from all three collections.
 */
package io.drarivan.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Thread-safe {@link ServiceRegistry} with support for eager instances and
 * lazily created services. Registration order is preserved (see
 * {@link #registrationOrder()}).
 */
public final class DefaultServiceRegistry implements ServiceRegistry {

    /**
     * Holds eager instances and lazy services that find has already created.
     */
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    /**
     * Lazy factories still waiting for their first lookup; find removes an entry only after its
     * instance is in instances, so contains stays true throughout.
     */
    private final Map<Class<?>, Supplier<?>> factories = new ConcurrentHashMap<>();
    /**
     * LinkedHashSet is not thread-safe, so every access synchronizes on it; a type that is removed
     * and registered again moves to the end.
     */
    private final Collection<Class<?>> order = new LinkedHashSet<>();

    @Override
    public <T> void register(Class<T> type, T instance) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(instance, "instance");
        // Throws IllegalStateException for a type already registered eagerly or lazily.
        requireFree(type);
        instances.put(type, instance);
        synchronized (order) {
            order.add(type);
        }
    }

    @Override
    public <T> void registerLazy(Class<T> type, Supplier<? extends T> factory) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(factory, "factory");
        requireFree(type);
        factories.put(type, factory);
        synchronized (order) {
            order.add(type);
        }
    }

    @Override
    public <T> Optional<T> unregister(Class<T> type) {
        factories.remove(type);
        synchronized (order) {
            order.remove(type);
        }
        // Class.cast(null) returns null, so a lazy service that was never created yields an empty
        // Optional.
        return Optional.ofNullable(type.cast(instances.remove(type)));
    }

    @Override
    public <T> Optional<T> find(Class<T> type) {
        Objects.requireNonNull(type, "type");
        Object existing = instances.get(type);
        if (existing != null) {
            return Optional.of(type.cast(existing));
        }
        // Lock-free fast path: no instance and no factory means the type is unknown.
        if (!factories.containsKey(type)) {
            return Optional.empty();
        }
        synchronized (this) {
            // double-checked: another thread may have materialized the service
            existing = instances.get(type);
            if (existing != null) {
                return Optional.of(type.cast(existing));
            }
            // The factory stays registered until its instance is stored; the lock and the check above
            // make it run at most once per type.
            Supplier<?> factory = factories.get(type);
            if (factory == null) {
                return Optional.empty();
            }
            // The factory runs while holding this registry's monitor; if it throws or returns
            // null, the factory stays registered and the next lookup tries again.
            Object created = factory.get();
            if (created == null) {
                throw new DrarivanException("Factory for " + type.getName() + " returned null");
            }
            // Throws ClassCastException if the factory produced an object of another type.
            T instance = type.cast(created);
            instances.put(type, instance);
            factories.remove(type);
            return Optional.of(instance);
        }
    }

    @Override
    public <T> T require(Class<T> type) {
        return find(type).orElseThrow(() ->
            new DrarivanException("No service registered for " + type.getName()));
    }

    @Override
    public boolean contains(Class<?> type) {
        return instances.containsKey(type) || factories.containsKey(type);
    }

    @Override
    public Collection<Class<?>> registeredTypes() {
        synchronized (order) {
            // Immutable snapshot, unlike registrationOrder, which returns a mutable copy.
            return List.copyOf(order);
        }
    }

    /** Snapshot of the registration order. */
    List<Class<?>> registrationOrder() {
        synchronized (order) {
            return new ArrayList<>(order);
        }
    }

    private void requireFree(Class<?> type) {
        if (contains(type)) {
            throw new IllegalStateException("Service already registered: " + type.getName());
        }
    }
}
