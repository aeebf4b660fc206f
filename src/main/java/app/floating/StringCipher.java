/*
 * Encrypts and decrypts strings with one fixed key and IV per instance. create derives the key
 * once with PBKDF2; each call then builds a fresh Cipher in the matching mode and converts through
 * UTF-8 and Base64.
 */
package app.floating;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Encrypts stored strings with AES/CBC/PKCS5Padding under a 256-bit key derived from a password
 * and a salt with PBKDF2. Cipher text is Base64 without line breaks. null gives null both ways,
 * and text that does not decrypt gives null.
 */
public class StringCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    private StringCipher(SecretKeySpec key, byte[] iv) {
        this.key = key;
        // The IV array is copied, so later changes to the caller's array do not alter this
        // instance.
        this.iv = new IvParameterSpec(iv.clone());
    }

    public static StringCipher create(String password, String salt, byte[] iv) {
        try {
            // 10000 rounds of PBKDF2WithHmacSHA1 over the password and the UTF-8 salt give 256
            // bits, a 32-byte AES key.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
            byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            spec.clearPassword();
            return new StringCipher(new SecretKeySpec(keyBytes, "AES"), iv);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cipher key not derived", e);
        }
    }

    public String encrypt(String plainText) {
        if (plainText == null) return null;
        try {
            // A Cipher is built per call because Cipher objects hold state and are not
            // thread-safe.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // PKCS5 padding rounds up to 16-byte blocks: "hello" (5 bytes) encrypts to 16 bytes,
            // which is 24 Base64 characters.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Timber.e("Encryption failed: %s", e.getMessage());
            return null;
        }
    }

    public String decrypt(String cipherText) {
        if (cipherText == null) return null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
