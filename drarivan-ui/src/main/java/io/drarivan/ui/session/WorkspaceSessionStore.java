package io.drarivan.ui.session;

import io.drarivan.core.config.AppPaths;
import io.drarivan.core.config.JsonStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the query windows to disk and reads them back, so quitting is recoverable.
 *
 * <p>A session file that cannot be read is set aside with a warning and the workspace starts
 * empty: losing tabs is recoverable, refusing to launch is not.
 */
public final class WorkspaceSessionStore {

    private static final Logger LOG = LoggerFactory.getLogger(WorkspaceSessionStore.class);
    private static final String FILE_NAME = "session.json";

    private final JsonStore json;
    private final Path file;

    /**
     * Backs the store with the standard session file under {@code paths}.
     *
     * @param json the store that reads and writes the file
     * @param paths resolves the workspace directory holding the file
     */
    public WorkspaceSessionStore(final JsonStore json, final AppPaths paths) {
        this.json = Objects.requireNonNull(json, "json");
        // The path is fixed here; a null argument fails at construction rather than on first use.
        this.file = Objects.requireNonNull(paths, "paths").workspace().resolve(FILE_NAME);
    }

    /**
     * Reads the saved workspace, or an empty session when none was saved or when it cannot be
     * read.
     */
    public WorkspaceSession load() {
        try {
            // No saved file reads as an empty session.
            return json.read(file, WorkspaceSession.class).orElseGet(WorkspaceSession::empty);
        } catch (RuntimeException e) {
            // Corruption must not block a start: keep the bytes aside, open empty.
            LOG.error("Cannot read the saved session at {}; starting with no tabs", file, e);
            // Moving the bad file aside means the next start does not trip over the same bytes.
            quarantine();
            return WorkspaceSession.empty();
        }
    }

    /**
     * Writes the workspace. A write failure is logged and swallowed: the session is best-effort
     * and must never crash the app.
     */
    public void save(final WorkspaceSession session) {
        try {
            json.write(file, session);
            LOG.debug("Saved {} query window(s) to {}", session.editors().size(), file);
        } catch (RuntimeException e) {
            LOG.error("Cannot save the session to {}", file, e);
        }
    }

    /** The file this store reads and writes. */
    public Path file() {
        return file;
    }

    private void quarantine() {
        // The millisecond suffix keeps earlier quarantined copies, giving names like
        // session.json.corrupt- followed by the epoch milliseconds.
        final Path aside = file.resolveSibling(FILE_NAME + ".corrupt-" + System.currentTimeMillis());
        try {
            // Without a replace option the move fails if the target exists; that failure is only
            // logged and the empty session still loads.
            Files.move(file, aside);
            LOG.warn("The unreadable session file was kept as {}", aside);
        } catch (IOException e) {
            LOG.warn("Could not set the unreadable session file aside", e);
        }
    }
}
