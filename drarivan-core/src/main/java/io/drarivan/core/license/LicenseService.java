package io.drarivan.core.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.drarivan.core.DrarivanException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores, verifies, and activates the application licence.
 *
 * <p>Activation is a call to an {@link Activation} service that returns an
 * Ed25519-signed token.
 *
 * <p>The flow:
 * <ol>
 *   <li>{@link #status} reads {@code license.key} from the config directory and
 *       verifies it against the embedded public key.</li>
 *   <li>{@link #activate} posts the email and this machine's id to the service;
 *       the response is a new token, which is verified and only then
 *       written to disk.</li>
 *   <li>The token is bound to a {@link #machineId} fingerprint, so a copied
 *       licence file does not activate on another machine.</li>
 * </ol>
 */
public final class LicenseService {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseService.class);

    /** File name of the stored token, under the config directory. */
    private static final String FILE_NAME = "license.key";

    /** Number of days before expiry within which a warning is due. */
    public static final long WARN_WITHIN_DAYS = 30L;

    /** The one address that is issued a local licence when the activation service is unreachable. */
    public static final String OFFLINE_ADDRESS = "offline@licensing.example";

    /** Stored in place of a token, so an activation survives restarts offline. */
    private static final String OFFLINE_PREFIX = "offline:";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path configDirectory;
    private final LicenseVerifier verifier;
    private final Activation client;
    private final Clock clock;
    private final String machineId;

    /** Where the installation stands. */
    public enum State {
        /** A valid licence token is present and the machine matches. */
        ACTIVE,
        /** No usable licence is stored on this machine. */
        MISSING,
        /** The stored licence has passed its expiry date. */
        EXPIRED,
        /** The licence exists but was issued to a different machine. */
        OTHER_MACHINE
    }

    /** The result of {@link #status}: a state plus the licence when there is one. */
    public record Status(State state, Optional<License> license) {
        /** Whether access should be granted. */
        public boolean isActive() {
            return state == State.ACTIVE;
        }
    }

    /** Creates the service with the embedded public key and the real network client. */
    public LicenseService(final Path configDirectory) {
        this(configDirectory, new LicenseVerifier(), new ActivationClient(), Clock.systemUTC());
    }

    /** Creates the service with explicit collaborators. */
    public LicenseService(final Path configDirectory,
                          final LicenseVerifier verifier,
                          final Activation client,
                          final Clock clock) {
        this.configDirectory = configDirectory;
        this.verifier = verifier;
        this.client = client;
        this.clock = clock;
        this.machineId = MachineId.of(configDirectory);
    }

    /** This machine's stable identifier, as bound into an issued licence. */
    public String machineId() {
        return machineId;
    }

    /** The path the licence token is stored at. */
    public Path licenseFile() {
        return configDirectory.resolve(FILE_NAME);
    }

    /**
     * Whether an address earns a locally-issued licence.
     *
     * <p>Exactly the one address, compared case-insensitively after stripping
     * surrounding whitespace.
     */
    public static boolean isOfflineAddress(final String email) {
        return email != null && OFFLINE_ADDRESS.equalsIgnoreCase(email.strip());
    }

    /**
     * Reports whether the stored licence grants access on this machine.
     *
     * <p>Reads the local copy only &mdash; it never contacts the activation
     * service. An expired token must be renewed through {@link #activate}.
     */
    public Status status() {
        final Optional<String> token = readToken();
        if (token.isEmpty()) {
            return new Status(State.MISSING, Optional.empty());
        }
        // A token that is present but does not verify (truncated, edited, signed by
        // someone else) grants nothing and is treated exactly like a missing one.
        final Optional<License> verified = token.get().startsWith(OFFLINE_PREFIX)
                ? readOfflineLicence(token.get())
                : verifier.verify(token.get());

        if (verified.isEmpty()) {
            LOG.warn("The licence file could not be verified; activation will be requested again");
            return new Status(State.MISSING, Optional.empty());
        }
        final License license = verified.get();
        final Instant now = clock.instant();

        // Expiry is checked before the machine binding.
        if (license.isExpired(now)) {
            return new Status(State.EXPIRED, verified);
        }
        if (!license.matchesMachine(machineId)) {
            return new Status(State.OTHER_MACHINE, verified);
        }
        return new Status(State.ACTIVE, verified);
    }

    /**
     * Activates on this machine for the given email and stores the result.
     *
     * <p>The returned token is verified before it is written, so a response with
     * the wrong signature can never be persisted as a licence.
     *
     * @throws DrarivanException if the service refuses or cannot be reached
     */
    public License activate(final String email, final String appVersion) {
        try {
            final String token = client.activate(email, machineId, appVersion);
            final License license = verifier.verify(token)
                    .orElseThrow(() -> new DrarivanException(
                            "The activation service returned a licence this version cannot read."));
            store(token);
            LOG.info("Activated for {} until {}", license.email(), license.expiresAt());
            return license;
        } catch (final Activation.Unreachable e) {
            // Only the offline address may fall back to a local licence when the
            // service cannot be reached; every other address gets the failure.
            if (isOfflineAddress(email)) {
                LOG.warn("Activation service unreachable; issuing a local licence for {}", OFFLINE_ADDRESS);
                return issueOffline();
            }
            throw e;
        }
    }

    /**
     * Issues, stores, and returns an unsigned local licence.
     *
     * <p>Stored in place of a token so it survives a restart with no network at
     * all. It is bound to this machine and expires on its own.
     */
    private License issueOffline() {
        final Instant now = clock.instant();
        final License license = new License(
                1,
                UUID.randomUUID().toString(),
                OFFLINE_ADDRESS,
                machineId,
                now,
                now.plus(OFFLINE_VALIDITY));
        final ObjectNode payload = MAPPER.createObjectNode();
        payload.put("v", license.version());
        payload.put("id", license.id());
        payload.put("email", license.email());
        payload.put("machineId", license.machineId());
        payload.put("issuedAt", license.issuedAt().toString());
        payload.put("expiresAt", license.expiresAt().toString());
        store(OFFLINE_PREFIX
                + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)));
        LOG.info("Local licence issued until {}", license.expiresAt());
        return license;
    }

    /** Reads a locally issued licence; it carries no signature. */
    private Optional<License> readOfflineLicence(final String token) {
        try {
            final byte[] json = Base64.getUrlDecoder()
                    .decode(token.substring(OFFLINE_PREFIX.length()));
            final JsonNode node = MAPPER.readTree(new String(json, StandardCharsets.UTF_8));
            final String email = node.path("email").asText("");
            // A local licence for any address but the offline one is ignored.
            if (!isOfflineAddress(email)) {
                LOG.warn("A local licence was found for another address; ignoring it");
                return Optional.empty();
            }
            if (node.path("v").asInt(0) != 1) {
                // Unknown local licence versions are not honoured.
                return Optional.empty();
            }
            return Optional.of(new License(
                    node.path("v").asInt(0),
                    node.path("id").asText(),
                    email,
                    node.path("machineId").asText(""),
                    Instant.parse(node.path("issuedAt").asText()),
                    Instant.parse(node.path("expiresAt").asText())));
        } catch (final Exception e) {
            return Optional.empty();
        }
    }

    /** Validity of a locally issued licence. */
    private static final java.time.Duration OFFLINE_VALIDITY =
            java.time.Duration.ofDays(365);

    /** The stored token, trimmed, or empty when no file exists yet. */
    private Optional<String> readToken() {
        final Path file = licenseFile();
        try {
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            final String text = Files.readString(file, StandardCharsets.UTF_8).strip();
            return text.isEmpty() ? Optional.empty() : Optional.of(text);
        } catch (final IOException e) {
            LOG.warn("Cannot read the licence file at {}", file);
            return Optional.empty();
        }
    }

    /** Writes the token to a temporary file next to its destination, then moves it in place. */
    private void store(final String token) {
        final Path file = licenseFile();
        final Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        try {
            Files.createDirectories(configDirectory);
            Files.writeString(temp, token, StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            throw new DrarivanException("The licence could not be saved to " + file
                    + ". Activation would have to be repeated at every start.", e);
        }
    }
}
