package io.drarivan.database.metadata;

import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dialect.DatabaseFamily;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * The schemas worth probing for one session, in descending order of likelihood,
 * always ending in the unqualified form so databases without schemas still
 * answer.
 *
 * <p>Pure and stateless — the probe itself needs a live connection, but which
 * schemas are tried is decided here where it can be tested on its own.
 */
public final class SchemaCandidates {

    private SchemaCandidates() {
    }

    /**
     * Ordered schema names to try on {@code session}: the schema the user
     * explicitly declared, the session schema, the engine's conventional
     * default, the username, and finally the unqualified form (an empty string
     * means "no prefix").
     */
    public static List<String> forSession(DatabaseSession session, String declared) {
        return of(session.family(), session.info().schema(), session.info().username(), declared);
    }

    /**
     * Ordered schema names to try, deduplicated. {@code ""} (no prefix) is
     * always last and always present. {@code declaredSchema}, when non-blank,
     * comes first.
     *
     * <p>Declared and session schemas are used verbatim (not uppercased); the
     * username is uppercased.
     */
    public static List<String> of(DatabaseFamily family, String reportedSchema, String username, String declaredSchema) {
        // The LinkedHashSet keeps each value at its first position and drops later duplicates.
        // Comparison is case-sensitive, so "dbo" and "DBO" are both kept. For example, SQL Server
        // with declared "sales", session "dbo" and user "sa" gives ["sales", "dbo", "SA", ""].
        Set<String> ordered = new LinkedHashSet<>();
        if (declaredSchema != null && !declaredSchema.isBlank()) {
            // Only the declared schema is stripped; the session schema keeps its surrounding
            // whitespace.
            ordered.add(declaredSchema.strip());
        }
        if (reportedSchema != null && !reportedSchema.isBlank()) {
            ordered.add(reportedSchema);
        }
        defaultOf(family).ifPresent(ordered::add);
        if (username != null && !username.isBlank()) {
            ordered.add(username.toUpperCase(Locale.ROOT));
        }
        // Blank values are never added above, so "" cannot already be in the set and always lands
        // last.
        ordered.add("");
        return new ArrayList<>(ordered);
    }

    /** The engine's conventional default schema, if it has one. */
    private static Optional<String> defaultOf(DatabaseFamily family) {
        // A null family throws NullPointerException here.
        return switch (family) {
            case SQLSERVER -> Optional.of("dbo");
            case POSTGRESQL, H2 -> Optional.of("public");
            default -> Optional.empty();
        };
    }
}
