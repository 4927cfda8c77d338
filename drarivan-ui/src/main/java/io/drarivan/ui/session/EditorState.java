package io.drarivan.ui.session;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One query window as the workspace remembers it across restarts.
 *
 * <p>The profile <em>name</em> is kept as a display fallback beside the id so that a missing
 * connection still labels its tab sensibly. {@code alsoRunOn} holds the profile names the Run
 * control's mirror had ticked at save time. {@code delimiter} and {@code rowLimit} are the
 * window's own settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record EditorState(
        String profileId,
        String connectionName,
        String catalog,
        String sql,
        String variables,
        String defaultWhere,
        List<String> alsoRunOn,
        String delimiter,
        int rowLimit,
        int caret) {

    /** Form for callers that mirror no secondary connections. */
    public EditorState(
            final String profileId,
            final String connectionName,
            final String catalog,
            final String sql,
            final String variables,
            final String defaultWhere,
            final String delimiter,
            final int rowLimit,
            final int caret) {
        // Mirrors no secondary connections.
        this(profileId, connectionName, catalog, sql, variables, defaultWhere,
                List.of(), delimiter, rowLimit, caret);
    }

    /** Form without a default WHERE clause. */
    public EditorState(
            final String profileId,
            final String connectionName,
            final String catalog,
            final String sql,
            final String variables,
            final String delimiter,
            final int rowLimit,
            final int caret) {
        // This form has one String fewer than the one above, and its default WHERE is empty.
        this(profileId, connectionName, catalog, sql, variables, "", delimiter, rowLimit, caret);
    }

    /** Form without substitution variables or a default WHERE clause. */
    public EditorState(
            final String profileId,
            final String connectionName,
            final String catalog,
            final String sql,
            final String delimiter,
            final int rowLimit,
            final int caret) {
        this(profileId, connectionName, catalog, sql, "", "", delimiter, rowLimit, caret);
    }

    public EditorState {
        // Fields missing from a saved file arrive as null and are stored as empty text, so no
        // String component is ever null.
        profileId = orEmpty(profileId);
        connectionName = orEmpty(connectionName);
        catalog = orEmpty(catalog);
        sql = orEmpty(sql);
        variables = orEmpty(variables);
        defaultWhere = orEmpty(defaultWhere);
        // List.copyOf stores an unmodifiable copy and throws on a null entry, so a saved list
        // holding null fails to load.
        alsoRunOn = alsoRunOn == null ? List.of() : List.copyOf(alsoRunOn);
        delimiter = orEmpty(delimiter);
        // Only the lower bound is enforced; caret may exceed the SQL length, and rowLimit is kept
        // as given.
        caret = Math.max(caret, 0);
    }

    /** Whether there is anything worth reopening: the window holds non-blank SQL. */
    public boolean hasContent() {
        // Whitespace-only SQL counts as nothing to reopen.
        return !sql.isBlank();
    }

    private static String orEmpty(final String value) {
        return value == null ? "" : value;
    }
}
