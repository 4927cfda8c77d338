package io.drarivan.ui.session;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The persisted shape of the open query windows, in tab order, and which of them was active
 * ({@code -1} for none).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record WorkspaceSession(List<EditorState> editors, int selected) {

    public WorkspaceSession {
        editors = editors == null ? List.of() : List.copyOf(editors);
        // Checked against the normalized list: with 3 editors, 3 or -2 becomes -1, and any index
        // becomes -1 when nothing is open.
        selected = selected >= 0 && selected < editors.size() ? selected : -1;
    }

    /** A workspace with nothing open. */
    public static WorkspaceSession empty() {
        return new WorkspaceSession(List.of(), -1);
    }

    /** Whether there is nothing open to reopen. */
    public boolean isEmpty() {
        return editors.isEmpty();
    }
}
