package io.drarivan.core;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A small service locator. Services can be registered as eager instances or
 * as lazily created singletons (created on first lookup).
 *
 * <p>Lookup is by the service interface type.</p>
 */
public interface ServiceRegistry {

    /** Registers an eagerly available service instance. */
    <T> void register(Class<T> type, T instance);

    /**
     * Registers a lazily created singleton service. The supplier is invoked on
     * the first {@link #find(Class)}/{@link #require(Class)} call.
     */
    <T> void registerLazy(Class<T> type, Supplier<? extends T> factory);

    /** Removes a registration (eager or lazy). */
    <T> Optional<T> unregister(Class<T> type);

    /** Resolves a service, creating it on first access if registered lazily. */
    <T> Optional<T> find(Class<T> type);

    /**
     * Resolves a mandatory service.
     *
     * @throws DrarivanException if no service of that type is registered
     */
    <T> T require(Class<T> type);

    /** Whether a service for the given type is registered (eager or lazy). */
    boolean contains(Class<?> type);

    /** Types currently registered. */
    Collection<Class<?>> registeredTypes();
}
