package io.drarivan.database.driver;

import io.drarivan.database.DatabaseException;
import io.drarivan.utils.HumanReadable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads JDBC driver jars from Maven coordinates.
 *
 * <p>Every coordinate of a driver definition is fetched as one jar;
 * transitive dependencies are not resolved.
 *
 * <p>Downloads are staged in a temporary file, verified as jars and then moved
 * into the target directory, so an interrupted download does not leave a
 * truncated jar behind.
 */
public final class DriverDownloader {

    private static final Logger LOG = LoggerFactory.getLogger(DriverDownloader.class);

    /** Default repository the artifacts are downloaded from. */
    public static final String MAVEN_CENTRAL = "https://repo1.maven.org/maven2";

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(20);
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(5);
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_INTERVAL_BYTES = 256 * 1024;

    private final String repositoryBaseUrl;
    private final HttpClient client;

    /** Receives progress updates while a download runs. */
    @FunctionalInterface
    public interface Progress {

        /**
         * @param message   a short, already formatted description of the current step
         * @param fraction  completion ratio in {@code [0, 1]}, or a negative value when the total size is unknown
         */
        void update(String message, double fraction);

        /** A callback that ignores every update. */
        static Progress ignore() {
            return (message, fraction) -> {
            };
        }
    }

    /**
     * Maven coordinates of a single artifact.
     *
     * @param groupId     maven group, e.g. {@code com.mysql}
     * @param artifactId  artifact, e.g. {@code mysql-connector-j}
     * @param version     concrete version, e.g. {@code 8.4.0}
     */
    public record Coordinates(String groupId, String artifactId, String version) {

        public Coordinates {
            Objects.requireNonNull(groupId, "groupId");
            Objects.requireNonNull(artifactId, "artifactId");
            Objects.requireNonNull(version, "version");
        }

        public static Coordinates parse(String text) {
            if (text == null || text.isBlank()) {
                throw new DatabaseException("Empty Maven coordinates");
            }
            String[] parts = text.strip().split(":");
            if (parts.length != 3 || parts[0].isBlank() || parts[1].isBlank() || parts[2].isBlank()) {
                throw new DatabaseException("Invalid Maven coordinates '" + text + "', expected group:artifact:version");
            }
            return new Coordinates(parts[0], parts[1], parts[2]);
        }

        /** File name of the downloaded jar. */
        public String fileName() {
            return artifactId + "-" + version + ".jar";
        }

        /** Path of the artifact below the repository root. */
        public String repositoryPath() {
            return groupId.replace('.', '/') + "/" + artifactId + "/" + version + "/" + fileName();
        }

        @Override
        public String toString() {
            return groupId + ":" + artifactId + ":" + version;
        }
    }

    public DriverDownloader() {
        this(MAVEN_CENTRAL);
    }

    public DriverDownloader(String repositoryBaseUrl) {
        this.repositoryBaseUrl = trimTrailingSlash(Objects.requireNonNull(repositoryBaseUrl, "repositoryBaseUrl"));
        this.client = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public String repositoryBaseUrl() {
        return repositoryBaseUrl;
    }

    /** The URI a coordinate resolves to on this downloader's repository. */
    public URI uriFor(Coordinates coordinates) {
        return URI.create(repositoryBaseUrl + "/" + coordinates.repositoryPath());
    }

    /**
     * Downloads every artifact a driver needs into the given directory and
     * returns the jars that are now present there. Artifacts that already
     * exist there as jars are reused rather than fetched again.
     *
     * @throws DatabaseException when the driver has no coordinates, the
     *                           repository is unreachable or a file is corrupt
     */
    public List<Path> download(DriverDefinition definition, Path targetDirectory, Progress progress) {
        Objects.requireNonNull(definition, "definition");
        List<String> coordinates = definition.mavenCoordinates();
        if (!definition.isDownloadable()) {
            throw new DatabaseException("Driver '" + definition.name() + "' has no download coordinates. Add its jar manually.");
        }
        List<Path> downloaded = new ArrayList<>(coordinates.size());
        for (int i = 0; i < coordinates.size(); i++) {
            Coordinates artifact = Coordinates.parse(coordinates.get(i));
            String position = coordinates.size() == 1 ? "" : " (" + (i + 1) + " of " + coordinates.size() + ")";
            downloaded.add(downloadArtifact(artifact, targetDirectory, progress, position));
        }
        return List.copyOf(downloaded);
    }

    /**
     * Downloads a single artifact into the directory and returns its path. An
     * artifact that is already present is reused.
     */
    public Path downloadArtifact(Coordinates coordinates, Path targetDirectory, Progress progress, String position) {
        Objects.requireNonNull(coordinates, "coordinates");
        Progress sink = progress == null ? Progress.ignore() : progress;

        Path target = targetDirectory.resolve(coordinates.fileName());
        if (isUsableJar(target)) {
            sink.update("Already present: " + coordinates.fileName(), 1.0);
            return target.toAbsolutePath();
        }

        URI uri = uriFor(coordinates);
        sink.update("Downloading " + coordinates.fileName() + position + "…", -1);
        LOG.info("Downloading driver artifact {} from {}", coordinates, uri);

        Path temporary = null;
        try {
            Files.createDirectories(targetDirectory);
            temporary = Files.createTempFile(targetDirectory, coordinates.fileName(), ".part");

            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(REQUEST_TIMEOUT)
                    .header("User-Agent", "Drarivan")
                    .GET()
                    .build();
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                response.body().close();
                throw new DatabaseException("Cannot download " + coordinates + ": the repository answered HTTP "
                        + response.statusCode());
            }

            long expected = response.headers().firstValueAsLong("content-length").orElse(-1);
            copy(response.body(), temporary, expected, coordinates, position, sink);

            if (!isUsableJar(temporary)) {
                throw new DatabaseException("The file downloaded for " + coordinates + " is not a valid jar.");
            }
            move(temporary, target);
            temporary = null;
            sink.update("Downloaded " + coordinates.fileName(), 1.0);
            return target.toAbsolutePath();
        } catch (IOException exception) {
            throw new DatabaseException("Cannot download " + coordinates + ": " + exception.getMessage(), exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new DatabaseException("Download of " + coordinates + " was cancelled", exception);
        } finally {
            deleteQuietly(temporary);
        }
    }

    private void copy(InputStream source, Path target, long expected, Coordinates coordinates,
                      String position, Progress progress) throws IOException, InterruptedException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0;
        long lastReport = 0;
        try (InputStream in = source;
             OutputStream out = Files.newOutputStream(target)) {
            int read;
            while ((read = in.read(buffer)) >= 0) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("cancelled");
                }
                out.write(buffer, 0, read);
                copied += read;
                if (copied - lastReport >= PROGRESS_INTERVAL_BYTES) {
                    lastReport = copied;
                    progress.update(describe(coordinates, copied, expected, position),
                            expected > 0 ? (double) copied / expected : -1);
                }
            }
        }
    }

    private static String describe(Coordinates coordinates, long copied, long expected, String position) {
        String size = expected > 0
                ? HumanReadable.bytes(copied) + " of " + HumanReadable.bytes(expected)
                : HumanReadable.bytes(copied);
        return "Downloading " + coordinates.fileName() + position + " — " + size;
    }

    /** A jar is a zip archive, so it starts with the {@code PK} magic bytes. */
    private static boolean isUsableJar(Path file) {
        if (!Files.isRegularFile(file)) {
            return false;
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] magic = in.readNBytes(2);
            return magic.length == 2 && magic[0] == 'P' && magic[1] == 'K';
        } catch (IOException exception) {
            return false;
        }
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteQuietly(Path file) {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException exception) {
            LOG.debug("Cannot delete temporary file {}", file, exception);
        }
    }

    private static String trimTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
