package io.drarivan.core.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * The on-disk home of the application.
 *
 * <p>Every persistent byte Drarivan writes lives under exactly one root:
 * <pre>{@code
 * $DRARIVAN_HOME  (default: ~/.drarivan)
 * ├─ config/      typed configuration files (one JSON document per module)
 * ├─ drivers/     downloaded database drivers
 * ├─ plugins/     plugin jars
 * ├─ plugin-data/ one scratch directory per plugin (see pluginData)
 * ├─ logs/        application logs
 * ├─ history/     connection history
 * ├─ snippets/    user snippets
 * ├─ undo/        flashback undo script logs
 * ├─ exports/     user-visible export output
 * ├─ scripts/     application-wide scripts
 * └─ workspace/   crash-recovered editor sessions awaiting restore
 * }</pre>
 *
 * <p>Keeping the layout in one place means a user can back up, relocate, or
 * wipe the installation with a single folder. Most accessors create their
 * directory on use, so callers receive a path that exists; {@link #undo()},
 * {@link #exports()}, {@link #scripts()} and {@link #savedWorkspaces()} only
 * resolve the path.
 *
 * <p>Resolve the instance once at startup via {@link #resolve()} and hand it to
 * the components that need it; do not re-derive the location from ambient state.
 */
public final class AppPaths {

    /** Environment variable that overrides the default home directory. */
    public static final String HOME_ENV = "DRARIVAN_HOME";

    /** System property that overrides the default home directory (wins over {@link #HOME_ENV}). */
    public static final String HOME_PROPERTY = "drarivan.home";

    /** Name of the default home directory, created beneath {@code user.home}. */
    public static final String DEFAULT_DIRECTORY_NAME = ".drarivan";

    private final Path home;

    /**
     * Creates an instance rooted at {@code home}. The path is normalised; the
     * directory itself is created by the accessors.
     */
    public AppPaths(final Path home) {
        this.home = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
    }

    /**
     * Resolves the application home, honouring {@link #HOME_PROPERTY} first,
     * then {@link #HOME_ENV}, then the default {@code ~/.drarivan}.
     */
    public static AppPaths resolve() {
        String configured = System.getProperty(HOME_PROPERTY);
        if (configured == null || configured.isBlank()) {
            configured = System.getenv(HOME_ENV);
        }
        final Path root = (configured != null && !configured.isBlank())
                ? Path.of(configured)
                : Path.of(System.getProperty("user.home"), DEFAULT_DIRECTORY_NAME);
        return new AppPaths(root);
    }

    /** The root application directory. */
    public Path home() {
        return ensure(home);
    }

    /** The directory holding typed configuration files. */
    public Path config() {
        return ensure(home.resolve("config"));
    }

    /** The directory holding downloaded database drivers. */
    public Path drivers() {
        return ensure(home.resolve("drivers"));
    }

    /** The directory holding plugin jars. */
    public Path plugins() {
        return ensure(home.resolve("plugins"));
    }

    /**
     * The scratch directory owned by a single plugin.
     *
     * <p>The id is sanitised to a filesystem-safe token so plugin ids cannot
     * introduce path separators into the resolved path.
     */
    public Path pluginData(final String pluginId) {
        return ensure(home.resolve("plugin-data").resolve(sanitize(pluginId)));
    }

    /** The directory holding application logs. */
    public Path logs() {
        return ensure(home.resolve("logs"));
    }

    /** The directory holding connection history. */
    public Path history() {
        return ensure(home.resolve("history"));
    }

    /** The directory holding user snippets. */
    public Path snippets() {
        return ensure(home.resolve("snippets"));
    }

    /**
     * The directory holding flashback undo script logs &mdash; the rollback
     * SQL captured for row edits so it can be undone or exported. The directory
     * is not created here.
     */
    public Path undo() {
        return home.resolve("undo");
    }

    /** The directory for user-visible export output (CSV, JSON, ...). */
    public Path exports() {
        return home.resolve("exports");
    }

    /** The directory holding user-saved named workspaces. */
    public Path savedWorkspaces() {
        return workspace().resolve("saved");
    }

    /** The application-wide scripts directory. */
    public Path scripts() {
        return home.resolve("scripts");
    }

    /**
     * The directory holding crash-recovered editor sessions &mdash; the open query
     * tabs as they were when the app last ran, so they can be restored on a fresh
     * start. Created on use.
     */
    public Path workspace() {
        return ensure(home.resolve("workspace"));
    }

    /** Replaces every character outside {@code [A-Za-z0-9._-]} with an underscore. */
    public static String sanitize(final String id) {
        return id.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static Path ensure(final Path directory) {
        try {
            return Files.createDirectories(directory);
        } catch (final IOException e) {
            throw new UncheckedIOException("Cannot create directory " + directory, e);
        }
    }

    @Override
    public String toString() {
        return home.toString();
    }
}
