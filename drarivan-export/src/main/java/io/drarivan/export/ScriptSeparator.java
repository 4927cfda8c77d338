package io.drarivan.export;

import io.drarivan.database.dialect.DatabaseFamily;

/**
 * The statement separator written between statements in a SQL-script export.
 *
 * <p>The default follows the connected {@linkplain DatabaseFamily family}: SQL Server scripts run
 * under {@code GO}, Oracle and DB2 under a lone {@code /}, and everything else under {@code ;}.
 */
public enum ScriptSeparator {

    SEMICOLON("Semicolon  ;"),
    GO("GO"),
    SLASH("Slash  /");

    private final String label;

    ScriptSeparator(String label) {
        this.label = label;
    }

    /** The default separator for engines in {@code family}. */
    public static ScriptSeparator forFamily(DatabaseFamily family) {
        return switch (family) {
            case SQLSERVER -> GO;
            case ORACLE, DB2 -> SLASH;
            default -> SEMICOLON;
        };
    }

    /**
     * Render one complete statement {@code sql} followed by this separator's terminator (none for
     * {@code SEMICOLON}) and a blank line. A null or blank statement renders as the empty string.
     */
    public String after(String sql) {
        if (sql == null || sql.isBlank()) {
            return "";
        }
        // Trailing whitespace is stripped so the terminator sits right after the text. For
        // example, "SELECT 1;\n" under GO becomes "SELECT 1;\nGO\n\n".
        String s = sql.stripTrailing();
        return switch (this) {
            case SEMICOLON -> s + "\n\n";
            // Any semicolon inside the statement is kept, and GO goes on a line of its own.
            case GO -> s + "\nGO\n\n";
            // A procedural block keeps the semicolons its body needs; any other statement drops
            // those that end a line, since the slash terminates it instead.
            case SLASH -> (s.matches("(?is)\\s*(?:CREATE\\s+(?:OR\\s+REPLACE\\s+)?)?"
                    + "(?:PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE|DECLARE|BEGIN)\\b.*")
                    ? s : s.replaceAll(";(\\s*(?:\\r?\\n|$))", "$1")) + "\n/\n\n";
        };
    }

    /** Whether each statement is followed by its own terminator. */
    public boolean terminatesEachStatement() {
        return this == SLASH;
    }

    /**
     * The statement {@code sql} with its own terminator when {@link #terminatesEachStatement()},
     * otherwise unchanged.
     */
    public String statement(String sql) {
        // For SLASH, "x" renders as "x\n/\n", with the blank line from after() trimmed to one
        // newline. Other separators return sql unchanged, null included.
        return terminatesEachStatement() ? after(sql).stripTrailing() + "\n" : sql;
    }

    /** The separator line written after a multi-statement block: {@code GO} when that is the separator. */
    public String afterBlock() {
        // Non-GO separators end a block with just one newline.
        return this == GO ? "GO\n\n" : "\n";
    }

    @Override
    public String toString() {
        return label;
    }
}
