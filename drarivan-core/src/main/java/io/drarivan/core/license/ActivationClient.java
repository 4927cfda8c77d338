/*
 * Asks the activation web service for a licence token by POSTing a JSON body of the email, machine
 * id, app version, OS and Java version. Network failures become Activation.Unreachable or
 * DrarivanException, and any answer other than HTTP 200 becomes a DrarivanException whose message
 * comes from messageOf. On 200 the token is taken from the response's "license" field; verifying
 * it is left to the caller.
 */
package io.drarivan.core.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.drarivan.core.DrarivanException;

import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Obtains a licence from the activation web service.
 *
 * <p>The private key lives on the server &mdash; this client only presents an
 * address and the machine fingerprint, and gets back a finished token. The
 * token is verified separately against the public key embedded in
 * {@link LicenseVerifier}.
 */
public final class ActivationClient implements Activation {

    public static final String DEFAULT_ENDPOINT = "https://activation.example/api/v1/activate";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Used both as the connect timeout and as the per-request timeout, so a slow connect and a
     * slow answer are each limited to 20 seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private final URI endpoint;
    private final HttpClient http;

    public ActivationClient() {
        this(DEFAULT_ENDPOINT);
    }

    public ActivationClient(final String endpoint) {
        this.endpoint = URI.create(endpoint);
        this.http = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    @Override
    public String activate(final String email, final String machineId, final String appVersion) {
        final ObjectNode body = MAPPER.createObjectNode();
        // Null arguments are sent as empty strings, so the body never holds JSON null; only the
        // email is trimmed.
        body.put("email", email == null ? "" : email.trim());
        body.put("machineId", machineId == null ? "" : machineId);
        body.put("appVersion", appVersion == null ? "" : appVersion);
        // Name and version are joined by a space, so when both properties are missing the field is
        // a single space.
        body.put("os", System.getProperty("os.name", "") + " " + System.getProperty("os.version", ""));
        body.put("java", System.getProperty("java.version", ""));

        final HttpRequest request = HttpRequest.newBuilder(endpoint)
                .timeout(TIMEOUT)
                .header("content-type", "application/json; charset=utf-8")
                .header("accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();

        final HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (final ConnectException | UnknownHostException e) {
            throw new Activation.Unreachable(
                    "Cannot reach the activation service. Check the connection and try again.", e);
        } catch (final HttpTimeoutException e) {
            throw new Activation.Unreachable(
                    "The activation service did not answer in time. Try again in a moment.", e);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up still sees the interruption.
            Thread.currentThread().interrupt();
            throw new DrarivanException("Activation was interrupted.", e);
        } catch (final Exception e) {
            throw new DrarivanException("Activation failed: " + e.getMessage(), e);
        }

        // Only exactly 200 counts as success; a 201 or 204, for example, is reported as an error
        // through messageOf.
        if (response.statusCode() != 200) {
            throw new DrarivanException(messageOf(response));
        }

        try {
            final JsonNode node = MAPPER.readTree(response.body());
            final String license = node.path("license").asText("");
            if (license.isBlank()) {
                throw new DrarivanException("The activation service returned no licence.");
            }
            return license;
        } catch (final DrarivanException e) {
            throw e;
        } catch (final Exception e) {
            throw new DrarivanException("The activation service returned something unreadable.", e);
        }
    }

    /**
     * Prefers the server's own "error" text; when the body is not JSON or has no such field, a 404
     * or 429 gets a fixed message and any other status is named by its number.
     */
    private String messageOf(final HttpResponse<String> response) {
        try {
            final String error = MAPPER.readTree(response.body()).path("error").asText("");
            if (!error.isBlank()) {
                return error;
            }
        } catch (final Exception ignore) {
            // Not JSON — fall through to the status code.
        }
        return switch (response.statusCode()) {
            case 404 -> "The activation service is not available at that address.";
            case 429 -> "Too many activation attempts from this address. Try again later.";
            default -> "The activation service answered with HTTP " + response.statusCode() + ".";
        };
    }
}
