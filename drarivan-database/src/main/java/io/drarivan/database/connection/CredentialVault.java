package io.drarivan.database.connection;

/**
 * Encrypts and decrypts passwords for persistence of connection profiles.
 */
public interface CredentialVault {

    /**
     * Encrypts a password for storage, reversibly by {@link #decrypt(String)}.
     *
     * @param plainText the password
     * @return the ciphertext
     */
    String encrypt(String plainText);

    /**
     * Decrypts a previously stored password.
     *
     * @param cipherText as produced by {@link #encrypt(String)}
     * @return the plain password
     */
    String decrypt(String cipherText);
}
