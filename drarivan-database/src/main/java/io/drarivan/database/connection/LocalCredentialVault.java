package io.drarivan.database.connection;

import io.drarivan.core.DrarivanException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link CredentialVault} encrypting with AES-GCM under a key kept in a local file.
 *
 * <p>The key is 256 random bits, created and written to the key file (Base64) the first time it is
 * needed. Each encryption draws a fresh 12-byte IV; the ciphertext is Base64 of the IV followed by
 * the encrypted bytes and their authentication tag.
 *
 * <p>Without the key file the stored passwords cannot be read back: a ciphertext that does not
 * decrypt under the current key gives an empty password, so the profile still loads and the user
 * types the password again.
 *
 * @ThreadSafety The key is loaded once under the object's lock; ciphers are created per call.
 */
public final class LocalCredentialVault implements CredentialVault {

    private static final Logger LOG = LoggerFactory.getLogger(LocalCredentialVault.class);

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_BITS = 256;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final Path keyFile;
    private final SecureRandom random = new SecureRandom();

    /** Loaded or created on first use. Guarded by this object's monitor. */
    private SecretKey key;

    /**
     * Creates a vault; the key file is read or created on first use.
     *
     * @param keyFile where the key is kept
     */
    public LocalCredentialVault(final Path keyFile) {
        this.keyFile = Objects.requireNonNull(keyFile, "keyFile");
    }

    @Override
    public String encrypt(final String plainText) {
        final byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);
        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            final byte[] sealed = cipher.doFinal(
                    (plainText == null ? "" : plainText).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (final GeneralSecurityException e) {
            throw new DrarivanException("Cannot encrypt the password", e);
        }
    }

    @Override
    public String decrypt(final String cipherText) {
        if (cipherText == null || cipherText.isBlank()) {
            return "";
        }
        try {
            final byte[] bytes = Base64.getDecoder().decode(cipherText.strip());
            if (bytes.length < IV_BYTES) {
                throw new GeneralSecurityException("Ciphertext shorter than its IV");
            }
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
            return new String(cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            // A key file replaced or lost since the password was stored ends here.
            LOG.warn("A stored password cannot be decrypted with the key in {}; it reads as empty", keyFile);
            return "";
        }
    }

    /** The key from the key file, creating both on first use. */
    private synchronized SecretKey key() {
        if (key != null) {
            return key;
        }
        try {
            if (Files.isRegularFile(keyFile)) {
                final byte[] bytes = Base64.getDecoder().decode(Files.readString(keyFile, StandardCharsets.US_ASCII).strip());
                key = new SecretKeySpec(bytes, ALGORITHM);
            } else {
                final KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
                generator.init(KEY_BITS, random);
                final SecretKey created = generator.generateKey();
                write(Base64.getEncoder().encodeToString(created.getEncoded()));
                key = created;
                LOG.info("Created the credential key {}", keyFile);
            }
            return key;
        } catch (final IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new DrarivanException("Cannot read or create the credential key " + keyFile, e);
        }
    }

    /** Writes the key readable by the owner only, where the file system knows owners. */
    private void write(final String encoded) throws IOException {
        final Path parent = keyFile.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(keyFile, encoded, StandardCharsets.US_ASCII);
        try {
            Files.setPosixFilePermissions(keyFile, PosixFilePermissions.fromString("rw-------"));
        } catch (final UnsupportedOperationException e) {
            LOG.debug("No POSIX permissions for {}", keyFile);
        }
    }
}
