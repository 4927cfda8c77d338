package io.drarivan.query;

import io.drarivan.database.exec.StatementKind;
import io.drarivan.query.where.SqlScan;

/**
 * One statement of a script, as {@link SqlScriptSplitter} cut it out.
 *
 * @param text        the statement without its delimiter, and without the whitespace around it
 * @param startOffset where the statement starts in the text that was split; only whitespace
 *                    before it is skipped, so a comment in front belongs to it
 * @param lineNumber  the line it starts on, 1-based
 */
public record SqlStatement(String text, int startOffset, int lineNumber) {

    /** Whether there is nothing to run: the text is blank or only comments. */
    public boolean isEmpty() {
        return SqlScan.blankOutText(text).isBlank();
    }

    /** The first keyword, upper-cased: {@code SELECT}, {@code INSERT}... */
    public String keyword() {
        return StatementKind.leadingKeyword(text);
    }

    /**
     * The text on one line, whitespace collapsed, cut to {@code maxChars} with an ellipsis.
     */
    public String summary(int maxChars) {
        String flat = text.strip().replaceAll("\\s+", " ");
        if (flat.length() <= maxChars) {
            return flat;
        }
        // The ellipsis takes the last of the characters allowed.
        return flat.substring(0, Math.max(0, maxChars - 1)) + "\u2026";
    }
}
