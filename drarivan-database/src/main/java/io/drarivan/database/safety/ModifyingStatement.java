package io.drarivan.database.safety;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The recognition of an {@code UPDATE} or {@code DELETE}: and, more importantly, of the WHERE
 * clause it does not have.
 *
 * <p>Recognizing the statement is not difficult. The subtlety of this class is what comes before
 * the {@code WHERE}: a {@code FROM}, {@code JOIN}, {@code OUTPUT} or {@code TOP} there means the
 * affected rows cannot be derived from the target table and the {@code WHERE} alone.</p>
 *
 * <p>In those cases the class admits defeat uniformly. It does not build a <em>likely</em> count
 * query.</p>
 */
public record ModifyingStatement(Kind kind, String table, String where) {

    public enum Kind { UPDATE, DELETE }

    /** One identifier, possibly bracketed/quoted and possibly schema-qualified. */
    private static final String PART = "(?:\\[[^\\]]+\\]|\"[^\"]+\"|`[^`]+`|[A-Za-z0-9_$#]+)";
    /**
     * Parts may be joined by dots with spaces around them, so "dbo . [Orders]" is one name and
     * reaches unquote whole.
     */
    private static final String NAME = PART + "(?:\\s*\\.\\s*" + PART + ")*";

    /** The UPDATE target, and the rest of the statement. */
    private static final Pattern UPDATE = Pattern.compile(
            "^\\s*UPDATE\\s+(" + NAME + ")\\s+SET\\s+(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The DELETE target, and the rest of the statement. {@code FROM} is optional. */
    private static final Pattern DELETE = Pattern.compile(
            "^\\s*DELETE\\s+(?:FROM\\s+)?(" + NAME + ")\\s*(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Clauses that, before the {@code WHERE}, make a statement unreadable and therefore its count
     * unprovable.
     */
    private static final Pattern UNREADABLE = Pattern.compile(
            "\\b(FROM|JOIN|OUTPUT|TOP)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Recognizes a modifying statement.
     *
     * @return empty when the statement is not an {@code UPDATE}/{@code DELETE}, it is malformed,
     *         or it is one of the modifying forms whose affected-row count is not trustworthy.
     */
    public static Optional<ModifyingStatement> parse(String sql) {
        if (sql == null || sql.isBlank()) {
            return Optional.empty();
        }

        // The keyword test and both patterns below see this stripped text, never the raw
        // statement.
        String clean = SqlText.withoutComments(sql).strip();
        String keyword = SqlText.leadingKeyword(clean);

        if ("UPDATE".equals(keyword)) {
            Matcher m = UPDATE.matcher(clean);
            if (!m.matches()) return Optional.empty();
            String rest = m.group(2);
            // Any FROM before the WHERE counts, a subquery's included: "UPDATE t SET a = (SELECT x
            // FROM u) WHERE ..." is rejected just like a joined update.
            if (UNREADABLE.matcher(beforeWhere(rest)).find()) return Optional.empty();
            return Optional.of(new ModifyingStatement(Kind.UPDATE,
                    SqlText.unquote(m.group(1)), whereOf(rest)));
        }
        if ("DELETE".equals(keyword)) {
            Matcher m = DELETE.matcher(clean);
            if (!m.matches()) return Optional.empty();
            // "DELETE TOP (5) FROM t" takes TOP as the target name, but its rest "(5) FROM t"
            // holds FROM, so the statement is rejected here.
            String rest = m.group(2);
            if (UNREADABLE.matcher(beforeWhere(rest)).find()) return Optional.empty();
            return Optional.of(new ModifyingStatement(Kind.DELETE,
                    SqlText.unquote(m.group(1)), whereOf(rest)));
        }
        return Optional.empty();
    }

    /** The number of rows the statement would affect. */
    public String countAffected() {
        // The stored where begins with the WHERE keyword itself; an empty one counts the whole
        // table.
        return "SELECT COUNT(*) FROM " + table + (where.isEmpty() ? "" : " " + where);
    }

    /** The rows the statement would affect, as they are. */
    public String selectAffected() {
        return "SELECT * FROM " + table + (where.isEmpty() ? "" : " " + where);
    }

    /** True when the statement would affect every row. */
    public boolean affectsEveryRow() {
        return where.isEmpty();
    }

    /** From a {@code WHERE} (inclusive) to the end of the statement; empty when there is none. */
    private static String whereOf(String rest) {
        // Takes the first whole-word WHERE, the same one indexOfWhere finds, so the inspected part
        // and the copied condition never overlap. A name such as NOWHERE does not count as a
        // WHERE.
        int w = indexOfWhere(rest);
        return w < 0 ? "" : rest.substring(w).strip();
    }

    /** The part of the statement before its {@code WHERE}, which is the part that is inspected. */
    private static String beforeWhere(String rest) {
        int w = indexOfWhere(rest);
        return w < 0 ? rest : rest.substring(0, w);
    }

    private static int indexOfWhere(String rest) {
        Matcher w = Pattern.compile("\\bWHERE\\b", Pattern.CASE_INSENSITIVE).matcher(rest);
        while (w.find()) {
            // A WHERE after an odd number of quotes lies inside a string literal.
            if (rest.substring(0, w.start()).chars().filter(c -> c == '\'').count() % 2 == 0) {
                return w.start();
            }
        }
        return -1;
    }
}
