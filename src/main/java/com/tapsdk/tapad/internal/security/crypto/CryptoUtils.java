/*
 * Encrypts and decrypts strings for storage. Both directions build their cipher through the same
 * helper, so key derivation and tag length always match.
 */
package com.tapsdk.tapad.internal.security.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM keyed from the SHA-256 of the key string, so any key length works. The text is the
 * Base64 of the IV followed by the cipher text; decrypting with another key fails.
 */
public class CryptoUtils {

    private static final int IV_LENGTH = 12;

    public static String encrypt(String text, String key) throws GeneralSecurityException {
        // A fresh random 12-byte IV on each call, so encrypting the same text twice gives
        // different outputs.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Layout: bytes 0 to 11 hold the IV, and the rest is cipher text ending in the 16-byte GCM
        // tag. For example, 5 text bytes give 12 + 5 + 16 = 33 bytes before Base64.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(String text, String key) throws GeneralSecurityException {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        // Data shorter than an IV cannot be split. A truncated or altered body past the IV still
        // fails in doFinal, with AEADBadTagException.
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("no data");
        }
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH))
                .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so the cipher runs as AES-256 whatever the key string
        // is.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
