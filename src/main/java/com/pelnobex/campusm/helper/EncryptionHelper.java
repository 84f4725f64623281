/*
 * Symmetric text encryption for values kept in preferences. encryptText turns UTF-8 text into AES
 * ciphertext encoded as single-line Base64, and decryptText reverses both steps. Both build their
 * cipher through the same key derivation, so a value only decrypts in an app with the same
 * application id.
 */
package com.pelnobex.campusm.helper;

import android.util.Base64;

import com.pelnobex.campusm.bigskyu.BuildConfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text for storage, as printable (Base64) text
 */
public class EncryptionHelper {

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        // The key is the first 16 bytes of the SHA-256 digest of the application id, giving a
        // 128-bit AES key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(BuildConfig.APPLICATION_ID.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        return cipher;
    }

    public static String encryptText(String text) throws GeneralSecurityException {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decryptText(String text) throws GeneralSecurityException {
        // NO_WRAP on both sides keeps the encoded text on one line, as it is stored in the
        // deviceToken pref.
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
