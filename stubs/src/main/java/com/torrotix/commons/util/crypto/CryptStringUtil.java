/* Stand-in for the maker's commons library (not served by any registry): only the members this project calls. */
package com.torrotix.commons.util.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings with AES/GCM. An encrypted value reads "{aes}" followed by the Base64 of the
 * 12-byte IV and the ciphertext. The key is the SHA-256 of the system property "crypt.key", or of
 * a fixed text when that is unset.
 */
public class CryptStringUtil {

    public static final String KEY_PROPERTY = "crypt.key";

    private static final String PREFIX = "{aes}";
    private static final String DEFAULT_KEY = "property-stand-in-default-key";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptStringUtil() {
    }

    /**
     * @return the encrypted form of plain, or null for null
     */
    public static String encrypt(String plain) throws GeneralSecurityException {
        if (plain == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        ByteBuffer buffer = ByteBuffer.allocate(IV_LENGTH + encrypted.length);
        buffer.put(iv).put(encrypted);
        return PREFIX + Base64.getEncoder().encodeToString(buffer.array());
    }

    /**
     * @return the plain text of a value made by {@link #encrypt(String)}, or null for null
     * @throws GeneralSecurityException when text is not an encrypted value or the key is wrong
     */
    public static String decrypt(String text) throws GeneralSecurityException {
        if (text == null) {
            return null;
        }
        byte[] data = decode(text);
        if (data == null) {
            throw new GeneralSecurityException("Not an encrypted value");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * @return true when text has the marker and a Base64 body long enough for IV and tag
     */
    public static boolean isEncrypted(String text) {
        return text != null && decode(text) != null;
    }

    /**
     * @return the IV and ciphertext of an encrypted value, or null when text is not one
     */
    private static byte[] decode(String text) {
        if (!text.startsWith(PREFIX)) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(text.substring(PREFIX.length()));
        }
        catch (IllegalArgumentException e) {
            return null;
        }
        return data.length >= IV_LENGTH + TAG_BITS / 8 ? data : null;
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        String keyText = System.getProperty(KEY_PROPERTY, DEFAULT_KEY);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
