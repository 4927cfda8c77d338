package io.drarivan.query.where;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * What a {@code SELECT} reads from and where its {@code WHERE} clause stands —
 * the facts {@link DefaultWhere} needs in order to add a condition without
 * writing one in the wrong place.
 *
 * <p>It is deliberately reluctant: anything it is not certain about comes back
 * empty, and {@link DefaultWhere} leaves the query alone then.
 */
public final class QueryShape {

    /** One table the query reads from: {@code dbo.Sales s} is {@code dbo.Sales} aliased {@code s}. */
    public record Source(String table, String alias) {
    }

    /** Clauses that end the {@code FROM} list or the {@code WHERE} conditions. */
    private static final List<String> CLAUSES = List.of(
            "WHERE", "GROUP", "HAVING", "ORDER", "WINDOW", "LIMIT", "OFFSET",
            "FETCH", "FOR", "OPTION", "UNION", "INTERSECT", "EXCEPT", "INTO", "GO");

    /** Words that make the query one this will not rewrite. */
    private static final List<String> REFUSED = List.of("UNION", "INTERSECT", "EXCEPT", "INTO");

    /** Words that can appear in a FROM list but are not a table name. */
    private static final List<String> JOIN_WORDS = List.of(
            "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "OUTER", "APPLY",
            "ON", "AS", "NATURAL", "STRAIGHT_JOIN", "LATERAL", "USING", "WITH", "NOLOCK");

    private final List<Source> sources;
    /**
     * whereStart and whereEnd are both -1 when there is no WHERE.
     */
    private final int whereStart;
    private final int whereEnd;
    private final int insertAt;

    private QueryShape(List<Source> sources, int whereStart, int whereEnd, int insertAt) {
        this.sources = List.copyOf(sources);
        this.whereStart = whereStart;
        this.whereEnd = whereEnd;
        this.insertAt = insertAt;
    }

    public List<Source> sources() {
        return sources;
    }

    public boolean hasWhere() {
        return whereStart >= 0;
    }

    /** Where the condition list starts, just after {@code WHERE}. */
    public int conditionStart() {
        return whereStart;
    }

    /** Where the condition list ends: at the next clause, or the end of the statement. */
    public int conditionEnd() {
        return whereEnd;
    }

    /** Where a new {@code WHERE} is written when there is none: after the {@code FROM} list, before any clause. */
    public int insertAt() {
        return insertAt;
    }

    /**
     * The shape of a {@code SELECT} over named tables, or empty when the query is
     * anything but that: no {@code FROM}, a bracket in the {@code FROM} list, or one
     * of the refused words.
     *
     * <p>Clauses are looked for in the text as blanked out by {@link SqlScan}, so
     * comments and literals are not mistaken for them.
     */
    public static Optional<QueryShape> of(String sql) {
        if (sql == null || sql.isBlank()) {
            return Optional.empty();
        }

        // Words are found in the blanked text, but names are cut from sql at the same offsets, so
        // the two must line up character for character.
        String shadow = SqlScan.blankOutText(sql);
        List<SqlScan.Word> words = SqlScan.topLevelWords(shadow);

        // The first top-level word must be SELECT; anything else in front gives empty.
        if (words.isEmpty() || !"SELECT".equals(words.get(0).text())) {
            return Optional.empty();
        }

        // A refused word anywhere at top level refuses the whole query, not only one inside the
        // FROM list.
        for (SqlScan.Word word : words) {
            if (REFUSED.contains(word.text())) {
                return Optional.empty();
            }
        }

        SqlScan.Word from = words.stream()
                .filter(w -> "FROM".equals(w.text()))
                .findFirst()
                .orElse(null);

        if (from == null) {
            // A SELECT with no FROM has no table to add a condition for.
            return Optional.empty();
        }

        SqlScan.Word after = words.stream()
                .filter(w -> w.start() > from.start() && CLAUSES.contains(w.text()))
                .findFirst()
                .orElse(null);

        // With no clause after it, the FROM list runs to the end of the text less any trailing
        // whitespace and semicolons.
        int fromEnd = after == null ? endOfStatement(shadow) : after.start();
        List<Source> sources = sourcesIn(sql, shadow, from.end(), fromEnd);

        if (sources.isEmpty()) {
            return Optional.empty();
        }

        if (after == null || !"WHERE".equals(after.text())) {
            // With no WHERE, a new one goes at fromEnd, before any following clause such as ORDER.
            return Optional.of(new QueryShape(sources, -1, -1, fromEnd));
        }

        SqlScan.Word next = words.stream()
                .filter(w -> w.start() > after.start() && CLAUSES.contains(w.text()))
                .findFirst()
                .orElse(null);

        int end = next == null ? endOfStatement(shadow) : next.start();
        // The conditions run from just after WHERE to the next clause, and insertAt equals their
        // end.
        return Optional.of(new QueryShape(sources, after.end(), end, end));
    }

    /** Length with trailing whitespace and semicolons set aside. */
    private static int endOfStatement(String shadow) {
        int end = shadow.length();

        // For "FROM t; " the end falls just after t.
        while (end > 0 && (Character.isWhitespace(shadow.charAt(end - 1)) || shadow.charAt(end - 1) == ';')) {
            end--;
        }

        return end;
    }

    /** Reads the comma-separated FROM list. Any bracket in it means something sits in the list that this will not guess at. */
    private static List<Source> sourcesIn(String sql, String shadow, int start, int end) {
        String region = shadow.substring(start, end);

        // A bracket anywhere in the list, such as a subquery, gives no sources, so of() comes back
        // empty.
        if (region.indexOf('(') >= 0) {
            return List.of();
        }

        List<Source> sources = new ArrayList<>();

        for (String entry : region.split(",")) {
            int base = start + region.indexOf(entry);

            // Splits at join keywords: Sales s INNER JOIN Customers c ON c.Id = s.CustomerId gives
            // Sales s and Customers c ON c.Id = s.CustomerId.
            for (String part : entry.split("(?i)\\b(?:(?:INNER|LEFT|RIGHT|FULL|CROSS|NATURAL)?\\s*(?:OUTER\\s+)?(?:JOIN|APPLY)|STRAIGHT_JOIN)\\b")) {
                // Only the text before ON names the table; the join condition is dropped.
                String table = part.split("(?i)\\bON\\b")[0];
                addSource(sql, base + entry.indexOf(part), table, sources);
            }
        }

        return sources;
    }

    private static void addSource(String sql, int offset, String text, List<Source> sources) {
        List<String> words = new ArrayList<>();
        List<Integer> at = new ArrayList<>();

        for (int i = 0; i < text.length(); ) {
            if (Character.isWhitespace(text.charAt(i))) {
                i++;
                continue;
            }

            int begin = i;

            while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
                i++;
            }

            String word = text.substring(begin, i);

            // Join words are dropped, so Sales AS s still gives the alias s.
            if (!JOIN_WORDS.contains(word.toUpperCase(Locale.ROOT))) {
                words.add(word);
                at.add(begin);
            }
        }

        if (words.isEmpty()) {
            return;
        }

        String table = sql.substring(offset + at.get(0), offset + at.get(0) + words.get(0).length());
        // The first remaining word is the table and the second the alias, and later words are
        // ignored; with no alias the table name serves as its own.
        String alias = words.size() > 1
                ? sql.substring(offset + at.get(1), offset + at.get(1) + words.get(1).length())
                : table;

        sources.add(new Source(table, alias));
    }
}
