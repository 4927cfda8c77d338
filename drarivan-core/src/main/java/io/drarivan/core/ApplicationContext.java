package io.drarivan.core;

import io.drarivan.core.config.AppPaths;
import io.drarivan.core.event.EventBus;
import io.drarivan.core.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The runtime container of a running Drarivan instance: configuration paths,
 * the event bus and all managed services.
 *
 * <p>Services can be registered eagerly ({@link #register}) or lazily
 * ({@link #registerLazy}). Every registered instance that implements
 * {@link Lifecycle} is started (in global {@code priority()} order) when the
 * context starts and stopped when the context closes.</p>
 */
public final class ApplicationContext implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationContext.class);

    private final DefaultServiceRegistry registry = new DefaultServiceRegistry();
    /**
     * Copy-on-write because a lazy factory can call manage() while start() or close() iterate a
     * snapshot of this list.
     */
    private final List<Lifecycle> managed = new CopyOnWriteArrayList<>();
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AppPaths paths;
    private final EventBus eventBus;

    public ApplicationContext(AppPaths paths, EventBus eventBus) {
        this.paths = Objects.requireNonNull(paths, "paths");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
        // These two go straight into the registry, not through register(), so they are never
        // managed as Lifecycle; registering either type again throws IllegalStateException.
        registry.register(AppPaths.class, paths);
        registry.register(EventBus.class, eventBus);
    }

    public AppPaths paths() {
        return paths;
    }

    public EventBus events() {
        return eventBus;
    }

    public ServiceRegistry services() {
        return registry;
    }

    /** Registers an already created service instance; started immediately if the context is running. */
    public <T, I extends T> I register(Class<T> type, I instance) {
        registry.register(type, instance);
        manage(instance);
        return instance;
    }

    /** Registers a lazily created service; it is instantiated (and managed) on first lookup. */
    public <T> void registerLazy(Class<T> type, Supplier<? extends T> factory) {
        // manage() runs only when the registry calls this factory on first lookup, so a lazy
        // service that is never looked up is neither started nor stopped.
        registry.registerLazy(type, () -> {
            T instance = factory.get();
            manage(instance);
            return instance;
        });
    }

    public <T> Optional<T> find(Class<T> type) {
        return registry.find(type);
    }

    public <T> T require(Class<T> type) {
        return registry.require(type);
    }

    /**
     * Starts all {@link Lifecycle} services in priority order. Idempotent.
     * If a service fails, already started services are stopped again and the
     * failure is rethrown wrapped in an {@link DrarivanException}.
     */
    public void start() {
        // Only the first caller runs the startup loop; repeated or concurrent calls return at
        // once.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        List<Lifecycle> ordered = new ArrayList<>(managed);
        // A sorted copy leaves managed in registration order for close(). The sort is stable, so
        // equal priorities start in registration order.
        ordered.sort(Comparator.comparingInt(Lifecycle::priority));
        List<Lifecycle> completed = new ArrayList<>(ordered.size());
        for (Lifecycle service : ordered) {
            try {
                LOG.debug("Starting {}", service.getClass().getSimpleName());
                service.start();
                completed.add(service);
            } catch (RuntimeException e) {
                LOG.error("Service {} failed to start, rolling back", service.getClass().getName(), e);
                // Only services whose start() returned are stopped, newest first; the failing
                // service gets no stop() call.
                stopAll(completed);
                // Reset so start() may be retried after a failed startup.
                started.set(false);
                throw new DrarivanException("Startup failed in " + service.getClass().getSimpleName(), e);
            }
        }
        LOG.info("Application context started with {} managed service(s)", completed.size());
    }

    public boolean isStarted() {
        return started.get() && !closed.get();
    }

    /** Stops all {@link Lifecycle} services in reverse registration order. Idempotent. */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Stopping ignores priority: reverse order of being managed, the snapshot taken after
        // closed is set.
        stopAll(new ArrayList<>(managed));
        managed.clear();
        LOG.info("Application context stopped");
    }

    private void manage(Object instance) {
        if (instance instanceof Lifecycle service) {
            managed.add(service);
            // Services managed after startup start at once; an exception from start() reaches the
            // caller of register() or find(), with the instance already registered and in managed.
            if (started.get() && !closed.get()) {
                service.start();
            }
        }
    }

    private static void stopAll(List<Lifecycle> services) {
        for (int i = services.size() - 1; i >= 0; i--) {
            Lifecycle service = services.get(i);
            try {
                service.stop();
            } catch (RuntimeException e) {
                LOG.warn("Service {} failed to stop cleanly", service.getClass().getName(), e);
            }
        }
    }
}
