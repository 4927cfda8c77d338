package io.drarivan.ui.editor;

import io.drarivan.query.completion.SqlVocabulary;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * Produces RichTextFX style spans for a block of SQL source.
 * <p>
 * It takes a string and returns {@link StyleSpans}; each token gets one
 * style class, and the gaps between tokens get none.
 */
public final class SqlHighlighter {

    private static final List<String> KEYWORDS = SqlVocabulary.KEYWORDS;
    private static final List<String> TYPES = SqlVocabulary.TYPES;
    private static final List<String> FUNCTIONS = SqlVocabulary.FUNCTIONS;

    /**
     * Alternation order matters: at any position the first alternative that matches wins. Comments
     * and strings come first so keywords inside them are not styled, and a word in several lists
     * gets the earliest style: keyword, then type, then function.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "(?<COMMENT>--[^\\n]*|/\\*[\\s\\S]*?\\*/)"
                    + "|(?<STRING>'[^']*(?:''[^']*)*')"
                    + "|(?<KEYWORD>\\b(" + String.join("|", KEYWORDS) + ")\\b)"
                    + "|(?<TYPE>\\b(" + String.join("|", TYPES) + ")\\b)"
                    + "|(?<FUNCTION>\\b(" + String.join("|", FUNCTIONS) + ")\\b)"
                    + "|(?<NUMBER>\\b\\d+(\\.\\d+)?\\b)",
            Pattern.CASE_INSENSITIVE);

    private SqlHighlighter() {
    }

    /**
     * @param text the full document text being highlighted
     * @return style spans covering every character of {@code text}
     */
    public static StyleSpans<Collection<String>> highlight(String text) {
        StyleSpansBuilder<Collection<String>> builder = new StyleSpansBuilder<>();
        // The builder needs at least one span before create(), so empty text gets a single
        // zero-length unstyled span.
        if (text == null || text.isEmpty()) {
            builder.add(List.of(), 0);
            return builder.create();
        }

        Matcher matcher = PATTERN.matcher(text);
        int lastEnd = 0;
        while (matcher.find()) {
            String style = styleOf(matcher);
            // The gap between matches carries no class
            builder.add(List.of(), matcher.start() - lastEnd);
            builder.add(List.of(style), matcher.end() - matcher.start());
            lastEnd = matcher.end();
        }
        // This covers the text after the last match, or all of it when nothing matched, so the
        // span lengths always add up to text.length().
        builder.add(List.of(), text.length() - lastEnd);
        return builder.create();
    }

    private static String styleOf(Matcher matcher) {
        if (matcher.group("COMMENT") != null) return "sql-comment";
        if (matcher.group("STRING") != null) return "sql-string";
        if (matcher.group("KEYWORD") != null) return "sql-keyword";
        if (matcher.group("TYPE") != null) return "sql-type";
        if (matcher.group("FUNCTION") != null) return "sql-function";
        // Exactly one named group takes part in any match, so NUMBER is the only group left here.
        return "sql-number";
    }
}
