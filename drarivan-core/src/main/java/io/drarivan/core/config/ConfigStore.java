package io.drarivan.core.config;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Reads and writes typed configuration, one named document per key.
 *
 * <p>Each configuration "group" &mdash; bookmarks, preferences, and so on &mdash;
 * is a single JSON file under the application's {@code config/} directory. The
 * group name maps to a file name; callers deal only in plain POJOs.
 *
 * <p>Implementations must keep exactly one document per name and must never let
 * a corrupt or missing file take the application down: a damaged document is
 * surfaced to the caller as the supplied defaults, and the damaged file is
 * preserved alongside for inspection rather than silently deleted.
 */
public interface ConfigStore {

    /**
     * Loads the named document.
     *
     * @param name     the configuration group name (becomes the file name)
     * @param type     the POJO type to deserialise into
     * @param defaults supplies the value when the file is absent or unreadable
     * @return the loaded value, or the defaults if there is nothing valid to read
     */
    <T> T load(String name, Class<T> type, Supplier<T> defaults);

    /**
     * Persists {@code value} as the named document, creating the file or
     * replacing an existing one.
     */
    void save(String name, Object value);

    /** {@code true} if a document has already been written for {@code name}. */
    boolean exists(String name);

    /** Returns the file backing {@code name} (the file may not exist yet). */
    Path fileOf(String name);
}
