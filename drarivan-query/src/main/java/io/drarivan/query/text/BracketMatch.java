package io.drarivan.query.text;

import io.drarivan.query.where.SqlScan;

import java.util.Optional;

/**
 * Finds the {@code (} / {@code )} pair the caret is sitting on, so the bracket the
 * cursor touches can be shown to belong to its pair.
 *
 * <p>The text is first blanked out by {@link SqlScan#blankOutText}, so brackets
 * inside comments and strings do not take part in the match.
 */
public final class BracketMatch {

    private static final char OPEN = '(';
    private static final char CLOSE = ')';

    /**
     * The two bracket offsets: {@code start} is the open bracket, {@code end} is just
     * past the close.
     */
    public record Match(int start, int end) {

        public int innerStart() {
            return start + 1;
        }

        public int innerEnd() {
            // For () at offset 4, start is 4 and end is 6, so the inner range runs from 5 to 5 and
            // is empty.
            return Math.max(end - 1, start + 1);
        }
    }

    private BracketMatch() {
    }

    /**
     * The pair the caret is on, if there is a bracket directly after or before it.
     *
     * <p>Checked on both sides of the caret, because {@code IN ( 1, 2 )|} leaves it
     * just after the close.
     */
    public static Optional<Match> at(String sql, int caret) {
        if (sql == null || sql.isEmpty()) {
            return Optional.empty();
        }

        // The caret is clamped into [0, length], so an out-of-range caret still checks the nearest
        // edge.
        int offset = Math.max(0, Math.min(caret, sql.length()));
        String scanned = SqlScan.blankOutText(sql);

        // The order settles ties: an open bracket after the caret wins, then a close before it, so
        // in )|( the ( is the one looked at.
        if (offset < scanned.length() && isOpener(scanned.charAt(offset))) {
            return forward(scanned, offset);
        }

        if (offset > 0 && isCloser(scanned.charAt(offset - 1))) {
            return backward(scanned, offset - 1);
        }

        if (offset < scanned.length() && isCloser(scanned.charAt(offset))) {
            return backward(scanned, offset);
        }

        if (offset > 0 && isOpener(scanned.charAt(offset - 1))) {
            return forward(scanned, offset - 1);
        }

        return Optional.empty();
    }

    /**
     * The close that pairs with the open bracket at {@code openAt}. Depth-counted, so a
     * bracket inside the pair is stepped over rather than read as the end.
     */
    private static Optional<Match> forward(String sql, int openAt) {
        int depth = 0;

        // The open bracket at openAt raises depth to 1 itself; reaching 0 again marks its pair.
        // With no pair the result is empty.
        for (int i = openAt; i < sql.length(); i++) {
            char c = sql.charAt(i);

            if (c == OPEN) {
                depth++;
            } else if (c == CLOSE) {
                depth--;

                if (depth == 0) {
                    return Optional.of(new Match(openAt, i + 1));
                }
            }
        }

        return Optional.empty();
    }

    /** Walking out from a close to the open it pairs with. */
    private static Optional<Match> backward(String sql, int closeAt) {
        int depth = 0;

        // Mirror of forward: the close at closeAt raises depth to 1.
        for (int i = closeAt; i >= 0; i--) {
            char c = sql.charAt(i);

            if (c == CLOSE) {
                depth++;
            } else if (c == OPEN) {
                depth--;

                if (depth == 0) {
                    return Optional.of(new Match(i, closeAt + 1));
                }
            }
        }

        return Optional.empty();
    }

    private static boolean isOpener(char c) {
        return c == OPEN;
    }

    private static boolean isCloser(char c) {
        return c == CLOSE;
    }
}
