package io.drarivan.database.exec;

import java.util.Locale;
import java.util.Set;

/**
 * Pure classification by leading keyword: does this statement write, and is it a
 * schema change.
 */
public final class StatementKind {

    /** Everything that changes data or schema.
     *
     * <p>{@code CALL}/{@code EXEC}/{@code EXECUTE} are included deliberately despite being
     * heuristic: their behaviour depends on a body the keyword does not describe, so they
     * are treated as writes.
     */
    private static final Set<String> WRITES = Set.of(
            "INSERT", "UPDATE", "DELETE", "MERGE", "UPSERT", "REPLACE",
            "TRUNCATE",
            "CREATE", "ALTER", "DROP", "RENAME", "COMMENT",
            "GRANT", "REVOKE", "DENY",
            "CALL", "EXEC", "EXECUTE");

    /** Recorded alongside writes, though not writes themselves. */
    private static final Set<String> ALSO_RECORDED = Set.of(
            "COMMIT", "ROLLBACK", "SAVEPOINT", "SET");

    private StatementKind() {}

    /** Schema-changing statements (DDL). */
    private static final Set<String> SCHEMA = Set.of(
            "CREATE", "ALTER", "DROP", "RENAME", "COMMENT", "GRANT", "REVOKE", "DENY", "TRUNCATE");

    /** True only for statements that change the schema (DDL). */
    public static boolean isSchemaChange(String sql) {
        // Every SCHEMA keyword is also in WRITES, so a schema change always counts as a write.
        return SCHEMA.contains(leadingKeyword(sql));
    }

    /** True for statements that change data or schema. */
    public static boolean isWrite(String sql) {
        return WRITES.contains(leadingKeyword(sql));
    }

    /** True only for row writes — not DDL. */
    public static boolean changesRows(String sql) {
        // This leaves the row-writing keywords plus CALL, EXEC and EXECUTE.
        return isWrite(sql) && !isSchemaChange(sql);
    }

    /** Does this belong in the history? Wider than {@link #isWrite} on purpose. */
    public static boolean isRecordable(String sql) {
        String keyword = leadingKeyword(sql);
        return WRITES.contains(keyword) || ALSO_RECORDED.contains(keyword);
    }

    /**
     * The first keyword, uppercased, skipping leading whitespace and comments.
     * Returns {@code ""} for null or blank input.
     */
    public static String leadingKeyword(String sql) {
        if (sql == null) {
            return "";
        }
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                // A line comment with no newline consumes the rest of the text, leaving "" as the
                // keyword.
                int eol = sql.indexOf('\n', i);
                i = eol < 0 ? sql.length() : eol + 1;
            } else if (c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                // An unterminated block comment also consumes the rest, leaving "".
                i = end < 0 ? sql.length() : end + 2;
            } else {
                break;
            }
        }
        int start = i;
        // Only letters are taken, so text opening with "(" yields "" and a query starting WITH
        // yields "WITH"; neither is a write.
        while (i < sql.length() && Character.isLetter(sql.charAt(i))) {
            i++;
        }
        // Locale.ROOT keeps the uppercasing fixed whatever the default locale, so "insert" becomes
        // "INSERT" everywhere.
        return sql.substring(start, i).toUpperCase(Locale.ROOT);
    }
}
