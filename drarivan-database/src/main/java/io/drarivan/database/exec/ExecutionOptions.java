package io.drarivan.database.exec;

/**
 * The knobs that shape an execution.
 *
 * <p>Kept separate from {@link ExecutionResult} so that the same statement can be
 * run with different limits.
 */
public record ExecutionOptions(
        int pageSize,
        int fetchSize,
        int timeoutSeconds,
        int maxRows,
        boolean quiet
) {

    /** Convenience constructor for a statement that keeps its status messages. */
    public ExecutionOptions(int pageSize, int fetchSize, int timeoutSeconds, int maxRows) {
        this(pageSize, fetchSize, timeoutSeconds, maxRows, false);
    }

    public ExecutionOptions {
        // Zero or negative page and fetch sizes fall back to 200 and 500. Negative timeouts and
        // row limits become 0, meaning none.
        pageSize       = pageSize  <= 0 ? 200 : pageSize;
        fetchSize      = fetchSize <= 0 ? 500 : fetchSize;
        timeoutSeconds = Math.max(0, timeoutSeconds);
        maxRows        = Math.max(0, maxRows);
    }

    /** Defaults of two hundred rows per page, no timeout and no row limit. */
    public static ExecutionOptions defaults() {
        // These are the same values the constructor picks for zeros.
        return new ExecutionOptions(200, 500, 0, 0);
    }

    /** The same options with status messages suppressed. */
    public ExecutionOptions quietly() {
        return new ExecutionOptions(pageSize, fetchSize, timeoutSeconds, maxRows, true);
    }
}
