package io.drarivan.ui.session;

import io.drarivan.core.DrarivanException;
import io.drarivan.core.config.AppPaths;
import io.drarivan.core.config.JsonStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named workspace snapshots, and the directory that lists them.
 *
 * <p>Each file holds a {@link WorkspaceSession} with the name the user gave it, written and read
 * through {@link JsonStore}.
 */
public final class SavedWorkspaces {

    private static final Logger LOG = LoggerFactory.getLogger(SavedWorkspaces.class);

    private static final String EXTENSION = ".json";

    private final JsonStore json;
    private final AppPaths paths;

    /**
     * Wraps the user's workspace directory.
     *
     * @param json the store that reads and writes the snapshot files
     * @param paths resolves the saved-workspaces directory
     */
    public SavedWorkspaces(final JsonStore json, final AppPaths paths) {
        this.json = json;
        this.paths = paths;
    }

    /**
     * Every saved workspace, most recently saved first. A file that cannot be read still lists:
     * it appears by file name with an empty window count.
     */
    public List<Saved> all() {
        final Path folder = paths.savedWorkspaces();
        // The folder only appears on the first save, so its absence lists nothing.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        final List<Saved> saved = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            // The directory stream is consumed inside the try so it is closed before returning.
            for (Path file : files.filter(SavedWorkspaces::isWorkspace).toList()) {
                saved.add(describe(file));
            }
        } catch (IOException e) {
            // Listing failed: log it once and return whatever was gathered.
            LOG.warn("Cannot list saved workspaces in {}", folder, e);
        }
        // Sorting runs after the catch, so a partial listing is still ordered; entries whose read
        // failed carry EPOCH and sort last.
        saved.sort(Comparator.comparing(Saved::savedAt).reversed());
        return saved;
    }

    /** Whether a workspace named {@code name} already exists. */
    public boolean exists(final String name) {
        // Unlike save, the name is not stripped before it is sanitized.
        return Files.isRegularFile(fileFor(name));
    }

    /**
     * Writes {@code session} under {@code name}, replacing any workspace already saved under it.
     *
     * @param name the workspace's name, as the user typed it (stored beside the windows)
     * @param session the snapshot to keep
     */
    public void save(final String name, final WorkspaceSession session) {
        final String trimmed = name == null ? "" : name.strip();
        if (trimmed.isEmpty()) {
            throw new DrarivanException("A workspace needs a name to be found by again.");
        }
        // The file is named by the sanitized form; the trimmed name is stored inside so the
        // listing shows it as typed.
        final Path file = fileFor(trimmed);
        try {
            Files.createDirectories(file.getParent());
            json.write(file, new Stored(trimmed, session));
            LOG.info(
                    "Saved workspace '{}' with {} window(s) to {}", trimmed, session.editors().size(), file);
        } catch (IOException | RuntimeException e) {
            // Both I/O and store failures reach the caller as one DrarivanException keeping the
            // cause.
            throw new DrarivanException(
                    "Cannot save the workspace '" + trimmed + "': " + e.getMessage(), e);
        }
    }

    /**
     * Reads the saved workspace in {@code file}. A bad file is an error the caller reports; a
     * missing one reads as an empty workspace.
     *
     * @param file a path handed back by {@link #all()}
     */
    public WorkspaceSession load(final Path file) {
        try {
            return json.read(file, Stored.class)
                    .map(Stored::session)
                    .orElse(WorkspaceSession.empty());
        } catch (RuntimeException e) {
            // Unlike the session store, a bad file is not moved aside; the caller decides what to
            // do.
            throw new DrarivanException(
                    "Cannot read the workspace in " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Deletes a saved workspace file, if it exists.
     *
     * @param file a path handed back by {@link #all()}
     */
    public void delete(final Path file) {
        try {
            // A file already gone is not an error, and the delete is logged either way.
            Files.deleteIfExists(file);
            LOG.info("Deleted workspace {}", file);
        } catch (IOException e) {
            throw new DrarivanException("Cannot delete " + file + ": " + e.getMessage(), e);
        }
    }

    /** The on-disk shape: the snapshot with its name beside it. */
    record Stored(String name, WorkspaceSession session) {

        Stored {
            // A stored file without a session reads as an empty workspace, so load never maps to
            // null.
            session = session == null ? WorkspaceSession.empty() : session;
        }
    }

    /** One entry of the listing: the display name, where it lives, and when it was saved. */
    public record Saved(String name, Path file, Instant savedAt, int windows) {}

    private Path fileFor(final String name) {
        return paths.savedWorkspaces().resolve(AppPaths.sanitize(name) + EXTENSION);
    }

    private static boolean isWorkspace(final Path file) {
        // The suffix match ignores case, so "Reports.JSON" is listed.
        return Files.isRegularFile(file)
                && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION);
    }

    private Saved describe(final Path file) {
        String name = file.getFileName().toString();
        // Safe for any case because isWorkspace guaranteed the suffix; "Reports.JSON" yields
        // "Reports".
        name = name.substring(0, name.length() - EXTENSION.length());
        int windows = 0;
        Instant savedAt = Instant.EPOCH;
        try {
            // The stored name is what the user typed; the file name is only its sanitized form.
            final Stored stored = json.read(file, Stored.class).orElse(null);
            if (stored != null) {
                // A blank stored name falls back to the file-name form.
                name = stored.name() == null || stored.name().isBlank() ? name : stored.name();
                windows = stored.session() == null ? 0 : stored.session().editors().size();
            }
            // The listing order follows the file's modification time; a failed read above skips
            // this, leaving EPOCH.
            savedAt = Files.getLastModifiedTime(file).toInstant();
        } catch (IOException | RuntimeException e) {
            LOG.warn("Cannot read the workspace in {}", file, e);
        }
        return new Saved(name, file, savedAt, windows);
    }
}
