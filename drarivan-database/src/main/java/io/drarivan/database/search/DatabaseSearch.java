package io.drarivan.database.search;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.database.compare.TableSelection;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.exec.ExecutionOptions;
import io.drarivan.database.exec.ExecutionResult;
import io.drarivan.database.exec.ResultCursor;
import io.drarivan.database.exec.ResultPage;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.TableInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a {@link SearchCriteria} over a real schema, table by table, and says where it found the
 * values.
 *
 * <p>The work is a count per table, reported as it happens. Per-table errors are recorded as notes
 * in the outcome rather than stopped at: searching the tables that can be read still helps, and the
 * notes name the ones that could not.</p>
 *
 * <p>Cancellation is honoured between tables, and the task handle is passed to the executor while a
 * count is running.</p>
 */
public final class DatabaseSearch {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseSearch.class);

    /** Rows per fetch while counting. */
    private static final int PAGE = 500;

    private final StatementExecutor executor;
    private final MetadataService metadata;

    public DatabaseSearch(StatementExecutor executor, MetadataService metadata) {
        this.executor = executor;
        this.metadata = metadata;
    }

    /** One table in which values were found. */
    public record TableResult(String schema, String table, long rows, boolean atLeast,
                              List<String> columns, String query) {
        public TableResult { columns = columns == null ? List.of() : List.copyOf(columns); }

        /**
         * A null or blank schema gives the bare table name.
         */
        public String qualifiedTable() { return schema == null || schema.isBlank() ? table : schema + "." + table; }
    }

    /** The outcome for the whole run. */
    public record Outcome(List<TableResult> results, int searched, int skipped, List<String> notes,
                          boolean stopped) {
        public Outcome {
            results = results == null ? List.of() : List.copyOf(results);
            notes = notes == null ? List.of() : List.copyOf(notes);
        }

        public long rows() {
            // Some results may be capped at the limit, and then this sum is only a lower bound.
            return results.stream().mapToLong(TableResult::rows).sum();
        }
    }

    /** Reports progress: table {@code current} of {@code total}, and the table being counted. */
    @FunctionalInterface
    public interface Progress {
        void at(int current, int total, String table, int found);

        /** The schema is being read; totals are not yet known. */
        default void reading(String schema) {}

        /** A table has matched; reported before the run finishes. */
        default void found(TableResult result) {}
    }

    /**
     * Searches {@code schema} of {@code catalog}, in {@code session}, for the criteria.
     *
     * @param catalog where the tables live
     * @param schema  the schema whose tables are searched
     * @param handle  the running task's handle, or null
     */
    public Outcome run(DatabaseSession session, String catalog, String schema,
                        SearchCriteria criteria, TaskHandle<?> handle, Progress progress) {
        List<TableResult> results = new ArrayList<>();
        List<String> notes = new ArrayList<>();

        // Returns before the schema is read, with nothing searched, skipped or stopped.
        if (criteria.isEmpty()) {
            return new Outcome(results, 0, 0, List.of("Nothing was searched for."), false);
        }

        progress.reading(schema);
        SchemaContents contents = metadata.schema(session, catalog, schema);
        List<TableInfo> candidates = selected(contents, criteria);

        // A typo in the list would otherwise search nothing and read as a database with no matches.
        for (String missing : TableSelection.unmatched(
                (criteria.includeViews() ? contents.tables() : contents.userTables()).stream()
                        .map(t -> t.name().name()).toList(), criteria.tables())) {
            notes.add("No table matches '" + missing + "'.");
        }

        int searched = 0;
        int skipped = 0;
        boolean stopped = false;
        for (int i = 0; i < candidates.size(); i++) {
            // Checked only before each table. A count already running when cancel arrives stops
            // through countOf's own check, and stopped is set once that count returns.
            if (handle != null && handle.isCancelled()) {
                stopped = true;
                break;
            }
            TableInfo table = candidates.get(i);
            // Reported before the probe is built, so tables that are then skipped also advance the
            // position. The last argument is the number of matching tables so far.
            progress.at(i + 1, candidates.size(), table.name().name(), results.size());

            Optional<String> probe = SearchSql.probeFor(table, criteria, session.family());
            if (probe.isEmpty()) {
                skipped++;   // no column it can look in
                continue;
            }
            // Counts every table that was probed, including those whose count then fails.
            searched++;

            try {
                Counted counted = countOf(session, catalog, probe.get(), criteria.countUpTo(), handle);
                if (handle != null && handle.isCancelled()) stopped = true;
                // A table with no matching rows is neither a result nor a note.
                if (counted.rows() > 0) {
                    TableResult found = new TableResult(table.name().schema(), table.name().name(),
                            counted.rows(), counted.capped(),
                            SearchSql.searchedColumns(table, criteria),
                            // The query that selects the matching rows.
                            SearchSql.queryFor(table, criteria, session.family()).orElse(""));
                    results.add(found);
                    progress.found(found);
                }
            } catch (RuntimeException e) {
                // One unreadable table stops no other.
                notes.add(table.name().name() + ": " + rootMessage(e));
                // The note keeps only the root message; the full trace goes to the debug log.
                LOG.debug("Cannot search {}", table.name().qualified(), e);
            }
        }
        return new Outcome(results, searched, skipped, notes, stopped);
    }

    private List<TableInfo> selected(SchemaContents contents, SearchCriteria criteria) {
        List<TableInfo> pool = criteria.includeViews() ? contents.tables() : contents.userTables();
        List<String> names = TableSelection.matching(
                pool.stream().map(t -> t.name().name()).toList(), criteria.tables());
        // Keeps the order of pool, not the order of names.
        return pool.stream().filter(t -> names.contains(t.name().name())).toList();
    }

    // ------------------------------------------------------------ counting

    private record Counted(long rows, boolean capped) {}

    /**
     * Counts the rows the probe returns by streaming them, and stops as soon as the count is past
     * the limit; the count is then reported as capped at the limit.
     */
    private Counted countOf(DatabaseSession session, String catalog, String probe,
                             int limit, TaskHandle<?> handle) {
        // Ask only for what the limit needs.
        ExecutionResult result = executor.execute(session, catalog, probe,
                new ExecutionOptions(PAGE, PAGE, 0, limit + 1), handle);
        // Without a cursor there is nothing to stream, and the table counts as no match.
        if (result.cursor() == null) return new Counted(0, false);

        long seen = 0;
        boolean cut = false;
        // The cursor is closed on break, on exhaustion and on an exception from nextPage.
        try (ResultCursor cursor = result.cursor()) {
            ResultPage page = result.firstPage();
            while (page != null && !page.rows().isEmpty()) {
                seen += page.rows().size();
                // With limit 1000 and pages of 500, two pages reach 1000, which is not past the
                // limit, so a third is read and any row in it caps the count. A cancel that comes
                // before the limit is passed marks that partial count as a lower bound.
                if (seen > limit) break;
                if (handle != null && handle.isCancelled()) { cut = true; break; }
                page = cursor.nextPage(PAGE);
            }
        }
        // Past the limit the count is the limit itself: 1500 rows seen with limit 1000 report
        // 1000, capped.
        return seen > limit ? new Counted(limit, true) : new Counted(seen, cut);
    }

    private static String rootMessage(Throwable error) {
        Throwable cause = error;
        // A cause that is its own cause ends the walk instead of looping.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        // Without a message, the class's simple name is shown, such as NullPointerException.
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }
}
