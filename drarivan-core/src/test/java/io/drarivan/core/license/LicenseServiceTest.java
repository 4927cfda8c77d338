package io.drarivan.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.drarivan.core.DrarivanException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseServiceTest {

    @TempDir
    Path config;

    private LicenseService service(Activation activation) {
        return new LicenseService(config, new LicenseVerifier(), activation, Clock.systemUTC());
    }

    private static final Activation UNREACHABLE = (email, machine, version) -> {
        throw new Activation.Unreachable("no network", null);
    };

    @Test
    void noLicenceFileIsMissing() {
        assertEquals(LicenseService.State.MISSING, service(UNREACHABLE).status().state());
    }

    @Test
    void aRefusalStoresNothing() {
        var service = service((email, machine, version) -> {
            throw new DrarivanException("refused");
        });
        assertThrows(DrarivanException.class, () -> service.activate(LicenseService.OFFLINE_ADDRESS, "1.0"));
        assertFalse(Files.exists(service.licenseFile()));
    }

    @Test
    void anUnreachableServiceFailsExceptForTheOfflineAddress() {
        var service = service(UNREACHABLE);
        assertThrows(Activation.Unreachable.class, () -> service.activate("someone@example.org", "1.0"));
        assertFalse(Files.exists(service.licenseFile()));

        service.activate(" Offline@Licensing.example ", "1.0");
        // A later start reads the same installation id and finds the stored local licence.
        var restarted = service(UNREACHABLE);
        assertEquals(service.machineId(), restarted.machineId());
        assertEquals(LicenseService.State.ACTIVE, restarted.status().state());
    }
}
