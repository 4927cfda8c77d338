package io.drarivan.query.completion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What sits at the caret, worked out from the statement text by scanning backwards — no full parse, so
 * it is forgiving of SQL that is mid-keystroke and would not parse.
 *
 * @param prefix the partial word being typed, unquoted; empty when the caret follows a terminator or a
 *               {@code .}
 * @param qualifier the name before a {@code .}, unquoted; empty for a bare word
 * @param replaceFrom offset in the original text where {@code prefix} begins
 * @param expects the kind of name the word at the caret is expected to be
 * @param sources tables referenced by the statement (after {@code FROM}, {@code JOIN}, {@code UPDATE}
 *                and {@code INTO}), keyed by handle (alias if declared, else table name) in lower case,
 *                in query order
 * @param suppressed true when the caret is inside a comment or a string literal
 */
public record CompletionContext(String prefix, String qualifier, int replaceFrom, CompletionContext.Expectation expects,
                                Map<String, CompletionContext.TableRef> sources, boolean suppressed) {

    /** What the word at the caret is expected to be. */
    public enum Expectation {
        TABLE, MEMBER, ANY
    }

    /** A table source and the name it is referred to by. */
    public record TableRef(String schema, String table, String alias) {
        public TableRef {
            schema = schema == null ? "" : schema;
            alias = alias == null ? "" : alias;
        }

        /** The handle a qualifier matches against. */
        public String handle() {
            return alias.isEmpty() ? table : alias;
        }
    }

    /**
     * One name part: a bracketed, double-quoted or backticked name of at least one character, or a
     * bare run of ASCII letters, digits, _, $ and #.
     */
    private static final String PART =
            "(?:\\[[^\\]]+\\]|\"[^\"]+\"|`[^`]+`|[A-Za-z0-9_$#]+)";

    /**
     * Group 1 is the dotted name and group 2 the optional alias, with or without AS; for example
     * "from sales.orders o" gives "sales.orders" and "o".
     */
    private static final Pattern SOURCE = Pattern.compile(
            "\\b(?:FROM|JOIN|STRAIGHT_JOIN|UPDATE|INTO)\\s+"
                    + "(" + PART + "(?:\\s*\\.\\s*" + PART + ")*)"
                    + "(?:\\s+(?:AS\\s+)?(?!STRAIGHT_JOIN\\b)(" + PART + "))?",
            Pattern.CASE_INSENSITIVE);

    /**
     * The last name in the text, allowing trailing whitespace after it.
     */
    private static final Pattern WORD_BEFORE = Pattern.compile("(" + PART + ")\\s*$", Pattern.CASE_INSENSITIVE);

    public CompletionContext {
        prefix = prefix == null ? "" : prefix;
        qualifier = qualifier == null ? "" : qualifier;
        // The map is copied, so later changes to the caller's map do not show here.
        sources = sources == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(sources));
    }

    /** Derive the context at {@code caret} within {@code sql}. */
    public static CompletionContext at(String sql, int caret) {
        String text = sql == null ? "" : sql;
        // The caret is clamped into the text, so -3 becomes 0 and 50 on a 10-character text
        // becomes 10.
        int position = Math.max(0, Math.min(caret, text.length()));

        // Only the statement holding the caret is read, so tables from an earlier statement are
        // not in scope.
        int statementStart = statementStart(text, position);
        String before = text.substring(statementStart, position);

        // The word includes an opening delimiter, so replaceFrom covers the "[" in "o.[Or" and the
        // replacement overwrites it.
        int wordStart = identifierStart(before, before.length());
        String prefix = before.substring(wordStart);

        String qualifier = "";
        int afterDot = wordStart - 1;
        // Whitespace between the word and a dot is skipped, so "o . na" still has qualifier "o".
        while (afterDot > 0 && Character.isWhitespace(before.charAt(afterDot))) {
            afterDot--;
        }
        // When the word starts the statement, afterDot is -1 and there is no qualifier.
        if (afterDot >= 0 && afterDot < before.length() && before.charAt(afterDot) == '.') {
            int qualifierStart = identifierStart(before, afterDot);
            char closing = afterDot > 0 ? before.charAt(afterDot - 1) : '\0';
            if (closing == ']' || closing == '"' || closing == '`') {
                int opening = before.lastIndexOf(closing == ']' ? '[' : closing, afterDot - 2);
                if (opening >= 0) {
                    qualifierStart = opening;
                }
            }
            qualifier = unquote(before.substring(qualifierStart, afterDot).strip());
        }

        // A qualifier decides the expectation before any preceding keyword is looked at.
        Expectation expects = !qualifier.isEmpty()
                ? Expectation.MEMBER
                : expectationAfter(before.substring(0, wordStart));

        return new CompletionContext(unquote(prefix), qualifier, statementStart + wordStart,
                expects, sourcesIn(text, statementStart), isInsideTextOrComment(before));
    }

    /** Whether the caret sits inside a string literal or a comment. */
    private static boolean isInsideTextOrComment(String before) {
        boolean inLiteral = false;
        boolean inLineComment = false;
        boolean inBlockComment = false;
        for (int index = 0; index < before.length(); index++) {
            char current = before.charAt(index);
            // '\0' stands for "past the end", so the two-character checks never index out of
            // range.
            char next = index + 1 < before.length() ? before.charAt(index + 1) : '\0';
            if (inLineComment) {
                inLineComment = current != '\n';
            } else if (inBlockComment) {
                if (current == '*' && next == '/') {
                    inBlockComment = false;
                    // The '/' is consumed with the '*', so it cannot start anything else.
                    index++;
                }
            } else if (inLiteral) {
                // A doubled quote inside a literal is one escaped quote and does not end the
                // literal.
                if (current == '\'' && next == '\'') {
                    index++;                       // an escaped quote inside a literal
                } else if (current == '\'') {
                    inLiteral = false;
                }
            } else if (current == '\'') {
                inLiteral = true;
            } else if (current == '-' && next == '-') {
                inLineComment = true;
                index++;
            } else if (current == '/' && next == '*') {
                inBlockComment = true;
                index++;
            }
        }
        return inLiteral || inLineComment || inBlockComment;
    }

    /** True when there is nothing to complete from. */
    public boolean isEmpty() {
        return prefix.isEmpty() && qualifier.isEmpty() && expects == Expectation.ANY && sources.isEmpty();
    }

    /** The table a {@code qualifier.} resolves to, by handle or bare table name. */
    public Optional<TableRef> qualifiedTable() {
        if (qualifier.isEmpty()) {
            return Optional.empty();
        }
        // An alias or table name matches case-insensitively through the lower-cased key.
        TableRef byHandle = sources.get(qualifier.toLowerCase(Locale.ROOT));
        if (byHandle != null) {
            return Optional.of(byHandle);
        }
        // An unknown qualifier is passed on as a bare table name with no schema, and the engine
        // may still read it as a schema name.
        return Optional.of(new TableRef("", qualifier, ""));
    }

    /** Where the statement containing the caret begins. */
    private static int statementStart(String text, int caret) {
        boolean inLiteral = false;
        int lastTerminator = 0;
        // Only single-quoted literals are tracked, so a ';' inside a literal does not split the
        // statement.
        for (int index = 0; index < caret; index++) {
            char current = text.charAt(index);
            if (inLiteral) {
                inLiteral = current != '\'';
            } else switch (current) {
                case '\'' -> inLiteral = true;
                // The start is just past the ';'. With no terminator before the caret it stays 0.
                case ';' -> lastTerminator = index + 1;
                default -> { }
            }
        }
        return lastTerminator;
    }

    /**
     * Where the identifier that ends at {@code end} begins, including an opening identifier delimiter
     * directly before it.
     */
    private static int identifierStart(String text, int end) {
        int index = end;
        // Letters and digits in any script count here, not only ASCII.
        while (index > 0 && isIdentifierPart(text.charAt(index - 1))) {
            index--;
        }
        // An opening delimiter directly before the run is included, so the offset points at it.
        if (index > 0 && (text.charAt(index - 1) == '[' || text.charAt(index - 1) == '"' || text.charAt(index - 1) == '`')) {
            int opening = index - 1;
            for (int scan = opening - 1; scan >= 0 && text.charAt(scan) != '\n'; scan--) {
            }
            return opening;
        }
        return index;
    }

    private static boolean isIdentifierPart(char candidate) {
        return Character.isLetterOrDigit(candidate) || candidate == '_' || candidate == '$' || candidate == '#';
    }

    /** The expectation implied by the word the caret follows. */
    private static Expectation expectationAfter(String before) {
        // Comments are blanked first, so a word inside a comment cannot decide the expectation.
        Matcher matcher = WORD_BEFORE.matcher(stripComments(before));
        if (!matcher.find()) {
            return Expectation.ANY;
        }
        // Upper-cased to match the vocabulary's spelling.
        String word = matcher.group(1).toUpperCase(Locale.ROOT);
        return SqlVocabulary.BEFORE_TABLE.contains(word) ? Expectation.TABLE : Expectation.ANY;
    }

    /** The tables referenced by the statement, after its {@code FROM}, {@code JOIN}, {@code UPDATE} and {@code INTO}. */
    private static Map<String, TableRef> sourcesIn(String text, int statementStart) {
        int statementEnd = statementStart;
        boolean inLiteral = false;
        while (statementEnd < text.length() && (inLiteral || text.charAt(statementEnd) != ';')) {
            if (text.charAt(statementEnd) == '\'') {
                inLiteral = !inLiteral;
            }
            statementEnd++;
        }
        String statement = stripComments(text.substring(statementStart, statementEnd));
        Map<String, TableRef> sources = new LinkedHashMap<>();
        Matcher matcher = SOURCE.matcher(statement);
        while (matcher.find()) {
            List<String> parts = split(matcher.group(1));
            // The last part is the table and the one before it the schema; "db.sales.orders" gives
            // schema "sales" and table "orders".
            String table = parts.get(parts.size() - 1);
            String schema = parts.size() > 1 ? parts.get(parts.size() - 2) : "";
            String alias = matcher.group(2) == null ? "" : unquote(matcher.group(2));
            // The optional alias group can also catch a following keyword, as in "FROM t WHERE",
            // so a keyword is not kept as an alias.
            if (SqlVocabulary.isKeyword(alias)) {
                alias = "";
            }
            TableRef reference = new TableRef(schema, table, alias);
            // A later source with the same handle replaces the earlier one.
            sources.put(reference.handle().toLowerCase(Locale.ROOT), reference);
        }
        return sources;
    }

    /** The dot-separated parts of a name, unquoted. */
    private static List<String> split(String qualifiedName) {
        List<String> parts = new ArrayList<>();
        Matcher matcher = Pattern.compile(PART).matcher(qualifiedName);
        while (matcher.find()) {
            parts.add(unquote(matcher.group()));
        }
        return parts;
    }

    /** Blank out comments so their contents do not read as SQL. */
    private static String stripComments(String sql) {
        StringBuilder cleaned = new StringBuilder(sql.length());
        int index = 0;
        while (index < sql.length()) {
            char current = sql.charAt(index);
            if (current == '-' && index + 1 < sql.length() && sql.charAt(index + 1) == '-') {
                int end = sql.indexOf('\n', index);
                // A line comment is dropped up to its newline, and the newline is kept as a
                // separator.
                index = end < 0 ? sql.length() : end;
            } else if (current == '/' && index + 1 < sql.length() && sql.charAt(index + 1) == '*') {
                int end = sql.indexOf("*/", index + 2);
                cleaned.append(' ');
                index = end < 0 ? sql.length() : end + 2;
            } else {
                cleaned.append(current);
                index++;
            }
        }
        return cleaned.toString();
    }

    /** A name with its identifier quotes removed. */
    private static String unquote(String name) {
        // Delimiter characters are removed wherever they occur, not only at the ends.
        return name.replace("[", "").replace("]", "")
                .replace("\"", "").replace("`", "").strip();
    }
}
