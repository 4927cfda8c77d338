package io.drarivan.ui.control;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Recognises a filesystem path in a piece of text and resolves it only when it exists.
 *
 * <p>
 * A text that names a path which does not exist yields nothing.
 * </p>
 *
 * <p>
 * The existence check is injectable so the resolution logic is testable without touching the
 * real filesystem.
 * </p>
 */
public final class PathInText {

    /** Punctuation that may trail a path in a sentence but is not part of it. */
    private static final String TRAILING = ".,;:!?)]}\"'";

    private PathInText() {
    }

    /**
     * Returns the existing path at the given offset, if any.
     *
     * @param text   the text to search
     * @param position a character offset into {@code text}
     * @return the path the offset falls on, or empty when none exists there
     */
    public static Optional<Path> at(String text, int position) {
        return at(text, position, PathInText::onDisk);
    }

    private static boolean onDisk(String name) {
        try {
            // Names the platform cannot parse count as absent.
            return Files.exists(Path.of(name));
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /** @param exists the existence check, injected so resolution is testable without the filesystem */
    static Optional<Path> at(String text, int position, Predicate<String> exists) {
        if (text == null || text.isEmpty()) {
            return Optional.empty();
        }
        // Clamped into the text. An offset at or past the end, as an insertion index can be, maps
        // to the last character, and a negative one maps to the first.
        var caret = Math.max(0, Math.min(position, text.length() - 1));
        // Only the line under the pointer is considered; a caret on a line break belongs to the line it ends.
        var lineStart = text.lastIndexOf('\n', caret - 1) + 1;
        // For "a\nb" at offset 1 the line is "a".
        var lineEnd = text.indexOf('\n', caret);
        var line = text.substring(lineStart, lineEnd < 0 ? text.length() : lineEnd);
        var inLine = caret - lineStart;
        // The first candidate that exists wins.
        for (var candidate : candidates(line, inLine)) {
            // Blank candidates never reach the existence check.
            if (!candidate.isBlank() && exists.test(candidate)) {
                return Optional.of(Path.of(candidate));
            }
        }
        return Optional.empty();
    }

    /**
     * The candidates in the order they are tried: the whitespace-delimited token under the caret,
     * the rest of the line from that token's start, and the whole line, each with trailing
     * punctuation stripped.
     */
    private static List<String> candidates(String line, int position) {
        var candidates = new ArrayList<String>();
        int at = Math.max(0, Math.min(position, line.length()));
        int start = at;
        while (start > 0 && !Character.isWhitespace(line.charAt(start - 1))) {
            start--;
        }
        int end = at;
        while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
            end++;
        }
        // start equals end when the caret sits on whitespace, and then only the whole line is
        // tried.
        if (start < end) {
            candidates.add(trimmed(line.substring(start, end)));
            // A path containing spaces continues past the token, so the remainder is offered too.
            candidates.add(trimmed(line.substring(start)));
        }
        // For "Saved to /data/My Files/out.csv." with the caret in "/data/My", the candidates are
        // "/data/My", then "/data/My Files/out.csv", then the whole line without its final dot.
        candidates.add(trimmed(line));
        return candidates;
    }

    private static String trimmed(String value) {
        var text = value.strip();
        // Repeats, so "a.txt)." becomes "a.txt".
        while (!text.isEmpty() && TRAILING.indexOf(text.charAt(text.length() - 1)) >= 0) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
