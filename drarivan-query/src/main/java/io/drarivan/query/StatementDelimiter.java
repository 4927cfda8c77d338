package io.drarivan.query;

import java.util.Locale;
import java.util.Optional;

/**
 * What divides a script into statements.
 *
 * <p>{@link #GO} and {@link #SLASH} count only as a line of their own; with
 * {@link #NEW_LINE} every line is a statement.
 */
public enum StatementDelimiter {

    SEMICOLON("Semicolon  ;"),
    GO("GO"),
    SLASH("Slash  /"),
    NEW_LINE("One per line");

    private final String displayName;

    StatementDelimiter(String displayName) {
        this.displayName = displayName;
    }

    /** The name shown in a list of delimiters. */
    public String displayName() {
        return displayName;
    }

    /**
     * The delimiter stored by its {@link #name()}; empty for a blank or unknown name.
     */
    public static Optional<StatementDelimiter> parse(String stored) {
        if (stored == null || stored.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(valueOf(stored.strip().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException unknown) {
            return Optional.empty();
        }
    }

    /** Combo boxes show the value unconverted, so this is what they show. */
    @Override
    public String toString() {
        return displayName;
    }
}
