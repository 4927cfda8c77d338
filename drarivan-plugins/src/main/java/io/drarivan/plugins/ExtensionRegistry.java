package io.drarivan.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of plugin contributions, indexed by {@link ExtensionPoint}.
 *
 * <p>Every contribution records the object that owns it, so all extensions
 * can be removed at once when their owner stops.
 */
public final class ExtensionRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(ExtensionRegistry.class);

    /** Owner recorded for core-owned contributions made directly on the registry. */
    public static final Object CORE_OWNER = "core";

    /**
     * The extension is stored as Object. register checks its type, so the cast in extensions()
     * succeeds.
     */
    private record Registration(Object extension, Object owner) {}

    /**
     * Copy-on-write lists let extensions() iterate over a snapshot while other threads register or
     * unregister. Lists emptied by unregisterOwner stay in the map.
     */
    private final Map<ExtensionPoint<?>, CopyOnWriteArrayList<Registration>> contributions =
            new ConcurrentHashMap<>();

    /**
     * Register an extension at a point. The extension must be an instance of
     * the point's type.
     */
    public <T> void register(ExtensionPoint<T> point, T extension, Object owner) {
        Objects.requireNonNull(point, "point");
        Objects.requireNonNull(extension, "extension");
        // The type is checked at runtime because generics are erased, and a raw-typed caller could
        // otherwise pass any object.
        if (!point.type().isInstance(extension)) {
            throw new IllegalArgumentException(
                    extension.getClass().getName() + " is not a " + point.type().getName());
        }
        contributions.computeIfAbsent(point, key -> new CopyOnWriteArrayList<>())
                .add(new Registration(extension, Objects.requireNonNull(owner, "owner")));
        LOG.debug("Extension {} registered at {}", extension.getClass().getSimpleName(), point.id());
    }

    /** All extensions at a point, in registration order. */
    public <T> List<T> extensions(ExtensionPoint<T> point) {
        CopyOnWriteArrayList<Registration> registered = contributions.get(point);
        if (registered == null || registered.isEmpty()) {
            return List.of();
        }
        List<T> result = new ArrayList<>(registered.size());
        for (Registration registration : registered) {
            result.add(point.type().cast(registration.extension()));
        }
        // The copy is immutable, so callers cannot change the registry through the returned list.
        return List.copyOf(result);
    }

    /** Remove every contribution made by the given owner and return how many were removed. */
    public int unregisterOwner(Object owner) {
        int removed = 0;
        for (CopyOnWriteArrayList<Registration> registered : contributions.values()) {
            // Owners are matched by identity, not equals. register rejects a null owner, so
            // unregisterOwner(null) removes nothing.
            List<Registration> owned = registered.stream()
                    .filter(registration -> registration.owner() == owner)
                    .toList();
            if (!owned.isEmpty()) {
                registered.removeAll(owned);
                removed += owned.size();
            }
        }
        return removed;
    }

    /** Points that currently have at least one contribution. */
    public List<ExtensionPoint<?>> occupiedPoints() {
        // Points left with empty lists after unregisterOwner are skipped.
        return contributions.entrySet().stream()
                .filter(entry -> !entry.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .toList();
    }
}
