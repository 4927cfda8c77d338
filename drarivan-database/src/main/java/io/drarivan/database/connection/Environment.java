package io.drarivan.database.connection;

import java.util.List;
import java.util.Objects;

/**
 * A deployment stage a connection profile belongs to: development, test, UAT, staging, production.
 *
 * <ul>
 *   <li>{@link #defaultAutoCommit()} &mdash; whether new tabs on this environment commit
 *       automatically.</li>
 *   <li>{@link #confirmModifications()} &mdash; whether a tab on this environment asks before it
 *       runs anything that is not a plain read.</li>
 *   <li>{@link #readOnlyByDefault()} &mdash; whether connections in this environment open
 *       read-only.</li>
 * </ul>
 *
 * <p>A blank or missing name falls back to the id, and a blank or missing colour to a neutral grey.
 *
 * @ThreadSafety Value type, immutable.
 */
public record Environment(
        String id,
        String name,
        String color,
        int order,
        boolean defaultAutoCommit,
        boolean confirmModifications,
        boolean readOnlyByDefault
) {

    /** Identifier of the default environment. */
    public static final String DEFAULT_ID = "dev";

    /**
     * Enforces a non-blank id. Name and colour are filled in here, so every instance has a
     * non-blank name and colour.
     */
    public Environment {
        Objects.requireNonNull(id, "id");
        if (id.isBlank()) {
            throw new IllegalArgumentException("Environment id must not be blank");
        }
        name = name == null || name.isBlank() ? id : name;
        // The same grey that fallback() uses.
        color = color == null || color.isBlank() ? "#8a8f98" : color;
    }

    /**
     * The environments shipped with the application.
     *
     * <p>Every stage but production commits automatically; staging and production ask before
     * modifications. None opens read-only.
     *
     * @return the default catalogue, in display order
     */
    public static List<Environment> defaults() {
        // Ids must stay unique because the registry keys by id. Orders step by 10, which leaves
        // room to place a new stage between two shipped ones.
        return List.of(
                new Environment("dev", "Development", "#4caf50", 10, true, false, false),
                new Environment("test", "Test", "#03a9f4", 20, true, false, false),
                new Environment("uat", "UAT", "#ff9800", 30, true, false, false),
                new Environment("staging", "Staging", "#9c27b0", 40, true, true, false),
                new Environment("prod", "Production", "#f44336", 50, false, true, false));
    }

    /**
     * Used when no environment can be resolved, so that a profile is never left without one.
     *
     * @return a fresh development environment
     */
    public static Environment fallback() {
        // Shares its id with the shipped "dev" stage. Order 0 sorts it ahead of every shipped
        // stage.
        return new Environment(DEFAULT_ID, "Development", "#8a8f98", 0, true, false, false);
    }

    @Override
    public String toString() {
        // Combo boxes use toString for the label they display.
        return name;
    }
}
