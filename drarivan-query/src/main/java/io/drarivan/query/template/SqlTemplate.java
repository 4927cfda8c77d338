package io.drarivan.query.template;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns data into SQL, one statement per row, from a template written with {@code {0}},
 * {@code {1}} and so on — one number for each column.
 *
 * <p>Values are quoted by doubling quotes, which is the escaping standard SQL needs
 * inside a string literal.
 */
public final class SqlTemplate {

    /**
     * Only digits between braces count; {a} or { 0 } is left as ordinary text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

    private SqlTemplate() {
    }

    /** The statements built from a template, and anything it could not fill in. */
    public record Result(String sql, int rows, List<String> problems) {

        public Result {
            // Null problems become an empty list, and the copy keeps a Result unchanged by later
            // edits to the list it was given.
            problems = problems == null ? List.of() : List.copyOf(problems);
        }

        public boolean hasProblems() {
            return !problems.isEmpty();
        }
    }

    /**
     * Builds one statement per row.
     *
     * @param template statements containing {@code {0}}, {@code {1}}...
     * @param rows the data; column numbers come from the 0-based position in each row
     * @return the joined statements, and any placeholder that named a column there
     *         was no data for
     */
    public static Result expand(String template, List<List<String>> rows) {
        return expand(template, rows, 1);
    }

    /**
     * Same as {@link #expand(String, List)}, but with a chosen number for the first
     * row in the problems reported.
     *
     * @param firstRowNumber the number the first row is reported under
     */
    public static Result expand(String template, List<List<String>> rows, int firstRowNumber) {
        if (template == null || template.isBlank() || rows == null || rows.isEmpty()) {
            return new Result("", 0, List.of());
        }

        StringBuilder sql = new StringBuilder();
        List<String> problems = new ArrayList<>();

        for (int r = 0; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            // With firstRowNumber 2, the row at index 2 is reported as Row 4.
            int number = r + firstRowNumber;
            sql.append(expandRow(template, row, number, problems));

            // Each statement ends on its own line; a template that already ends in a newline gets
            // no second one.
            if (!template.endsWith("\n")) {
                sql.append('\n');
            }
        }

        return new Result(sql.toString(), rows.size(), problems);
    }

    /** Doubles quotes; {@code null} becomes an empty string. */
    public static String escape(String value) {
        // Only single quotes are doubled: it's becomes it''s. The quotes around a value come from
        // the template.
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * How many columns a template reads: one more than its highest placeholder, so a
     * paste that is missing some can be spotted before it fails row by row.
     */
    public static int columnsUsed(String template) {
        if (template == null) {
            return 0;
        }

        int highest = -1;
        Matcher m = PLACEHOLDER.matcher(template);

        while (m.find()) {
            highest = Math.max(highest, Integer.parseInt(m.group(1)));
        }

        // No placeholder gives 0; {0} and {3} give 4, even with 1 and 2 unused.
        return highest + 1;
    }

    private static String expandRow(String template, List<String> row, int number, List<String> problems) {
        StringBuilder line = new StringBuilder();
        Matcher m = PLACEHOLDER.matcher(template);
        boolean complained = false;

        while (m.find()) {
            int column = Integer.parseInt(m.group(1));
            String replacement;

            if (column < row.size()) {
                replacement = escape(row.get(column));
            } else {
                // A missing column leaves the placeholder as written, so the gap shows in the
                // output.
                replacement = m.group();

                // One problem per row, naming only its first missing column.
                if (!complained) {
                    problems.add("Row " + number + " has " + row.size() + " column(s), so {"
                            + column + "} has no value.");
                    complained = true;
                }
            }

            // quoteReplacement makes $ and backslashes in values literal to appendReplacement.
            m.appendReplacement(line, Matcher.quoteReplacement(replacement));
        }

        m.appendTail(line);
        return line.toString();
    }
}
