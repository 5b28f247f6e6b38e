package pl.alnedex.mobile2.crypto;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import pl.alnedex.mobile2.di.App;

/**
 * Cipher of SecurePreferences. Values are encrypted with AES/CBC/PKCS5Padding under a key derived
 * once (PBKDF2) from the device's ANDROID_ID and the package name, so the stored preferences can
 * be read back only on the device that wrote them. Each value gets a fresh random IV, stored in
 * front of the cipher text; the whole is kept as unwrapped Base64.
 */
public final class StringCipher {

    private static final int IV_LENGTH = 16;

    private final SecretKey key;

    public StringCipher() {
        Context context = App.component.context();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = context.getPackageName();
        SecretKey derived = null;
        try {
            PBEKeySpec spec = new PBEKeySpec((androidId + " " + packageName).toCharArray(),
                    packageName.getBytes(StandardCharsets.UTF_8), 12 * 1024, 256);
            derived = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded(), "AES");
        } catch (Exception ignored) {
            // Without a key every encrypt and decrypt returns null.
        }
        key = derived;
    }

    /**
     * Returns Base64(IV + cipher text), or null for null input or any failure.
     */
    public String encrypt(String data) {
        if (data == null || key == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] stored = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses encrypt. Null, empty or unreadable input (a missing entry, another device's data)
     * gives null.
     */
    public String decrypt(String data) {
        if (data == null || data.isEmpty() || key == null) {
            return null;
        }
        try {
            byte[] stored = Base64.decode(data, Base64.NO_WRAP);
            if (stored.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(stored, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
