package io.drarivan.database.exec;

/** What a statement returned. */
public enum SqlOutcome {

    /** A query. The rows arrive through the result cursor. */
    ROWS,

    /** A data or structure change. The count is in the result. */
    UPDATE_COUNT,

    /** Anything else, reported as success without a count. */
    NO_RESULT
}
