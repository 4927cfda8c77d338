package io.drarivan.database.connection;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Switches on cryptography some old servers can only be reached with, and logs a warning when it
 * does.
 *
 * <p>The JDK refuses obsolete TLS versions, small keys, weak ciphers and weak certificate
 * signatures by default. When enabled, this removes matching entries from the
 * {@code jdk.tls.disabledAlgorithms} and {@code jdk.certpath.disabledAlgorithms} security
 * properties for the rest of the session, for every connection made.
 *
 * @ThreadSafety Static. Calls are synchronised and safe to repeat.
 */
public final class LegacySecurity {

    private static final Logger LOG = LoggerFactory.getLogger(LegacySecurity.class);

    private static final String TLS_DISABLED = "jdk.tls.disabledAlgorithms";
    private static final String CERTPATH_DISABLED = "jdk.certpath.disabledAlgorithms";

    /** Prefixes of entries removed from the TLS restrictions, matched case-insensitively. */
    private static final List<String> RELAXED_TLS_TOKENS = List.of(
            "tlsv1",
            "sslv3",
            "sslv2hello",
            "dh keysize",
            "rsa keysize",
            "ec keysize",
            "3des_ede_cbc",
            "des_cbc",
            "rc4",
            "anon",
            "null");

    /** Prefixes of entries removed from the certificate path restrictions. */
    private static final List<String> RELAXED_CERTPATH_TOKENS = List.of(
            "sha1",
            "md5",
            "rsa keysize",
            "dsa keysize");

    /**
     * Read and written only under the class lock, through the synchronized methods.
     */
    private static boolean applied;

    private LegacySecurity() {
    }

    /**
     * Relaxes the restrictions if asked to and not already done, and changes nothing otherwise.
     *
     * @param enabled whether legacy cryptography should be allowed
     * @return whether anything was relaxed by this call
     */
    public static synchronized boolean applyIfEnabled(boolean enabled) {
        if (!enabled || applied) {
            return false;
        }
        // The non-short-circuit | makes sure both properties are relaxed. With || the certificate
        // path would be skipped whenever TLS changed.
        boolean changed = relax(TLS_DISABLED, RELAXED_TLS_TOKENS)
                | relax(CERTPATH_DISABLED, RELAXED_CERTPATH_TOKENS);
        // Set only when something was removed. If neither property had a matching entry, a later
        // call tries again.
        applied = changed;
        if (changed) {
            LOG.warn("Legacy cryptography is ENABLED. Obsolete TLS versions, small keys and weak "
                    + "ciphers are accepted by this session, for every connection it makes. Turn it "
                    + "off in Tools when the old servers are gone.");
        }
        return changed;
    }

    /** @return whether anything has been relaxed in this session. */
    public static synchronized boolean isApplied() {
        return applied;
    }

    /** @return the TLS restrictions as currently set, or an empty string when unset. */
    public static String currentTlsRestrictions() {
        // Reads the live property, so it reflects any relaxing already applied.
        String value = Security.getProperty(TLS_DISABLED);
        return value == null ? "" : value;
    }

    /**
     * Removes matching tokens from one property, leaving the rest of the value as it was.
     *
     * @return whether anything was removed
     */
    private static boolean relax(String property, List<String> tokensToRemove) {
        String current = Security.getProperty(property);
        // An unset or blank property is left as it is and counts as unchanged.
        if (current == null || current.isBlank()) {
            return false;
        }
        List<String> kept = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        // For example, "SSLv3, TLSv1, RC4, DES40_CBC" loses SSLv3, TLSv1 and RC4 and keeps
        // DES40_CBC.
        for (String entry : current.split(",")) {
            String token = entry.strip();
            if (token.isEmpty()) {
                continue;
            }
            if (shouldRemove(token, tokensToRemove)) {
                removed.add(token);
            } else {
                kept.add(token);
            }
        }
        if (removed.isEmpty()) {
            return false;
        }
        // Written back with ", " between entries. Security properties are process-wide, so this
        // reaches every connection made later.
        Security.setProperty(property, String.join(", ", kept));
        LOG.warn("Relaxed {}: removed {}", property, removed);
        return true;
    }

    private static boolean shouldRemove(String token, List<String> tokensToRemove) {
        String normalised = token.toLowerCase(Locale.ROOT);
        // Matching is by prefix, so "tlsv1" also removes TLSv1.1, and "rsa keysize" removes "RSA
        // keySize < 1024". Locale.ROOT keeps the lowercasing the same in every locale.
        return tokensToRemove.stream().anyMatch(normalised::startsWith);
    }
}
