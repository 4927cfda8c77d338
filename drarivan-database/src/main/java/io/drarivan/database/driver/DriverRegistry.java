/*
 * Keeps the driver definitions in use, keyed by id. reload fills the map with the built-in
 * definitions and then lets definitions read from the config store replace or add to them; save
 * and remove change the map and write it back. Only entries that differ from a shipped definition
 * are written, so an unchanged built-in never reaches the stored document. The map is empty until
 * start or reload runs, and every reader and writer is synchronized on the registry.
 */
package io.drarivan.database.driver;

import io.drarivan.core.config.ConfigStore;
import io.drarivan.core.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of driver definitions - the built-in ones and the user-defined ones.
 *
 * <p>User definitions are stored in the config store document {@code drivers}.
 */
public final class DriverRegistry implements Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(DriverRegistry.class);
    private static final String DOCUMENT = "drivers";

    private final ConfigStore configStore;
    /**
     * Insertion order is kept: built-ins come first in BuiltInDrivers order, then new user ids. An
     * override keeps the built-in's slot, because put on an existing key does not move it.
     */
    private final Map<String, DriverDefinition> definitions = new LinkedHashMap<>();

    public DriverRegistry(ConfigStore configStore) {
        this.configStore = Objects.requireNonNull(configStore, "configStore");
    }

    @Override
    public void start() {
        reload();
    }

    /** Rebuilds the registry from built-ins and the stored definitions. */
    public synchronized void reload() {
        // Clearing first means ids that have left the stored document also leave the registry.
        definitions.clear();
        for (DriverDefinition builtIn : BuiltInDrivers.all()) {
            definitions.put(builtIn.id(), builtIn);
        }
        // A stored definition overrides a built-in with the same id.
        for (DriverDefinition stored : loadUserDefinitions()) {
            definitions.put(stored.id(), stored);
        }
        LOG.info("Driver registry loaded with {} definition(s)", definitions.size());
    }

    public synchronized List<DriverDefinition> all() {
        // Returns a copy, so callers can iterate while the registry changes.
        return List.copyOf(definitions.values());
    }

    public synchronized Optional<DriverDefinition> find(String id) {
        return Optional.ofNullable(definitions.get(id));
    }

    /** Looks a definition up by its driver class name. */
    public synchronized Optional<DriverDefinition> findByDriverClass(String driverClassName) {
        if (driverClassName == null || driverClassName.isBlank()) {
            return Optional.empty();
        }
        // The first match in map order wins, so when a built-in and a later user definition share
        // a class name, the built-in is returned.
        return definitions.values().stream()
                .filter(definition -> driverClassName.equals(definition.driverClassName()))
                .findFirst();
    }

    public synchronized void save(DriverDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        // An existing id, built-in or not, is replaced. persistUserDefinitions then stores the
        // entry unless it equals a shipped definition.
        definitions.put(definition.id(), definition);
        persistUserDefinitions();
    }

    /**
     * Removes a user-defined definition.
     *
     * @return {@code true} when something was removed; a built-in that was
     *         overridden falls back to its shipped definition and returns {@code true}
     */
    public synchronized boolean remove(String id) {
        DriverDefinition current = definitions.get(id);
        // Unknown ids and entries whose own flag marks them built-in are refused with false.
        if (current == null || current.builtIn()) {
            return false;
        }
        // When a shipped definition has the same id, the entry reverts to it rather than
        // disappearing, and the following persist drops it from the stored document.
        Optional<DriverDefinition> builtIn = BuiltInDrivers.all().stream()
                .filter(definition -> definition.id().equals(id))
                .findFirst();
        if (builtIn.isPresent()) {
            definitions.put(id, builtIn.get());
        } else {
            definitions.remove(id);
        }
        persistUserDefinitions();
        return true;
    }

    private List<DriverDefinition> loadUserDefinitions() {
        try {
            DriverDefinitionList document = configStore.load(
                    DOCUMENT, DriverDefinitionList.class, DriverDefinitionList::new);
            return document.drivers();
        } catch (RuntimeException e) {
            // A read failure is logged and treated as no user definitions, so start still
            // completes with the built-ins alone.
            LOG.error("Cannot read user driver definitions, using built-ins only", e);
            return List.of();
        }
    }

    private void persistUserDefinitions() {
        // Membership in the shipped list is tested with contains, that is with equals, so a
        // built-in changed in any field is written out as user-defined.
        List<DriverDefinition> userDefined = new ArrayList<>();
        for (DriverDefinition definition : definitions.values()) {
            if (!isShippedUnchanged(definition)) {
                userDefined.add(definition);
            }
        }
        configStore.save(DOCUMENT, new DriverDefinitionList(userDefined));
    }

    private static boolean isShippedUnchanged(DriverDefinition definition) {
        return BuiltInDrivers.all().contains(definition);
    }

    /** Serialisation wrapper for the {@code drivers} document. */
    public record DriverDefinitionList(List<DriverDefinition> drivers) {
        public DriverDefinitionList() {
            this(List.of());
        }

        /**
         * Turns a null list into an empty one and copies the rest into an unmodifiable list, so
         * drivers() never returns null. A list with a null element makes List.copyOf throw
         * NullPointerException.
         */
        public DriverDefinitionList {
            drivers = drivers == null ? List.of() : List.copyOf(drivers);
        }
    }
}
