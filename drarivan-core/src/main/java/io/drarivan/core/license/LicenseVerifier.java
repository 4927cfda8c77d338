package io.drarivan.core.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

/**
 * Verifies Drarivan licence tokens with the embedded Ed25519 public key.
 *
 * <p>The matching <em>private</em> key never ships with the application &mdash;
 * only a licence-issuing service holds it. Because Ed25519 verification needs
 * just this embedded public key, the check is offline: a genuine token is
 * produced once by the activation service and then verified locally on every
 * start. A forged token cannot be authored without that private key.
 *
 * <p>Token wire form: {@code base64url(payload).base64url(signature)}, where the
 * payload is UTF-8 JSON of a {@link License}. The activation service must
 * produce exactly this format.
 */
public final class LicenseVerifier {

    /**
     * The Ed25519 public key, as an X.509 {@code SubjectPublicKeyInfo} in Base64.
     */
    public static final String DEFAULT_PUBLIC_KEY =
            "MCowBQYDK2VwAyEAcu/TklR1aj2+dPklbOMLG8Ln3hLRyXsvpka1mNcHEks=";

    private static final int SUPPORTED_LICENSE_VERSION = 1;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PublicKey publicKey;

    /** Creates a verifier using the embedded public key. */
    public LicenseVerifier() {
        this(DEFAULT_PUBLIC_KEY);
    }

    /**
     * Creates a verifier for a specific public key.
     *
     * @param publicKeySpkiBase64 the Ed25519 public key as a Base64 X.509 SPKI
     */
    public LicenseVerifier(final String publicKeySpkiBase64) {
        try {
            final byte[] der = Base64.getDecoder().decode(publicKeySpkiBase64);
            this.publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(der));
        } catch (final Exception e) {
            throw new IllegalArgumentException("Not a usable Ed25519 public key", e);
        }
    }

    /**
     * Verifies a token and extracts its licence.
     *
     * @param token the licence token
     * @return the licence if the signature is genuine, otherwise empty
     */
    public Optional<License> verify(final String token) {
        if (token == null || token.isBlank()) {
            return Optional.empty();
        }
        final int dot = token.indexOf('.');
        if (dot <= 0 || dot == token.length() - 1 || token.indexOf('.', dot + 1) >= 0) {
            return Optional.empty();
        }
        try {
            final Base64.Decoder decoder = Base64.getUrlDecoder();
            final byte[] payloadBytes = decoder.decode(token.substring(0, dot));
            final byte[] signature = decoder.decode(token.substring(dot + 1));

            final Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(payloadBytes);
            if (!verifier.verify(signature)) {
                return Optional.empty();
            }

            final JsonNode node = MAPPER.readTree(new String(payloadBytes, StandardCharsets.UTF_8));
            final int version = node.path("v").asInt(0);
            // A licence from a future/unknown schema is not silently honoured.
            if (version != SUPPORTED_LICENSE_VERSION) {
                return Optional.empty();
            }
            return Optional.of(new License(
                    version,
                    node.path("id").asText(),
                    node.path("email").asText(),
                    node.path("machineId").asText(""),
                    Instant.parse(node.path("issuedAt").asText()),
                    Instant.parse(node.path("expiresAt").asText())));
        } catch (final Exception e) {
            return Optional.empty();
        }
    }
}
