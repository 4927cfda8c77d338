package io.drarivan.query.where;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A handful of conditions to add to a query, so a habit becomes something the
 * editor does rather than something you remember.
 *
 * <p>Each condition is applied to the table that actually has the column. A
 * condition on a column that appears in two tables is skipped rather than guessed at.
 */
public final class DefaultWhere {

    /** One condition, as the note gives it: {@code IsDeleted = 0}. */
    public record Rule(String column, String condition) {
    }

    /** What was added, and anything skipped and why. */
    public record Applied(String sql, List<String> added, List<String> skipped) {

        public Applied {
            // The copies keep an Applied unchanged by later edits to the lists passed in.
            added = List.copyOf(added);
            skipped = List.copyOf(skipped);
        }

        public boolean changed() {
            return !added.isEmpty();
        }
    }

    private DefaultWhere() {
    }

    /** Reads a block of notes, one condition per line. */
    public static List<Rule> parse(String block) {
        List<Rule> rules = new ArrayList<>();

        if (block == null) {
            return rules;
        }

        // Accepts both LF and CRLF line endings.
        for (String raw : block.split("\r?\n")) {
            String line = raw.strip();

            if (line.isEmpty() || line.startsWith("--")) {
                continue;
            }

            // Dots are accepted, so s.IsDeleted = 0 gives the column s.IsDeleted, which then has
            // to equal a name from columnsOf to apply.
            String column = leadingIdentifier(line);

            // The whole line is kept as the condition; a line that is only a column name has
            // nothing to add.
            if (!column.isEmpty() && line.length() > column.length()) {
                rules.add(new Rule(column, line));
            }
        }

        return rules;
    }

    /**
     * The lines {@link #parse} passes over: ones that do not start with a column
     * name, and ones that are nothing but a column name.
     */
    public static List<String> problems(String block) {
        List<String> out = new ArrayList<>();

        if (block == null) {
            return out;
        }

        for (String raw : block.split("\r?\n")) {
            String line = raw.strip();

            if (line.isEmpty() || line.startsWith("--")) {
                continue;
            }

            String column = leadingIdentifier(line);

            if (column.isEmpty()) {
                out.add("'" + line + "' does not start with a column name");
            } else if (line.length() == column.length()) {
                out.add("'" + line + "' names a column but says nothing about it");
            }
        }

        return out;
    }

    /**
     * Adds the conditions that fit, using the {@link QueryShape} scan to find the
     * tables read and where the condition goes.
     */
    public static Applied apply(String sql, List<Rule> rules, Function<String, List<String>> columnsOf) {
        List<String> added = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        // A null sql comes back as null, with nothing added.
        if (sql == null || rules.isEmpty()) {
            return new Applied(sql, added, skipped);
        }

        QueryShape shape = QueryShape.of(sql).orElse(null);

        if (shape == null) {
            return new Applied(sql, added, skipped);
        }

        // This is decided once for the query, so with a join every added condition carries its
        // table's alias.
        boolean qualify = shape.sources().size() > 1;

        for (Rule rule : rules) {
            List<QueryShape.Source> holders = holdersOf(rule, shape, columnsOf);

            // A rule whose column no table has is dropped without a note in skipped.
            if (holders.isEmpty()) {
                continue;
            }

            if (holders.size() > 1) {
                skipped.add(rule.column() + " is in " + holders.size() + " of the tables read, so it was left alone");
                continue;
            }

            // Qualify only when more than one table is read — otherwise the
            // condition reads the same as the one the person wrote.
            added.add(qualify ? qualified(rule, holders.get(0).alias()) : rule.condition());
        }

        if (added.isEmpty()) {
            return new Applied(sql, added, skipped);
        }

        return new Applied(write(sql, shape, added), added, skipped);
    }

    private static List<QueryShape.Source> holdersOf(Rule rule, QueryShape shape,
            Function<String, List<String>> columnsOf) {
        List<QueryShape.Source> holders = new ArrayList<>();

        for (QueryShape.Source source : shape.sources()) {
            List<String> columns = columnsOf.apply(source.table());

            // Column names are compared ignoring case; columnsOf is called once per table for
            // every rule.
            if (columns.stream().anyMatch(column -> column.equalsIgnoreCase(rule.column()))) {
                holders.add(source);
            }
        }

        return holders;
    }

    private static String qualified(Rule rule, String alias) {
        // Only the front is prefixed: alias s and IsDeleted = 0 give s.IsDeleted = 0.
        return alias + "." + rule.condition();
    }

    private static String write(String sql, QueryShape shape, List<String> added) {
        // A condition with an OR of its own is bracketed, so the ANDs around it cannot split it.
        String extra = String.join(" AND ", added.stream()
                .map(condition -> SqlScan.blankOutText(condition).matches("(?is).*\\bOR\\b.*")
                        ? "(" + condition + ")" : condition)
                .toList());

        if (shape.hasWhere()) {
            String where = sql.substring(shape.conditionStart(), shape.conditionEnd());

            // The existing conditions are bracketed so an OR among them cannot absorb the added
            // ones: a = 1 OR b = 2 becomes (a = 1 OR b = 2) AND IsDeleted = 0.
            return sql.substring(0, shape.conditionStart())
                    + " (" + where.strip() + ")\n   AND " + extra
                    + onOwnLine(sql.substring(shape.conditionEnd()));
        }

        // With no WHERE, the new one goes where the FROM list ends.
        return sql.substring(0, shape.insertAt()).stripTrailing()
                + "\n WHERE " + extra + onOwnLine(sql.substring(shape.insertAt()));
    }

    /** Whatever followed the conditions, moved to its own line; a trailing semicolon stays on the line. */
    private static String onOwnLine(String rest) {
        String tail = rest.stripLeading();

        if (!tail.isEmpty() && !tail.startsWith(";")) {
            tail = "\n " + tail;
        }

        return tail;
    }

    /** The column name at the front of a note line: {@code IsDeleted = 0} -> {@code IsDeleted}. */
    private static String leadingIdentifier(String line) {
        int i = 0;

        while (i < line.length()) {
            char c = line.charAt(i);

            if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.') {
                i++;
            } else {
                break;
            }
        }

        return line.substring(0, i);
    }
}
