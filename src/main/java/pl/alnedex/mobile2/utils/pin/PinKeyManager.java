package pl.alnedex.mobile2.utils.pin;

import android.provider.Settings;
import android.util.Base64;

import kotlin.jvm.internal.Intrinsics;

import pl.alnedex.mobile2.crypto.PinCipher;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

/**
 * Manages the PIN-protected encryption key of the current bank.
 *
 * Two responsibilities:
 *  1. [changePin]: build the key material for the old and the new PIN (used
 *     when the operator chooses a new PIN after typing the old one).
 *  2. [unlock]: verify the user-entered PIN, decrypt the session key, persist
 *     it and return boolean success/failure.
 */
public final class PinKeyManager {
    /**
     * Change the PIN protecting the encrypted session key.
     *
     * Derives one key from `oldPin` and the key material stored in
     * [SecurePreferences] under the current bank's ID, and another from
     * `newPin` and fresh random key material. The result is packed as
     * `oldKey#nonce#newKey` for downstream persistence.
     */
    public final String changePin(String oldPin, String pin) {
        Intrinsics.checkNotNullParameter(oldPin, "oldPin");
        Intrinsics.checkNotNullParameter(pin, "pin");
        try {
            // The same random bytes feed newKey's derivation and, Base64-encoded, the nonce in the
            // result, so the returned nonce matches newKey.
            byte[] entropy = App.component.clock().generateRandomBytes();
            // NO_WRAP keeps the nonce on one line, and the Base64 alphabet has no '#', so the
            // nonce cannot break the separators.
            String newNonce = Base64.encodeToString(entropy, Base64.NO_WRAP);

            // The old salt is read back from SecurePreferences under a key built from the current
            // bank's order number.
            byte[] oldNoncePrefix = Base64.decode(SecurePreferences.companion.getInstance().getString(
                    Intrinsics.stringPlus(App.component.session().getCurrentOrder().getUserId(), (Object) "13")
            ), Base64.NO_WRAP);

            // Both derivations also take the device's ANDROID_ID, so the same pin and salt give
            // different keys on other devices.
            String oldKey = App.component.clock().derivePbkdf2Key(oldNoncePrefix, oldPin,
                    Settings.Secure.getString(App.component.context().getContentResolver(), "android_id")
            );
            String newKey = App.component.clock().derivePbkdf2Key(entropy, pin,
                    Settings.Secure.getString(App.component.context().getContentResolver(), "android_id")
            );

            return oldKey + "#" + newNonce + "#" + newKey;
        } catch (Exception ex) {
            // Any failure yields "", which callers must treat as no key material.
            return "";
        }
    }

    /**
     * The bank is fixed when the manager is created.
     */
    private final Order bank = App.component.session().getCurrentOrder();
    private String pendingPin = "";
    private String sessionKey;
    private String lastPin = "";

    /**
     * Verify a user-entered PIN and decrypt the stored session key.
     *
     * Decrypts the key once (on the first call) and caches it in [sessionKey].
     * If the key is already cached this just re-runs [verifyAndStore].
     *
     * @return `true` if the PIN is accepted and the key persisted, `false` otherwise.
     */
    public final boolean unlock(String pin) {
        Intrinsics.checkNotNullParameter(pin, "pin");
        try {
            // Once the key is cached, later calls skip decryption and the pin is used only to
            // re-encrypt it.
            if (sessionKey == null) {
                sessionKey = decryptKey(pin);
                if (sessionKey == null) return false;
            }
            return verifyAndStore(pin);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Encrypts [sessionKey] with a PIN-derived cipher while the cipher's
     * preference entry is temporarily cleared. If encryption fails the
     * previous preference value is restored; otherwise the result is stored
     * on the bank and the bank list is persisted.
     */
    private boolean verifyAndStore(String pin) {
        String key = sessionKey;
        if (key == null) return false;

        PinCipher cipher = new PinCipher(pin, bank);
        String prefKey = cipher.ivPreferenceKey();

        String oldValue = SecurePreferences.companion.getInstance().getString(prefKey);
        SecurePreferences.companion.getInstance().putString(prefKey, "");

        String verify = cipher.encrypt(key);

        if (verify == null) {
            // Only a failed encrypt puts the previous value back; on success the old value is not
            // restored.
            SecurePreferences.companion.getInstance().putString(prefKey, oldValue);
            return false;
        }

        bank.getCredentials().setEncryptedKey(verify);

        String result = App.component.clock()
                .toJson(App.component.clock()
                        .clearCachedDetails(App.component.session().getOrders()));

        // The whole bank list is rewritten under "1", the entry PinAttemptController also reads
        // and rewrites.
        SecurePreferences.companion.getInstance().putString("1", result);
        return true;
    }

    /**
     * Decrypts the bank's encrypted session key with a cipher derived from [pin].
     *
     * Returns `null` if decryption fails.
     */
    private String decryptKey(String pin) {
        String encryptedKey = bank.getCredentials().getEncryptedKey();

        PinCipher privKeyCipher = new PinCipher(pin, bank);
        Intrinsics.checkNotNullExpressionValue(encryptedKey, "encryptedKey");

        return privKeyCipher.decrypt(encryptedKey);
    }
}
