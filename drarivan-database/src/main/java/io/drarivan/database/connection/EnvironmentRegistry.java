package io.drarivan.database.connection;

import io.drarivan.core.config.ConfigStore;
import io.drarivan.core.event.EventBus;
import io.drarivan.core.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and serves the environment catalogue, seeding defaults on first run.
 *
 * <p>The catalogue is kept sorted by {@link Environment#order()}. The shipped stages can be edited,
 * reordered, removed or replaced.
 *
 * @ThreadSafety Read and write calls are synchronised.
 */
public final class EnvironmentRegistry implements Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(EnvironmentRegistry.class);

    private static final String DOCUMENT = "environments";

    private final ConfigStore configStore;

    private final Map<String, Environment> environments = new LinkedHashMap<>();

    /** Told when the catalogue changes. May be null when nothing needs to hear. */
    private final EventBus events;

    /** Creates a registry whose changes are not announced. */
    public EnvironmentRegistry(ConfigStore configStore) {
        this(configStore, null);
    }

    public EnvironmentRegistry(ConfigStore configStore, EventBus events) {
        this.events = events;
        this.configStore = Objects.requireNonNull(configStore, "configStore");
    }

    @Override
    public void start() {
        // Reload runs first so that a first run writes out whatever was loaded, which is the
        // defaults when there was no document.
        reload();
        if (!configStore.exists(DOCUMENT)) {
            persist();
        }
        LOG.info("Environment catalogue loaded with {} entries", environments.size());
    }

    /** Reloads from the stored document, discarding unsaved changes. */
    public synchronized void reload() {
        environments.clear();
        // A missing document yields the no-argument EnvironmentList, which holds the defaults.
        EnvironmentList document = configStore.load(DOCUMENT, EnvironmentList.class, EnvironmentList::new);
        // A stored but empty list also falls back to the defaults, so reload never leaves the
        // catalogue empty.
        List<Environment> loaded = document.environments().isEmpty()
                ? Environment.defaults()
                : document.environments();
        // Sorting before insertion makes the map's iteration order the display order. The stream
        // sort is stable, so equal orders keep their stored order. A repeated id keeps its first
        // slot but takes the later value.
        loaded.stream()
                .sorted(Comparator.comparingInt(Environment::order))
                .forEach(environment -> environments.put(environment.id(), environment));
    }

    /** @return the catalogue in its display order. */
    public synchronized List<Environment> all() {
        // A copy, so later changes to the catalogue do not show through to callers.
        return List.copyOf(environments.values());
    }

    /** @return the environment, or empty when it is not in the catalogue. */
    public synchronized Optional<Environment> find(String id) {
        return Optional.ofNullable(environments.get(id));
    }

    /**
     * Resolves a possibly-missing identifier, falling back to the first environment, or to
     * {@link Environment#fallback()} when the catalogue is empty.
     *
     * @param id an environment id, which may be missing
     * @return the environment, never null
     */
    public synchronized Environment resolve(String id) {
        Environment found = environments.get(id);
        if (found != null) {
            return found;
        }
        // A null or unknown id gives the first stage in display order.
        return environments.values().stream().findFirst().orElseGet(Environment::fallback);
    }

    /** Adds or replaces an environment and persists the catalogue. */
    public synchronized void save(Environment environment) {
        Objects.requireNonNull(environment, "environment");
        // A replaced entry keeps its old slot until sortInPlace puts it back in order.
        environments.put(environment.id(), environment);
        sortInPlace();
        persist();
        announce();
    }

    /**
     * Removes an environment.
     *
     * <p>Refused when it is the only one left or when it is not in the catalogue.
     *
     * @param id the environment to remove
     * @return true when it was removed
     */
    public synchronized boolean remove(String id) {
        // Keeps at least one stage, so resolve finds one without falling back.
        if (environments.size() <= 1 || !environments.containsKey(id)) {
            return false;
        }
        // No re-sort is needed, because removing an entry leaves the rest in order.
        environments.remove(id);
        persist();
        announce();
        return true;
    }

    /** Discards the catalogue and restores the defaults. */
    public synchronized void resetToDefaults() {
        environments.clear();
        // The defaults are already in order, so no sort is needed.
        Environment.defaults().forEach(environment -> environments.put(environment.id(), environment));
        persist();
        announce();
    }

    private void announce() {
        if (events != null) {
            events.publish(new EnvironmentsChangedEvent());
        }
    }

    private void sortInPlace() {
        List<Environment> sorted = new ArrayList<>(environments.values());
        sorted.sort(Comparator.comparingInt(Environment::order));
        environments.clear();
        sorted.forEach(environment -> environments.put(environment.id(), environment));
    }

    private void persist() {
        configStore.save(DOCUMENT, new EnvironmentList(new ArrayList<>(environments.values())));
    }

    /**
     * The persisted shape of the catalogue.
     *
     * @param environments the environments in display order
     */
    public record EnvironmentList(List<Environment> environments) {

        /**
         * Yields the defaults, whereas a null list yields an empty one. reload uses this when no
         * document is stored.
         */
        public EnvironmentList() {
            this(Environment.defaults());
        }

        public EnvironmentList {
            // An empty list is turned into the defaults by reload.
            environments = environments == null ? List.of() : List.copyOf(environments);
        }
    }
}
