/*
 * Turns a configured driver class name and a list of jar paths into a live java.sql.Driver, and
 * reports which driver classes those jars provide. Paths are first reduced to files that exist; a
 * non-empty set gets one DriverClassLoader, cached in loaders under a key built from each jar's
 * path, size and modification time, while an empty set falls back to this class's own loader.
 * Discovery reads the jars' service declarations and scans their entries only when no jar declares
 * any. Cached loaders stay open until invalidate or stop closes them.
 */
package io.drarivan.database.driver;

import io.drarivan.core.lifecycle.Lifecycle;
import io.drarivan.database.DatabaseException;
import io.drarivan.utils.Closeables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instantiates the JDBC {@link Driver} for a connection, loading it from the
 * registered driver files in an own {@link ClassLoader}.
 *
 * <p>Each distinct set of jars gets one cached {@link DriverClassLoader}.
 */
public final class DriverLoader implements Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(DriverLoader.class);
    /**
     * The standard service file in which a JDBC jar lists its driver class names, one per line.
     */
    private static final String DRIVER_SERVICE_ENTRY = "META-INF/services/java.sql.Driver";
    private static final String CLASS_SUFFIX = ".class";
    /**
     * The scan only considers entries whose name ends in Driver.class, so a driver class named
     * otherwise is never found by scanning.
     */
    private static final String DRIVER_CLASS_SUFFIX = "Driver.class";
    /**
     * The cap counts name matches across all jars together, not per jar, and reading stops as soon
     * as it is reached.
     */
    private static final int MAX_SCAN_CANDIDATES = 64;

    /**
     * computeIfAbsent on a ConcurrentHashMap runs the factory at most once per key, so concurrent
     * callers with the same jars share one loader.
     */
    private final Map<String, DriverClassLoader> loaders = new ConcurrentHashMap<>();

    /** Loads the driver class and instantiates it from the configured jars. */
    public Driver load(String driverClassName, List<String> jarPaths) {
        if (driverClassName == null || driverClassName.isBlank()) {
            throw new DatabaseException("No JDBC driver class configured for this connection");
        }
        // This check has to come before classLoaderFor, which would otherwise fall back to the
        // application's loader without a word. For example, ["/gone.jar"] declares a jar but none
        // exists, so it fails here. A null or all-blank list declares nothing, and the class is
        // looked up in this class's own loader.
        if (declaresJars(jarPaths) && existingJars(jarPaths).isEmpty()) {
            throw new DatabaseException(describeMissingJars(jarPaths));
        }
        ClassLoader loader = classLoaderFor(jarPaths);
        try {
            // Initialising true runs the class's static initialisers now, before the instance is
            // created.
            Class<?> driverClass = Class.forName(driverClassName, true, loader);
            if (!Driver.class.isAssignableFrom(driverClass)) {
                throw new DatabaseException(driverClassName + " does not implement java.sql.Driver");
            }
            // If the no-argument constructor is missing or not accessible, the resulting
            // ReflectiveOperationException is wrapped by the last catch.
            return (Driver) driverClass.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new DatabaseException(describeMissingClass(driverClassName, jarPaths), e);
        } catch (DatabaseException e) {
            throw e;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DatabaseException("Cannot instantiate driver " + driverClassName, e);
        }
    }

    /**
     * Asks the available drivers which one accepts {@code url}.
     *
     * <p>Each candidate is instantiated and asked via {@link Driver#acceptsURL};
     * no connection is made.
     */
    public Optional<String> findDriverAccepting(String url, List<String> jarPaths) {
        if (url == null || url.isBlank()) {
            return Optional.empty();
        }
        ClassLoader loader = classLoaderFor(jarPaths);
        // Candidates are tried in discovery order, and the first one whose acceptsURL returns true
        // is the answer.
        for (String candidate : discoverDriverClasses(jarPaths)) {
            try {
                Class<?> driverClass = Class.forName(candidate, true, loader);
                // A class that is not a Driver fails the cast with ClassCastException. That
                // failure is logged and skipped like any other.
                Driver driver = (Driver) driverClass.getDeclaredConstructor().newInstance();
                if (!driver.acceptsURL(url)) {
                    continue;
                }
                return Optional.of(candidate);
            } catch (Exception | LinkageError e) {
                LOG.debug("Candidate driver {} rejected: {}", candidate, e.toString());
            }
        }
        return Optional.empty();
    }

    /** @return the cached class loader for these jars, created on first use */
    public ClassLoader classLoaderFor(List<String> jarPaths) {
        List<Path> jars = existingJars(jarPaths);
        if (jars.isEmpty()) {
            // With no existing jar the caller gets this class's own loader, and nothing is cached.
            return getClass().getClassLoader();
        }
        String key = cacheKey(jars);
        // If createLoader throws, computeIfAbsent stores nothing, so the next call tries again.
        return loaders.computeIfAbsent(key, ignored -> createLoader(jars));
    }

    /**
     * Reads the JDBC driver class names registered in the given jars, or scans
     * the jars for driver classes when none are registered.
     */
    public List<String> discoverDriverClasses(List<String> jarPaths) {
        List<Path> jars = existingJars(jarPaths);
        // The LinkedHashSet drops a class declared by several jars and keeps first-seen order
        // across the jars.
        Set<String> found = new LinkedHashSet<>();
        for (Path jar : jars) {
            found.addAll(readDeclaredDrivers(jar));
        }
        // The scan runs only when not one jar declares a driver. A single declaring jar suppresses
        // scanning of all the others.
        if (!found.isEmpty()) {
            return List.copyOf(found);
        }
        return scanForDriverClasses(jars, jarPaths);
    }

    /**
     * Finds the driver class in jars that do not declare one in
     * {@code META-INF/services}.
     *
     * <p>The scan checks for a class implementing {@link Driver}, not for a
     * particular name, so it also finds drivers that do not match any built-in
     * definition.
     */
    private List<String> scanForDriverClasses(List<Path> jars, List<String> jarPaths) {
        List<String> candidates = new ArrayList<>();
        for (Path jar : jars) {
            try (JarFile archive = new JarFile(jar.toFile())) {
                Enumeration<JarEntry> entries = archive.entries();
                while (entries.hasMoreElements() && candidates.size() < MAX_SCAN_CANDIDATES) {
                    String name = entries.nextElement().getName();
                    // Nested classes carry a '$' and are skipped without loading them.
                    if (!name.endsWith(CLASS_SUFFIX)
                            || !name.endsWith(DRIVER_CLASS_SUFFIX)
                            || name.indexOf('$') >= 0) {
                        continue;
                    }
                    // Entry names use '/' separators, so "org/acme/jdbc/AcmeDriver.class" becomes
                    // "org.acme.jdbc.AcmeDriver".
                    candidates.add(name.substring(0, name.length() - CLASS_SUFFIX.length()).replace('/', '.'));
                }
            } catch (IOException e) {
                // An unreadable jar is skipped. Candidates from the other jars are still
                // collected.
                LOG.warn("Cannot scan {}", jar, e);
            }
        }
        if (candidates.isEmpty()) {
            return List.of();
        }
        // The candidates are checked in the same cached loader that load and findDriverAccepting
        // use, so a class that passes here resolves identically there.
        ClassLoader loader = classLoaderFor(jarPaths);
        List<String> drivers = new ArrayList<>();
        for (String candidate : candidates) {
            try {
                // Initialising false only loads the class, so no static initialiser runs during
                // the check.
                Class<?> type = Class.forName(candidate, false, loader);
                // Abstract classes and interfaces are excluded because load and
                // findDriverAccepting must be able to instantiate the result.
                if (Driver.class.isAssignableFrom(type)
                        && !Modifier.isAbstract(type.getModifiers())
                        && !Modifier.isInterface(type.getModifiers())) {
                    drivers.add(candidate);
                }
            } catch (Throwable e) {
                // A class that references a type missing from this jar set fails
                // at link time. That is noise, not a result.
                LOG.debug("Not a usable driver class: {} ({})", candidate, e.toString());
            }
        }
        if (!drivers.isEmpty()) {
            LOG.info("Found {} driver class(es) by scanning legacy jars: {}", drivers.size(), drivers);
        }
        return List.copyOf(drivers);
    }

    /** Drops and closes the cached class loader for a jar set. */
    public void invalidate(List<String> jarPaths) {
        List<Path> jars = existingJars(jarPaths);
        if (jars.isEmpty()) {
            return;
        }
        // The key is recomputed from the jars' current size and modification time, so it matches
        // the cached entry only while the files are unchanged since the loader was created.
        DriverClassLoader removed = loaders.remove(cacheKey(jars));
        Closeables.closeQuietly(removed);
    }

    @Override
    public void stop() {
        // Every loader is closed before the map is emptied, so jars held open by a loader are
        // released on stop.
        loaders.values().forEach(Closeables::closeQuietly);
        loaders.clear();
    }

    /** Number of class loaders currently holding driver jars open. */
    public int loadedClassLoaderCount() {
        return loaders.size();
    }

    private DriverClassLoader createLoader(List<Path> jars) {
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < jars.size(); i++) {
            try {
                // toAbsolutePath in existingJars has already made each path absolute, so every URL
                // is a file URL.
                urls[i] = jars.get(i).toUri().toURL();
            } catch (MalformedURLException e) {
                throw new DatabaseException("Invalid driver jar path: " + jars.get(i), e);
            }
        }
        // The loader is named after the first jar only. For example, jars [a.jar, b.jar] give
        // "driver:a.jar".
        String name = "driver:" + jars.get(0).getFileName();
        LOG.info("Creating driver class loader {} for {} jar(s)", name, jars.size());
        // The parent is this class's loader, so classes the driver cannot find in its own jars are
        // looked up there.
        return new DriverClassLoader(name, urls, getClass().getClassLoader());
    }

    private static boolean declaresJars(List<String> jarPaths) {
        // True as soon as one entry is non-blank, whether or not the file exists.
        return jarPaths != null && jarPaths.stream().anyMatch(path -> path != null && !path.isBlank());
    }

    private static String describeMissingJars(List<String> jarPaths) {
        // Lists the configured paths exactly as given, not the normalised ones.
        return "The driver files configured for this connection do not exist:\n"
                + String.join("\n", jarPaths)
                + "\n\nThey may have been moved, renamed or deleted. "
                + "Point the connection at them again, or press \"Download driver\".";
    }

    private static List<Path> existingJars(List<String> jarPaths) {
        if (jarPaths == null || jarPaths.isEmpty()) {
            return List.of();
        }
        List<Path> jars = new ArrayList<>(jarPaths.size());
        for (String path : jarPaths) {
            if (path == null || path.isBlank()) {
                continue;
            }
            // Normalising the absolute path makes "lib/../x.jar" and "x.jar" in the same working
            // directory produce the same Path, and therefore the same cache key.
            Path jar = Path.of(path).toAbsolutePath().normalize();
            // isRegularFile rejects directories as well as missing paths. Each rejected path is
            // logged and dropped.
            if (Files.isRegularFile(jar)) {
                jars.add(jar);
            } else {
                LOG.warn("Driver jar not found, ignoring: {}", jar);
            }
        }
        return jars;
    }

    /**
     * Cache key containing size and modification time, so replacing a jar produces
     * a new key.
     */
    private static String cacheKey(List<Path> jars) {
        // Each jar contributes "path:size:millis|". For example, /lib/x.jar of 5120 bytes gives
        // "/lib/x.jar:5120:<millis>|". The key follows list order, so the same jars in another
        // order get a separate loader.
        StringBuilder key = new StringBuilder();
        for (Path jar : jars) {
            key.append(jar);
            try {
                key.append(':')
                        .append(Files.size(jar))
                        .append(':')
                        .append(Files.getLastModifiedTime(jar).toMillis());
            } catch (IOException e) {
                // If a jar cannot be examined, its part of the key is just the path and '|', so a
                // later replacement of that file does not change the key.
                LOG.debug("Cannot stat {}", jar, e);
            }
            key.append('|');
        }
        return key.toString();
    }

    private static List<String> readDeclaredDrivers(Path jar) {
        List<String> classNames = new ArrayList<>();
        try (JarFile archive = new JarFile(jar.toFile())) {
            JarEntry entry = archive.getJarEntry(DRIVER_SERVICE_ENTRY);
            // A jar without the service file contributes no names, which lets scanForDriverClasses
            // run if every jar is like this.
            if (entry == null) {
                return classNames;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(archive.getInputStream(entry), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String className = stripComment(line);
                    if (!className.isEmpty()) {
                        classNames.add(className);
                    }
                }
            }
        } catch (IOException e) {
            // A read failure is logged, and whatever names were read before it are still returned.
            LOG.warn("Cannot read driver declarations from {}", jar, e);
        }
        return classNames;
    }

    private static String stripComment(String line) {
        // Everything from the first '#' on is dropped and the rest stripped. For example,
        // "org.acme.Driver  # main" gives "org.acme.Driver", and a line that is only a comment
        // gives "".
        int comment = line.indexOf('#');
        String value = comment >= 0 ? line.substring(0, comment) : line;
        return value.strip();
    }

    /**
     * Builds the message shown when the configured driver class is not where the
     * configured jars say it is, naming the fix that fits the situation.
     */
    private String describeMissingClass(String driverClassName, List<String> jarPaths) {
        // Only a null or empty list reaches this wording. A list of blank or missing paths falls
        // through to describeMissingJars below.
        if (jarPaths == null || jarPaths.isEmpty()) {
            return "No driver files are registered for this connection, and "
                    + driverClassName + " is not bundled with the application.\n\n"
                    + "Open the connection's Driver tab and either press \"Download driver\" "
                    + "to fetch it, or add the jar yourself.";
        }
        List<Path> present = existingJars(jarPaths);
        if (present.isEmpty()) {
            return describeMissingJars(jarPaths);
        }
        // Discovery may create and cache a class loader for these jars as a side effect.
        List<String> available = discoverDriverClasses(jarPaths);
        StringBuilder message = new StringBuilder()
                .append("Driver class ").append(driverClassName).append(" is not in the driver files of this connection.");
        // The advice depends on how many driver classes the jars provide: none, exactly one, or
        // several.
        if (available.isEmpty()) {
            message.append("\n\nNo JDBC driver class was found in these jars at all:\n")
                    .append(present.stream().map(Path::toString).collect(Collectors.joining("\n")));
        } else if (available.size() == 1) {
            message.append("\n\nThese jars provide ").append(available.get(0))
                    .append(" instead. Set that as the driver class, or press \"Detect from jars\".");
        } else {
            message.append("\n\nThese jars provide: ")
                    .append(String.join(", ", available))
                    .append("\nPress \"Detect from jars\" to pick the right one.");
        }
        return message.toString();
    }
}
