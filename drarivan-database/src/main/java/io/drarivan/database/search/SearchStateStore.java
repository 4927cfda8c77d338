package io.drarivan.database.search;

import io.drarivan.core.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.LoggerFactory;

/**
 * Remembers what was last searched for, for each connection profile and catalog, so that it can be
 * shown again.
 *
 * <p>One search is kept per profile and catalog, the most recent first, and at most {@code KEPT}
 * searches in all. Each search keeps at most {@code RESULTS} results.</p>
 */
public final class SearchStateStore {

    /**
     * The name under which the searches are loaded and saved; under a different name none of the
     * stored ones are found.
     */
    static final String DOCUMENT = "searches";

    /** How many searches are remembered. */
    private static final int KEPT = 20;

    /** How many results of one search are remembered. */
    private static final int RESULTS = 500;

    private final ConfigStore config;

    public SearchStateStore(ConfigStore config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    /** The last search for that profile and catalog, if any has been made. */
    public Optional<SearchState> lastFor(String profileId, String catalog) {
        // findFirst gives the newest, since remember puts it first and keeps only one per profile
        // and catalog.
        return load().getSearches().stream()
                .filter(state -> state.isFor(profileId, catalog))
                .findFirst();
    }

    /** Stores the search, replacing any earlier one for the same profile and catalog. */
    public void remember(SearchState state) {
        if (state == null) return;
        // The trimmed list is set on the caller's state object, not only on what is saved.
        if (state.getResults().size() > RESULTS) {
            state.setResults(state.getResults().subList(0, RESULTS));
        }
        try {
            // Loading is inside the try, so an unreadable document also just leaves the search
            // unremembered.
            Saved saved = load();
            List<SearchState> searches = new ArrayList<>();
            searches.add(state);   // first, so that it is the one found
            // Drops the earlier entry for this profile and catalog, then keeps at most 19 others.
            // With 20 stored and a new key, the oldest is dropped.
            saved.getSearches().stream()
                    .filter(other -> !other.isFor(state.getProfileId(), state.getCatalog()))
                    .limit(KEPT - 1L)
                    .forEach(searches::add);
            saved.setSearches(searches);
            config.save(DOCUMENT, saved);
        } catch (RuntimeException e) {
            // Failing to remember a search does not fail the search.
            LoggerFactory.getLogger(SearchStateStore.class).debug("Cannot remember the last search", e);
        }
    }

    private Saved load() {
        return config.load(DOCUMENT, Saved.class, Saved::new);
    }

    /** The stored document. */
    public static final class Saved {
        private List<SearchState> searches = new ArrayList<>();
        public List<SearchState> getSearches() { return searches; }
        public void setSearches(List<SearchState> searches) {
            // Null becomes an empty list, so getSearches never returns null.
            this.searches = searches == null ? new ArrayList<>() : new ArrayList<>(searches);
        }
    }
}
