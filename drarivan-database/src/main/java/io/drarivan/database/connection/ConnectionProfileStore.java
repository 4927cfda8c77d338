package io.drarivan.database.connection;

import io.drarivan.core.config.ConfigStore;
import io.drarivan.core.event.EventBus;
import io.drarivan.core.lifecycle.Lifecycle;
import io.drarivan.utils.Strings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads, saves and indexes {@link ConnectionProfile}s, persisting them in the {@code connections}
 * document of the config store.
 *
 * <p>Passwords are written as ciphertext only; the plain password is cleared before persisting.
 *
 * <p><b>Thread safety:</b> all access is synchronised; the exposed collection is an unmodifiable
 * copy.
 */
public final class ConnectionProfileStore implements Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionProfileStore.class);

    private static final String DOCUMENT = "connections";

    private final ConfigStore configStore;
    private final CredentialVault vault;
    private final EventBus eventBus;

    /**
     * Insertion-ordered, so all() and the persisted document keep a stable order, and replacing an
     * id keeps its position. Guarded by this object's monitor.
     */
    private final Map<String, ConnectionProfile> profiles = new LinkedHashMap<>();

    /**
     * Creates a store.
     *
     * @param configStore persistence
     * @param vault       credential encryption
     * @param eventBus    change notifications
     */
    public ConnectionProfileStore(final ConfigStore configStore,
                                  final CredentialVault vault,
                                  final EventBus eventBus) {
        this.configStore = Objects.requireNonNull(configStore, "configStore");
        this.vault = Objects.requireNonNull(vault, "vault");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    }

    @Override
    public void start() {
        reload();
    }

    /**
     * Re-reads the stored profiles, decrypting the stored passwords.
     */
    public synchronized void reload() {
        // Cleared first, so profiles removed from the document also disappear from memory.
        profiles.clear();
        final ProfileList document = configStore.load(DOCUMENT, ProfileList.class, ProfileList::new);
        for (final ConnectionProfile profile : document.getConnections()) {
            // A blank ciphertext leaves the password exactly as it was loaded.
            if (Strings.isNotBlank(profile.getEncryptedPassword())) {
                profile.setPassword(vault.decrypt(profile.getEncryptedPassword()));
            }
            // If the document holds duplicate ids, the last profile wins but keeps the first one's
            // position.
            profiles.put(profile.getId(), profile);
        }
        LOG.info("Loaded {} connection profile(s)", profiles.size());
    }

    /**
     * All profiles, as copies so callers cannot mutate stored state.
     *
     * @return an unmodifiable snapshot
     */
    public synchronized List<ConnectionProfile> all() {
        final List<ConnectionProfile> copies = new ArrayList<>(profiles.size());
        for (final ConnectionProfile profile : profiles.values()) {
            copies.add(profile.copy());
        }
        return List.copyOf(copies);
    }

    /**
     * Looks up a profile by id.
     *
     * @param id profile id
     * @return a copy of the profile
     */
    public synchronized Optional<ConnectionProfile> find(final String id) {
        return Optional.ofNullable(profiles.get(id)).map(ConnectionProfile::copy);
    }

    /**
     * Looks up a profile by name, ignoring case.
     *
     * @param name the name
     * @return the first match
     */
    public synchronized Optional<ConnectionProfile> findByName(final String name) {
        // Returns the first match in stored order.
        return profiles.values().stream()
                .filter(profile -> profile.getName().equalsIgnoreCase(name))
                .findFirst()
                .map(ConnectionProfile::copy);
    }

    /**
     * Every folder name in use.
     *
     * @return sorted, distinct folder names
     */
    public synchronized List<String> folders() {
        return distinct(profile -> List.of(profile.getFolder()));
    }

    /**
     * Every location name in use.
     *
     * @return sorted, distinct location names
     */
    public synchronized List<String> locations() {
        return distinct(profile -> List.of(profile.getLocation()));
    }

    /**
     * Every project name in use.
     *
     * @return sorted, distinct project names
     */
    public synchronized List<String> projects() {
        return distinct(ConnectionProfile::getProjects);
    }

    /**
     * Profiles belonging to a given environment.
     *
     * @param environmentId an environment id
     * @return matching profiles
     */
    public synchronized List<ConnectionProfile> byEnvironment(final String environmentId) {
        return profiles.values().stream()
                .filter(profile -> profile.getEnvironmentId().equals(environmentId))
                .map(ConnectionProfile::copy)
                .toList();
    }

    /** Collects every non-blank value an extractor yields from every saved profile, once each. */
    private List<String> distinct(final Function<ConnectionProfile, List<String>> extractor) {
        // A case-insensitive set keeps the first spelling it sees and sorts ignoring case.
        // Example: "Prod", " prod" and "Dev" give ["Dev", "Prod"].
        final TreeSet<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (final ConnectionProfile profile : profiles.values()) {
            for (final String value : extractor.apply(profile)) {
                if (Strings.isNotBlank(value)) {
                    values.add(value.strip());
                }
            }
        }
        return List.copyOf(values);
    }

    /**
     * Saves a profile, creating it or replacing the profile with the same id, and persists the file.
     *
     * @param profile the profile to save
     * @return the saved copy (with the encrypted password set)
     */
    public synchronized ConnectionProfile save(final ConnectionProfile profile) {
        Objects.requireNonNull(profile, "profile");
        // Works on a copy, so changes the caller makes later never reach the stored profile.
        final ConnectionProfile stored = profile.copy();
        stored.setUpdatedAt(Instant.now());
        if (stored.isSavePassword()) {
            // Re-encrypted from the plain password on every save. With saving turned off, only the
            // ciphertext is cleared.
            stored.setEncryptedPassword(vault.encrypt(stored.getPassword()));
        } else {
            stored.setEncryptedPassword("");
        }
        profiles.put(stored.getId(), stored);
        persist();
        publishChange();
        // The returned copy still holds the plain password; only the persisted document omits it.
        return stored.copy();
    }

    /**
     * Deletes a profile.
     *
     * @param id the profile id
     * @return {@code true} if it existed
     */
    public synchronized boolean delete(final String id) {
        if (profiles.remove(id) == null) {
            return false;
        }
        persist();
        publishChange();
        return true;
    }

    /**
     * Records that a profile has just been used to connect.
     *
     * @param id the profile id
     */
    public synchronized void markConnected(final String id) {
        final ConnectionProfile profile = profiles.get(id);
        if (profile == null) {
            return;
        }
        // Only a timestamp changes, so no change event is published.
        profile.setLastConnectedAt(Instant.now());
        persist();
    }

    /**
     * Callers hold the store's lock, so the map does not change while it is written out.
     */
    private void persist() {
        final List<ConnectionProfile> serialisable = new ArrayList<>(profiles.size());
        for (final ConnectionProfile profile : profiles.values()) {
            final ConnectionProfile copy = profile.copy();
            // Never write the plaintext password.
            copy.setPassword("");
            serialisable.add(copy);
        }
        configStore.save(DOCUMENT, new ProfileList(serialisable));
    }

    private void publishChange() {
        eventBus.publish(new ConnectionProfilesChangedEvent());
    }

    /**
     * Persisted wrapper around the profile list.
     */
    public static final class ProfileList {

        private List<ConnectionProfile> connections = new ArrayList<>();

        public ProfileList() {
        }

        /**
         * @param connections the profiles
         */
        public ProfileList(final List<ConnectionProfile> connections) {
            // Copied so later changes to the caller's list do not alter the document.
            this.connections = new ArrayList<>(connections);
        }

        /** @return the stored profiles */
        public List<ConnectionProfile> getConnections() {
            return connections;
        }

        /** @param connections the profiles */
        public void setConnections(final List<ConnectionProfile> connections) {
            // A null list, for example from a document without the field, becomes empty so reload
            // can iterate it.
            this.connections = connections == null ? new ArrayList<>() : connections;
        }
    }
}
