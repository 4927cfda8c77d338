package io.drarivan.query.completion;

/**
 * One completion suggestion.
 *
 * @param insertText what is inserted in place of the typed prefix
 * @param label what the popup shows
 * @param detail a short qualifier shown beside the label — the type and table of a column, the schema a
 *               table lives in
 * @param kind what the suggestion is, which fixes its rank
 */
public record CompletionItem(String insertText, String label, String detail, CompletionKind kind) {

    /** A suggestion whose insert text is its label. */
    public static CompletionItem of(String text, String detail, CompletionKind kind) {
        return new CompletionItem(text, text, detail, kind);
    }

    /**
     * Returns the label, so anything that renders items through toString shows the popup text.
     */
    @Override
    public String toString() {
        return label;
    }
}
