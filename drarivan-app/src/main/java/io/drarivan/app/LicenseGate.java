/*
 * Decides whether startup may go on. check reads one licence status; an active licence passes
 * after its remaining days are logged, and any other state is turned into a user-facing reason by
 * reasonFor. That reason is shown in the activation dialog, and the result is true only when the
 * dialog returns a licence.
 */
package io.drarivan.app;

import io.drarivan.core.ApplicationInfo;
import io.drarivan.core.license.License;
import io.drarivan.core.license.LicenseService;
import io.drarivan.ui.dialogs.ActivationDialog;
import io.drarivan.ui.theme.ThemeManager;

import java.time.Instant;
import java.util.Optional;

import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides, before anything is drawn, whether Drarivan may run.
 *
 * <p>When the licence is not active it shows the activation dialog with the
 * reason, and the application continues only if the user activates.
 */
final class LicenseGate {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseGate.class);

    private LicenseGate() {
    }

    /**
     * @return {@code true} when the application may continue; {@code false}
     *     when the user closed the dialog instead of activating
     */
    static boolean check(LicenseService licences, Window owner, ThemeManager themes) {
        // The status is read once, so the active check and the reason below come from the same
        // snapshot.
        LicenseService.Status status = licences.status();
        if (status.isActive()) {
            status.license().ifPresent(LicenseGate::logRemaining);
            return true;
        }

        String reason = reasonFor(status);
        LOG.info("Activation required: {}", status.state());

        // showAndWait returns once the dialog closes, and an empty Optional means the user closed
        // it without activating.
        Optional<License> activated = new ActivationDialog(licences, ApplicationInfo.version(), reason)
                .showAndWait(owner, themes);
        activated.ifPresent(licence -> LOG.info("Activated for {} until {}", licence.email(), licence.expiresAt()));
        return activated.isPresent();
    }

    private static String reasonFor(LicenseService.Status status) {
        switch (status.state()) {
            case EXPIRED:
                // substring(0, 10) keeps the first ten characters of the instant's ISO-8601 text,
                // which is the yyyy-MM-dd date.
                return status.license()
                        .map(licence -> "The licence for " + licence.email() + " expired on "
                                + licence.expiresAt().toString().substring(0, 10)
                                + ". Activate again to continue — it is still free.")
                        .orElse("The licence has expired. Activate again to continue.");
            case OTHER_MACHINE:
                return "This licence was issued for another installation. Activate this one — "
                        + "it takes a moment and costs nothing.";
            // Every other inactive state, including an installation never activated, gets the
            // first-use message.
            default:
                return "Drarivan needs to be activated once before first use. "
                        + "It is free, and the licence lasts a year.";
        }
    }

    private static void logRemaining(License licence) {
        long days = licence.daysRemaining(Instant.now());
        // Thirty days or fewer logs a warning: 30 warns, while 31 logs at info.
        if (days <= 30) {
            LOG.warn("The licence for {} expires in {} day(s)", licence.email(), days);
        } else {
            LOG.info("Licensed to {}, {} day(s) remaining", licence.email(), days);
        }
    }
}
