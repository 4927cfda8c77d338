package io.drarivan.query.script;

import io.drarivan.query.StatementDelimiter;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

/**
 * Reads the {@code separator} a script declares about itself, if it declares one.
 *
 * <p>The header is deliberately small: only the leading comment lines, and no
 * more than the first few. A semicolon or GO appearing later is SQL, not a
 * setting.</p>
 */
public final class ScriptHeader {

    private ScriptHeader() {
    }

    public static Optional<StatementDelimiter> separatorOf(Path file, Charset charset) {
        if (file == null || !Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try (BufferedReader reader = Files.newBufferedReader(file, charset)) {
            // Only the first LINES lines are examined, so a declaration further down is ignored.
            for (int read = 0; read < LINES; read++) {
                String line = reader.readLine();
                if (line == null) {
                    return Optional.empty();
                }
                String trimmed = line.strip().toLowerCase(Locale.ROOT);
                // Any run of leading dashes is removed, so "-- Separator: GO" and
                // "---separator:go" both match. A bare "separator:" line matches too.
                String unhashed = trimmed.startsWith("--") ? trimmed.replaceFirst("^-+", "").strip() : trimmed;
                if (unhashed.startsWith(MARKER)) {
                    return match(unhashed.substring(MARKER.length()).strip());
                }
                // Past the first SQL line there is no header.
                if (!trimmed.isEmpty() && !trimmed.startsWith("--")) {
                    return Optional.empty();
                }
            }
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    private static Optional<StatementDelimiter> match(String word) {
        if (word.isEmpty()) {
            return Optional.empty();
        }
        // Order matters because these are substring tests on lowercased text. A word that contains
        // both "go" and "line" selects GO.
        if (word.contains("semicolon") || word.equals(";")) {
            return Optional.of(StatementDelimiter.SEMICOLON);
        }
        if (word.contains("go")) {
            return Optional.of(StatementDelimiter.GO);
        }
        if (word.contains("slash") || word.equals("/")) {
            return Optional.of(StatementDelimiter.SLASH);
        }
        if (word.contains("line")) {
            return Optional.of(StatementDelimiter.NEW_LINE);
        }
        return Optional.empty();
    }

    private static final String MARKER = "separator:";
    private static final int LINES = 40;
}
