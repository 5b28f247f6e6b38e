/*
 * Keeps string values in a private SharedPreferences file. Each value is obscured by XORing its
 * UTF-8 bytes with a repeating key read back to front and then Base64-encoding the result, and get
 * reverses this on read. put stages values in a single editor created at construction, and nothing
 * reaches the file until commit is called. Persistence is reported possible only from Froyo on,
 * which is also the first level that provides android.util.Base64.
 */
package com.telranix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

// CHECKSTYLE.OFF: FinalClass
// CHECKSTYLE.OFF: AbbreviationAsWordInName

class PersistentStorage {
// CHECKSTYLE.ON: FinalClass
// CHECKSTYLE.ON: AbbreviationAsWordInName

    // placeholder key
    private static final byte[] keyBytes = {
            0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07
    };

    private final SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    PersistentStorage(Context context) {
        sharedPreferences = context.getSharedPreferences("l7oR3iviT0m3", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
        }
    }

    /**
     * The key index runs backwards: with seven key bytes, input byte 0 uses the last key byte,
     * byte 6 the first, and byte 7 the last again. outputBytes must be at least as long as
     * inputBytes. Applying the same XOR twice restores the input, so encrypt and decrypt share
     * this method.
     */
    private void xor(byte[] inputBytes, byte[] outputBytes) {
        for (int i = 0; i < inputBytes.length; i++) {
            outputBytes[i] = (byte) (inputBytes[i] ^ keyBytes[keyBytes.length - (i % keyBytes.length) - 1]);
        }
    }

    public boolean canPersist() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public boolean commit() {
        // Returns false without writing when the platform is too old or no editor could be
        // created.
        return canPersist() && (editor != null) && editor.commit();
    }

    String decrypt(String str) {
        // null and "" are passed through unchanged.
        if (str == null || TextUtils.isEmpty(str)) {
            return str;
        }

        String decrypted = null;

        try {
            byte[] eStr = Base64.decode(str, Base64.NO_WRAP);
            byte[] dStr = new byte[eStr.length];
            xor(eStr, dStr);
            decrypted =  new String(dStr, "UTF-8");
        } catch (IllegalArgumentException ignored) { /* nothing to do */
        } catch (UnsupportedEncodingException ignored) { /* nothing to do */
        }

        // Invalid Base64 leaves decrypted null, so get treats a corrupted value as absent.
        return decrypted;
    }

    // CHECKSTYLE.OFF: AbbreviationAsWordInName
    String encrypt(String str) {
        // CHECKSTYLE.ON: AbbreviationAsWordInName
        if (str == null || TextUtils.isEmpty(str)) {
            return str;
        }

        byte[] bStr;

        try {
            bStr = str.getBytes("UTF-8");
            byte[] eStr = new byte[bStr.length];
            xor(bStr, eStr);

            return Base64.encodeToString(eStr, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException ignored) { /* nothing to do */
        }

        return null;
    }

    public String get(String key) {
        String result = null;

        if (sharedPreferences != null) {
            result = sharedPreferences.getString(key, null);
            // A missing key makes getString return null, which decrypt passes through.
            result = decrypt(result);
        }

        return result;
    }

    public boolean put(String key, String value) {
        boolean result = false;

        // A null or empty key or value is rejected with false. A true result means the value is
        // staged, not yet committed.
        if ((editor != null) && (key != null) && (key.length() != 0)
                && (value != null) && (value.length() != 0)) {
            String encryptedStorageValueString = encrypt(value);
            if ((encryptedStorageValueString != null) && (encryptedStorageValueString.length() > 0)) {
                editor.putString(key, encryptedStorageValueString);
                result = true;
            }
        }

        return result;
    }

}
