package info.galvofen.pgn.client.auth;

import info.galvofen.pgn.client.network.FingerprintService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts the remembered password for settings.json with AES-GCM. The key is derived from the OS
 * user and machine, so the stored value only decrypts for the same user on the same machine.
 * Stored form: Base64(12-byte random IV + ciphertext with tag).
 */
public final class CredentialEncryptor {

    private static final Logger log = LoggerFactory.getLogger(CredentialEncryptor.class);
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CredentialEncryptor() {}

    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (Exception e) {
            // Nothing is stored rather than the plain text.
            log.warn("Failed to encrypt credential: {}", e.getMessage());
            return "";
        }
    }

    /**
     * Returns "" for anything that does not decrypt: blank, corrupt, plain text or another
     * user's or machine's value.
     */
    public static String decrypt(String stored) {
        if (stored == null || stored.isBlank()) {
            return "";
        }
        try {
            byte[] data = Base64.getDecoder().decode(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("Failed to decrypt saved credential: {}", e.getMessage());
            return "";
        }
    }

    /** AES-256 key: SHA-256 over the OS user, home directory and host name. */
    private static SecretKeySpec key() throws Exception {
        String material = "pgn-credential|" + System.getProperty("user.name") + "|"
                + System.getProperty("user.home") + "|" + FingerprintService.hostName();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
