package io.drarivan.query.completion;

/** What a completion suggestion is, which decides where it ranks. */
public enum CompletionKind {

    /** A column of the table in scope. */
    COLUMN,

    /** A base table. */
    TABLE,

    /** A view. */
    VIEW,

    /** A schema or database. */
    SCHEMA,

    /** A table alias declared in the statement. */
    ALIAS,

    /** A built-in SQL function. */
    FUNCTION,

    /** A SQL data type. */
    TYPE,

    /** A reserved word. */
    KEYWORD;

    /** Whether the suggestion came from the connected database rather than hard-coded vocabulary. */
    public boolean isFromDatabase() {
        // These five always rank ahead of FUNCTION, TYPE and KEYWORD. The declaration order only
        // breaks ties within each group.
        return this == COLUMN || this == TABLE || this == VIEW || this == SCHEMA || this == ALIAS;
    }
}
