package io.drarivan.core.license;

import io.drarivan.core.DrarivanException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * This installation's identifier, to which a licence is bound.
 *
 * <p>A random id is made on the first start and kept in the config directory, so every later start
 * reads the same one; an id that changed would turn every licence into
 * {@link LicenseService.State#OTHER_MACHINE}. Nothing here reads the hardware or the network.
 */
final class MachineId {

    private static final String FILE_NAME = "machine.id";

    private MachineId() {
    }

    /** The id kept in {@code configDirectory}, made and stored there on first use. */
    static String of(final Path configDirectory) {
        final Path file = configDirectory.resolve(FILE_NAME);
        try {
            if (Files.isRegularFile(file)) {
                final String stored = Files.readString(file, StandardCharsets.UTF_8).strip();
                if (!stored.isEmpty()) {
                    return stored;
                }
            }
            final String id = UUID.randomUUID().toString();
            final Path temp = file.resolveSibling(FILE_NAME + ".tmp");
            Files.createDirectories(configDirectory);
            Files.writeString(temp, id, StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            return id;
        } catch (final IOException e) {
            throw new DrarivanException("The installation id could not be kept in " + file, e);
        }
    }
}
