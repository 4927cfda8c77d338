package io.drarivan.core.license;

import io.drarivan.core.DrarivanException;

/**
 * Obtains a licence from the activation service.
 */
@FunctionalInterface
public interface Activation {

    /**
     * Requests a licence for the given email address, bound to this machine.
     *
     * @return the licence token
     * @throws Unreachable when the service cannot be reached at all
     * @throws DrarivanException when the service answered but refused to issue
     */
    String activate(String email, String machineId, String appVersion);

    /**
     * The service could not be reached.
     *
     * <p>Distinct from a refusal because it is the one case the offline address is
     * allowed to recover from &mdash; the service's answer is never second-guessed,
     * only its absence.
     */
    final class Unreachable extends DrarivanException {
        public Unreachable(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}
