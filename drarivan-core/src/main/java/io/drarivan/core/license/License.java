package io.drarivan.core.license;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * The contents of a licence, as embedded in an Drarivan licence token.
 *
 * <p>A licence binds an {@code email} to a {@code machineId}: a licence issued for
 * one machine does not activate on another, so a single token cannot be copied to
 * an entire office. An empty machine id matches any machine.
 */
public record License(
        int version,
        String id,
        String email,
        String machineId,
        Instant issuedAt,
        Instant expiresAt) {

    public License {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(email, "email");
        Objects.requireNonNull(issuedAt, "issuedAt");
        Objects.requireNonNull(expiresAt, "expiresAt");
        machineId = machineId == null ? "" : machineId;
    }

    /** Whether the licence has passed its expiry instant at {@code now}. */
    public boolean isExpired(final Instant now) {
        return !now.isBefore(expiresAt);
    }

    /** Whole days until expiry at {@code now}; zero once expired. */
    public long daysRemaining(final Instant now) {
        final Duration left = Duration.between(now, expiresAt);
        return left.isNegative() ? 0 : left.toDays();
    }

    /** Whether this licence is bound to the given machine fingerprint. */
    public boolean matchesMachine(final String currentMachineId) {
        return machineId.isEmpty() || machineId.equals(currentMachineId);
    }
}
