package io.drarivan.core.config;

import io.drarivan.core.DrarivanException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link ConfigStore}: one JSON document per name, stored under a single
 * directory and delegated to {@link JsonStore} for serialisation.
 *
 * <p>Resilience is the whole point of this class:
 * <ul>
 *   <li>{@link #load} does not propagate a failed read. If the file is missing
 *       it returns the supplied defaults; if reading fails it logs the failure
 *       loudly and <em>quarantines</em> the broken file (renaming it with a
 *       timestamped {@code .corrupt-} suffix) before falling back to defaults,
 *       so a single damaged configuration cannot block startup and the user
 *       still has the original bytes to inspect.</li>
 *   <li>{@link #fileOf} sanitises the logical name to a safe file name through
 *       {@link AppPaths#sanitize}, so names containing path separators cannot
 *       leave the configuration directory.</li>
 * </ul>
 */
public final class DefaultConfigStore implements ConfigStore {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultConfigStore.class);

    private static final DateTimeFormatter BACKUP_STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final JsonStore json;
    private final Path directory;

    /**
     * Creates a store that reads and writes documents beneath {@code directory}.
     *
     * @param json      the JSON persistence layer to delegate to
     * @param directory the directory holding configuration files
     */
    public DefaultConfigStore(final JsonStore json, final Path directory) {
        this.json = Objects.requireNonNull(json, "json");
        this.directory = Objects.requireNonNull(directory, "directory");
    }

    @Override
    public <T> T load(final String name, final Class<T> type, final Supplier<T> defaults) {
        final Path file = fileOf(name);
        try {
            return json.read(file, type).orElseGet(defaults);
        } catch (final DrarivanException e) {
            // Corrupt file: surface it, preserve it, and fall back so startup proceeds.
            LOG.error("Configuration '{}' is unreadable, falling back to defaults", name, e);
            quarantine(file);
            return defaults.get();
        }
    }

    @Override
    public void save(final String name, final Object value) {
        final Path file = fileOf(name);
        json.write(file, value);
        LOG.debug("Saved configuration '{}' to {}", name, file);
    }

    @Override
    public boolean exists(final String name) {
        return Files.isRegularFile(fileOf(name));
    }

    @Override
    public Path fileOf(final String name) {
        return directory.resolve(AppPaths.sanitize(name) + ".json");
    }

    /**
     * Renames a corrupt configuration file out of the way with a timestamped
     * suffix so it can be inspected while later saves start clean.
     * A failure to quarantine is logged but never propagated &mdash; startup must
     * proceed even if the backup fails.
     */
    private void quarantine(final Path file) {
        if (!Files.isRegularFile(file)) {
            return;
        }
        final String stamp = LocalDateTime.now().format(BACKUP_STAMP);
        final String fileName = file.getFileName().toString().replaceFirst("\\.json$", "");
        final Path backup = file.resolveSibling(fileName + ".corrupt-" + stamp + ".json");
        try {
            Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
            LOG.warn("Corrupt configuration preserved as {}", backup);
        } catch (final IOException e) {
            LOG.warn("Could not preserve corrupt configuration {}", file, e);
        }
    }
}
