package io.drarivan.query.format;

import io.drarivan.query.where.SqlScan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single-statement layout toggle.
 *
 * <p>Collapses a multi-line statement into one line and expands one-line SQL
 * into clause, condition, and list rows. Quoted text is blanked out with
 * {@link SqlScan} before scanning, so delimiters inside it never force a
 * break.</p>
 *
 * <p>Expansion is deliberately narrow: one clause or condition/list item per
 * row, clause first, list parts aligned to start on the comma.</p>
 */
public final class SqlLayout {

    /** Clauses that start a new row (top level only). */
    private static final List<String> CLAUSES = List.of(
            "SELECT", "FROM", "WHERE", "GROUP", "HAVING", "WINDOW", "ORDER", "LIMIT",
            "OFFSET", "FETCH", "UNION", "INTERSECT", "EXCEPT", "INTO", "VALUES", "SET");

    /** Join introducers starting a row together with any modifier words. */
    private static final List<String> JOINS = List.of(
            "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL", "STRAIGHT_JOIN");

    /** Tokens that may follow a join introducer before the table reference. */
    private static final List<String> JOIN_TAIL = List.of(
            "JOIN", "OUTER", "INNER", "LATERAL", "APPLY");

    private SqlLayout() {}

    /** Collapse multi-line SQL to one line, or expand one-line SQL into rows. */
    public static String toggle(String sql) {
        if (sql == null || sql.isBlank()) return sql;
        // Any newline left after stripping, outside a string literal, counts as multi-line, so
        // trailing newlines alone do not cause a collapse.
        return lines(sql).size() > 1 ? collapse(sql) : expand(sql);
    }

    /** Whether {@link #toggle} would expand {@code sql}. */
    public static boolean expands(String sql) {
        return sql != null && lines(sql).size() == 1;
    }

    public static String collapse(String sql) {
        return withoutAnchor(fold(sql));
    }

    /** Join the non-blank trimmed lines with single spaces; line comments become block comments first. */
    private static String fold(String sql) {
        StringBuilder one = new StringBuilder();
        for (String line : lines(sql)) {
            String t = line.strip();
            if (t.isEmpty()) continue;
            t = bracketComment(t);
            if (one.length() > 0) one.append(' ');
            one.append(t);
        }
        return one.toString();
    }

    /** The lines of the stripped text; a line ending inside a string literal goes on with the next, line break kept. */
    private static List<String> lines(String sql) {
        List<String> lines = new ArrayList<>();
        String open = "";
        for (String line : sql.strip().split("\r?\n")) {
            String joined = open.isEmpty() ? line : open + "\n" + line;
            // Blanking keeps the quotes of each literal, so an odd count leaves one open.
            open = SqlScan.blankOutText(joined).chars().filter(c -> c == '\'').count() % 2 == 1 ? joined : "";
            if (open.isEmpty()) lines.add(joined);
        }
        if (!open.isEmpty()) lines.add(open);
        return lines;
    }

    /** Remove an expansion-only unconditional anchor while preserving real conditions. */
    private static String withoutAnchor(String folded) {
        // The first pattern removes the anchor that expand adds: "WHERE 1 = 1 AND a = 2" becomes
        // "WHERE a = 2". A lone 1 = 1 with no AND after it is a real condition, so it is kept and
        // only respaced.
        String once = replaceOutsideText(folded, "(?i)\\b(WHERE|HAVING)\\s+1\\s*=\\s*1\\s+AND\\s+", " ");
        return replaceOutsideText(once, "(?i)\\b(WHERE|HAVING)\\s+1\\s*=\\s*1\\b", " 1 = 1");
    }

    /** Replace matches found in the blanked text with the keyword plus {@code tail}, leaving quoted text as is. */
    private static String replaceOutsideText(String raw, String regex, String tail) {
        Matcher m = Pattern.compile(regex).matcher(SqlScan.blankOutText(raw));
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            out.append(raw, last, m.start()).append(raw, m.start(1), m.end(1)).append(tail);
            last = m.end();
        }
        return out.append(raw.substring(last)).toString();
    }

    /** Break a statement into rows at its top-level clauses. */
    public static String expand(String sql) {
        String stmt = sql.strip();
        // Quoted text is blanked out so keywords and commas inside it are ignored. Positions found
        // in s are then cut from stmt.
        String s = SqlScan.blankOutText(stmt);      // same length, safe to index
        List<Integer> starts = clauseStarts(s);
        if (starts.isEmpty()) return stmt;          // nothing to anchor on — show as-is
        if (starts.get(0) > 0) starts.add(0, 0);    // keep leading text (UPDATE t, WITH …) as its own row

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < starts.size(); i++) {
            int a = starts.get(i);
            int b = i + 1 < starts.size() ? starts.get(i + 1) : stmt.length();
            append(out, stmt.substring(a, b).strip(), s.substring(a, b).strip());
        }
        return out.toString();
    }

    /** Case-insensitive scan: returns the start of each top-level clause. */
    private static List<Integer> clauseStarts(String s) {
        List<Integer> starts = new ArrayList<>();
        int depth = 0;
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '(') { depth++; i++; continue; }
            // An unbalanced ')' drives depth below zero, and the test below still treats that as
            // top level.
            if (c == ')') { depth--; i++; continue; }
            if (depth <= 0 && Character.isLetter(c)) {
                int a = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
                String word = s.substring(a, i).toUpperCase(Locale.ROOT);
                if (CLAUSES.contains(word)) {
                    starts.add(a);
                } else if (JOINS.contains(word)) {
                    starts.add(a);
                    // The join modifiers are skipped so that "LEFT OUTER JOIN t" stays on one row.
                    // Otherwise JOIN would start a second row.
                    i = skipJoinTail(s, i);
                }
            } else {
                i++;
            }
        }
        return starts;
    }

    /** Advance past words that continue a join introducer on the same row. */
    private static int skipJoinTail(String s, int i) {
        int j = i;
        while (true) {
            while (j < s.length() && Character.isWhitespace(s.charAt(j))) j++;
            int a = j;
            while (j < s.length() && Character.isLetter(s.charAt(j))) j++;
            if (a == j) return i;                  // no further word
            String tail = s.substring(a, j).toUpperCase(Locale.ROOT);
            if (!JOIN_TAIL.contains(tail)) return i;
            // i moves forward only past accepted words, so it returns the end of the last join
            // word, not the end of a table name.
            i = j;
        }
    }

    /** Append one clause, broken wherever this layout knows how to read it. */
    private static void append(StringBuilder out, String chunk, String flat) {
        List<String> parts = switch (leadingWord(chunk).toUpperCase(Locale.ROOT)) {
            // GROUP and ORDER chunks include their BY, so "GROUP BY a, b" splits into items.
            case "SELECT", "GROUP", "ORDER", "SET", "VALUES" -> splitOnCommas(chunk, flat);
            case "WHERE", "HAVING", "ON"                     -> splitOnConditions(chunk, flat);
            default                                          -> List.of(chunk);   // one row per clause
        };
        for (String part : parts) {
            if (out.length() > 0) out.append('\n');
            out.append(part);
        }
    }

    /** Top-level commas → one row per item, led by an aligned separator. */
    private static List<String> splitOnCommas(String chunk, String flat) {
        List<Integer> commas = positionsOf(flat, ',');
        if (commas.isEmpty()) return List.of(chunk);

        List<String> parts = new ArrayList<>();
        int from = 0;
        for (int at : commas) {
            // Five spaces, a comma and a space put each later item at column 7, the same as after
            // "SELECT ". So "SELECT a, b" becomes "SELECT a" over "     , b".
            String lead = from == 0 ? "" : "     , ";
            parts.add(lead + chunk.substring(from, at).strip());
            from = at + 1;
        }
        parts.add("     , " + chunk.substring(from).strip());
        return parts;
    }

    /**
     * Top-level {@code AND}/{@code OR} → one condition per row. When the whole
     * clause is a pure {@code AND} chain, the head is anchored on
     * {@code WHERE 1 = 1} so every condition shares one offset.
     */
    private static List<String> splitOnConditions(String chunk, String flat) {
        List<int[]> ops = conditionOperators(flat);
        String keyword = leadingWord(chunk);
        // The chunk always begins with its keyword, so the body starts right after it.
        int bodyStart = keyword.length();          // the body begins right after it
        List<String> parts = new ArrayList<>();

        if (canAnchor(chunk, flat, ops)) {
            // "WHERE a = 1 AND b = 2" becomes "WHERE 1 = 1", "   AND a = 1", "   AND b = 2".
            // collapse later removes the anchor.
            parts.add(keyword.toUpperCase(Locale.ROOT) + " 1 = 1");
            parts.add("   AND " + chunk.substring(bodyStart, first(ops, chunk.length())).strip());
        } else if (ops.isEmpty()) {
            return List.of(chunk);
        } else {
            // Without the anchor, the first condition stays on the keyword row, and each AND/OR
            // row follows, indented by three spaces.
            parts.add(chunk.substring(0, ops.get(0)[0]).strip());
        }
        for (int i = 0; i < ops.size(); i++) {
            int a = ops.get(i)[0];
            int b = i + 1 < ops.size() ? ops.get(i + 1)[0] : chunk.length();
            parts.add("   " + chunk.substring(a, b).strip());
        }
        return parts;
    }

    private static int first(List<int[]> ops, int fallback) {
        return ops.isEmpty() ? fallback : ops.get(0)[0];
    }

    /** Only a non-empty {@code WHERE} or {@code HAVING} without {@code OR} accepts the constant anchor. */
    private static boolean canAnchor(String chunk, String flat, List<int[]> ops) {
        String keyword = leadingWord(chunk).toUpperCase(Locale.ROOT);
        if (!"WHERE".equals(keyword) && !"HAVING".equals(keyword)) return false;
        // A bare WHERE with nothing after it is not anchored. Anchoring it would add a condition
        // that was not there.
        if (chunk.substring(keyword.length()).isBlank()) return false;
        for (int[] op : ops)
            if ("OR".equalsIgnoreCase(flat.substring(op[0], op[1]))) return false;
        return true;
    }

    /** Case-insensitive, depth-0 {@code AND}/{@code OR}: {@code [start,end)} pairs. */
    private static List<int[]> conditionOperators(String s) {
        List<int[]> ops = new ArrayList<>();
        int depth = 0;
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '(') { depth++; i++; continue; }
            if (c == ')') { depth--; i++; continue; }
            if (depth == 0 && Character.isLetter(c)) {
                int a = i;
                while (i < s.length() && Character.isLetter(s.charAt(i))) i++;
                String word = s.substring(a, i).toUpperCase(Locale.ROOT);
                if ("AND".equals(word) || "OR".equals(word)) ops.add(new int[]{a, i});
            } else {
                i++;
            }
        }
        return ops;
    }

    private static List<Integer> positionsOf(String s, char wanted) {
        List<Integer> at = new ArrayList<>();
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (depth == 0 && c == wanted) at.add(i);
        }
        return at;
    }

    /** Index of a {@code --} opening a comment, skipping anything inside a quoted or bracketed string. */
    private static int lineCommentIn(String line) {
        for (int i = 0; i < line.length(); ) {
            char c = line.charAt(i);
            if (c == '\'' || c == '"' || c == '[') {
                int end = SqlScan.endOfQuoted(line, i);
                // If a string is not closed, the rest of the line is treated as inside it, so a
                // "--" there is never read as a comment.
                if (end < 0) return -1;       // an unterminated string swallows the rest of the line
                i = end;
            } else if (c == '-' && i + 1 < line.length() && line.charAt(i + 1) == '-') {
                return i;
            } else {
                i++;
            }
        }
        return -1;
    }

    private static String leadingWord(String chunk) {
        int i = 0;
        while (i < chunk.length() && Character.isLetter(chunk.charAt(i))) i++;
        return chunk.substring(0, i);
    }

    /**
     * Rewrite a trailing {@code --} comment as a block comment so it cannot
     * swallow the text folded onto the same line.
     */
    private static String bracketComment(String line) {
        int marker = lineCommentIn(line);
        if (marker < 0) return line;
        String code = line.substring(0, marker).stripTrailing();
        String note = line.substring(marker + 2).strip();
        return code + (code.isEmpty() ? "" : " ") + "/* " + note + " */";
    }
}
