package io.drarivan.utils;

import io.drarivan.core.DrarivanException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a folder in the operating system's own file manager, or a file with the
 * application the desktop has registered for it, through a {@link ProcessBuilder}.
 */
public final class FileManagerLauncher {

    private static final Logger LOG = LoggerFactory.getLogger(FileManagerLauncher.class);

    /**
     * Lower-cased with Locale.ROOT so the contains checks do not depend on the default locale. A
     * missing property gives "", which falls through to xdg-open.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private FileManagerLauncher() {}

    /** Opens {@code folder} in the system's file manager, creating it first if it is not there. */
    public static void open(Path folder) throws IOException {
        // Does nothing if the folder already exists, and fails if the path is an existing file.
        Files.createDirectories(folder);
        run(commandFor(folder), folder);
    }

    /**
     * Starts {@code command}. Except on Windows, waits for it to finish and fails if it
     * exits with a non-zero status.
     */
    private static void run(List<String> command, Path target) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            // On Windows the exit status is never read; the method returns as soon as the process
            // starts.
            if (!isWindows() && process.waitFor() != 0) {
                throw new IOException("The desktop refused to open " + target + " ("
                        + String.join(" ", command)
                        + " exited with " + process.exitValue() + ")");
            }
        } catch (InterruptedException e) {
            // The interruption is swallowed here, so the flag is restored for callers to see.
            Thread.currentThread().interrupt();
            LOG.debug("Interrupted while opening {}", target, e);
        }
    }

    /** Opens {@code file} with whatever application the desktop has registered for it. */
    public static void openFile(Path file) throws IOException {
        // A missing file is reported here by name rather than as a launcher exit status.
        if (!Files.isRegularFile(file)) {
            throw new DrarivanException("'" + file.getFileName() + "' is not there to open.");
        }
        run(commandFor(file), file);
    }

    /** Builds the platform's command for opening {@code folder}. */
    static List<String> commandFor(Path folder) {
        String path = folder.toAbsolutePath().toString();
        if (isWindows()) {
            return List.of("explorer.exe", path);
        }
        if (isMac()) {
            return List.of("/usr/bin/open", path);
        }
        return List.of("xdg-open", path);
    }

    static boolean isWindows() {
        return OS.contains("win");
    }

    static boolean isMac() {
        return OS.contains("mac") || OS.contains("darwin");
    }
}
