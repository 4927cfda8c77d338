package io.drarivan.database.exec;

import io.drarivan.utils.HumanReadable;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * The outcome of running one statement, together with the read position if the
 * statement produced rows.
 *
 * <p>A query leaves its {@link #cursor open}, so further pages can be fetched
 * from it.
 */
public record ExecutionResult(
        String statement,
        SqlOutcome outcome,
        ResultCursor cursor,
        ResultPage firstPage,
        long updateCount,
        Duration executionTime,
        Duration fetchTime,
        List<String> warnings
) {

    public ExecutionResult {
        // Null warnings become an empty list, and others are copied. A null first page becomes an
        // empty one, so message() can always call size().
        warnings  = warnings  == null ? List.of()                : List.copyOf(warnings);
        firstPage = firstPage == null ? ResultPage.empty()       : firstPage;
    }

    public boolean hasRows() {
        return outcome == SqlOutcome.ROWS;
    }

    /**
     * A row-changing statement that matched no row.
     *
     * @see StatementKind#changesRows(String)
     */
    public boolean changedNothing() {
        // A zero count only means "changed nothing" for a statement StatementKind reports as
        // changing rows.
        return outcome == SqlOutcome.UPDATE_COUNT
                && updateCount == 0
                && StatementKind.changesRows(statement);
    }

    public Optional<ResultCursor> openCursor() {
        return Optional.ofNullable(cursor);
    }

    /** Execution and fetch together. */
    public Duration totalTime() {
        // Both durations must be non-null.
        return executionTime.plus(fetchTime);
    }

    /** A one-line description of the outcome. */
    public String message() {
        return switch (outcome) {
            case ROWS -> {
                // The first page's size is only a lower bound until the cursor is exhausted. A
                // 200-row page of a larger result reads "200+ rows", and so does a result with no
                // cursor.
                String count = cursor != null && cursor.isExhausted()
                        ? HumanReadable.count(firstPage.size()) + " rows"
                        : HumanReadable.count(firstPage.size()) + "+ rows";
                yield count + " in " + HumanReadable.duration(totalTime());
            }
            // Singular only for exactly 1.
            case UPDATE_COUNT -> HumanReadable.count(updateCount)
                    + (updateCount == 1 ? " row affected" : " rows affected")
                    + " in " + HumanReadable.duration(totalTime());
            case NO_RESULT -> "Statement completed in " + HumanReadable.duration(totalTime());
        };
    }
}
