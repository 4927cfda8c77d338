package io.drarivan.database.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole question asked of a database: a set of {@link SearchTerm terms}, how they combine, and
 * which tables are worth asking.
 *
 * <p>Terms are combined with {@code OR}, or with {@code AND} when {@code matchAll} is set. Terms
 * that are not complete are dropped.</p>
 */
public record SearchCriteria(List<SearchTerm> terms,
                              boolean matchAll,
                              String tables,
                              boolean includeViews,
                              int countUpTo) {

    /** Rows are counted only up to this many unless another positive limit is given. */
    public static final int DEFAULT_COUNT_UP_TO = 1000;

    public SearchCriteria {
        // Incomplete terms are dropped silently, so criteria made only of half-filled terms are
        // empty, and problems() never reports such terms one by one.
        terms = terms == null ? List.of()
                : terms.stream().filter(SearchTerm::isComplete).toList();
        tables = tables == null ? "" : tables.strip();
        // Zero or a negative limit means the default, 1000.
        countUpTo = countUpTo <= 0 ? DEFAULT_COUNT_UP_TO : countUpTo;
    }

    /** Convenience: a criteria of terms over all tables, no views, the default count limit. */
    public static SearchCriteria of(boolean matchAll, SearchTerm... terms) {
        return new SearchCriteria(List.of(terms), matchAll, "", false, DEFAULT_COUNT_UP_TO);
    }

    public boolean isEmpty() {
        return terms.isEmpty();
    }

    /** Problems that would make running impossible; empty when the criteria can run. */
    public List<String> problems() {
        List<String> all = new ArrayList<>();
        if (terms.isEmpty()) {
            all.add("Nothing to look for: add a term.");
            return all;
        }
        for (int i = 0; i < terms.size(); i++) {
            // Numbered from 1 over the kept terms, so after a dropped term the numbers shift from
            // the order in which the terms were given.
            int number = i + 1;
            terms.get(i).problem().ifPresent(p -> all.add("Term " + number + ": " + p));
        }
        return all;
    }
}
