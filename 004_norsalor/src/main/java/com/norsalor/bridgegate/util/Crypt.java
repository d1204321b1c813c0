package com.norsalor.bridgegate.util;

import com.norsalor.util.log.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords stored in templates: the algorithm's cipher (AES by default) with a key made
 * from the SHA-256 of the pass phrase, the result in Base64.
 */
public class Crypt {

    private final String algorithm;

    public Crypt(String algorithm) {
        // A null or empty algorithm means AES.
        this.algorithm = algorithm == null || algorithm.isEmpty() ? "AES" : algorithm;
    }

    private SecretKeySpec key(String passPhrase) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(passPhrase.getBytes(StandardCharsets.UTF_8));
        // The SHA-256 digest has 32 bytes and is cut to the algorithm's key length: 24 for DESede,
        // 8 for DES, 16 otherwise (AES-128).
        int len = "DESede".equalsIgnoreCase(algorithm) ? 24 : "DES".equalsIgnoreCase(algorithm) ? 8 : 16;
        return new SecretKeySpec(Arrays.copyOf(digest, len), algorithm);
    }

    public String encrypt(String value, String passPhrase) {
        try {
            // Only the algorithm name is given, so the provider's default mode and padding apply;
            // encrypt and decrypt must be built with the same name.
            Cipher c = Cipher.getInstance(algorithm);
            c.init(Cipher.ENCRYPT_MODE, key(passPhrase));
            return Base64.getEncoder().encodeToString(c.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt with " + algorithm + ": " + e.getMessage(), e);
        }
    }

    /** The clear text; a value that does not decrypt (stored in clear) comes back unchanged. */
    public String decrypt(String value, String passPhrase) {
        try {
            Cipher c = Cipher.getInstance(algorithm);
            c.init(Cipher.DECRYPT_MODE, key(passPhrase));
            return new String(c.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure returns the input unchanged, including a wrong pass phrase or text that
            // is not Base64.
            Log.debug(Crypt.class, "Value does not decrypt with " + algorithm + ", kept as it is: " + e.getMessage());
            return value;
        }
    }
}
