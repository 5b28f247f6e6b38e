/*
 * Runs a three-step PIN change on a MyDialer through two entry points that share step and
 * confirmPin. reset() takes the old PIN, then a new PIN that must pass isNotTooSequential, then a
 * repeat, and returns the key material packed by changePin. processUnlock() first decrypts the
 * stored key with the entered PIN and caches it, then takes a new PIN and its repeat, and
 * re-encrypts the cached key under the new PIN with showHint, which writes the updated order list.
 * Mixing calls to the two moves the same step counter.
 */
package pl.alnedex.mobile2.utils.pin;

import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.crypto.PinCipher;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyDialer;

/** Multi-step PIN change flow built on [PinEntryBase]. */
public final class PinLoginFlow extends PinEntryBase {


    /**
     * Consumes the dialer's pin: 0 → store the old pin, 1 → store the new pin
     * (rejecting too simple ones), 2 → compare and produce the new key material.
     */
    public final String reset() {
        // Steps 0 and 1 return "", so only a successful step 2 yields non-empty key material.
        String result = "";
        try {
            String currentPin = pinDialer.getPin();

            // An empty dialer returns early without advancing the step.
            if (currentPin == null || currentPin.length() == 0) {
                return "";
            } else {

                // The dialer is cleared and the enter-PIN hint restored before every step; the
                // cases below replace the hint when they advance.
                pinDialer.clearPin();

                pinDialer.setInputHint(getEnterPinHint());
            }

            switch (step) {
                case 0:
                    firstPin = currentPin;
                    pinDialer.clearPin();
                    pinDialer.setInputHint(getEnterNewPinHint());
                    step++;
                    break;
                case 1:
                    // A new PIN rejected by isNotTooSequential sends the flow back to step 0, so
                    // the old PIN must be entered again.
                    if (!App.component.clock().isNotTooSequential(currentPin)) {
                        Toast.makeText(App.component.context(), R.string.prosty_pin, Toast.LENGTH_LONG).show();
                        step = 0;
                    } else {
                        confirmPin = currentPin;
                        pinDialer.clearPin();
                        pinDialer.setInputHint(getRepeatPinHint());
                        step++;
                    }
                    break;
                case 2:
                    // The new PIN must be 4..20 characters long and equal to the repeat; otherwise
                    // the result is "".
                    if (isValidLength(confirmPin) && Intrinsics.areEqual(confirmPin, currentPin)) {
                        result = changePin(firstPin, confirmPin);
                    } else {
                        pinDialer.clearPin();
                        result = "";
                    }
                    // Step 2 always returns to step 0, whether it succeeded or failed.
                    step = 0;
                    break;
                default:
                    break;
            }
            return result;
        } catch (Exception ex) {
            return "";
        }
    }

    /** Derives key material for the old and the new PIN and returns it packed as old#nonce#new. */
    public final String changePin(String oldPin, String pin) {
        Intrinsics.checkNotNullParameter(oldPin, "oldPin");
        Intrinsics.checkNotNullParameter(pin, "pin");
        try {
            // Fresh random bytes become the new PIN's salt, and their NO_WRAP Base64 form is the
            // middle part of the result.
            byte[] entropy = App.component.clock().generateRandomBytes();
            String newNonce = Base64.encodeToString(entropy, Base64.NO_WRAP);

            // The old salt is the Base64 value stored under the current bank's user id followed by
            // "13".
            byte[] oldNoncePrefix = Base64.decode(SecurePreferences.companion.getInstance().getString(
                    Intrinsics.stringPlus(App.component.session().getCurrentOrder().getUserId(), (Object) "13")
            ), Base64.NO_WRAP);

            // Both keys are derived with derivePbkdf2Key, taking the device's ANDROID_ID as the
            // third argument.
            String oldKey = App.component.clock().derivePbkdf2Key(oldNoncePrefix, oldPin,
                    Settings.Secure.getString(App.component.context().getContentResolver(), "android_id")
            );
            String newKey = App.component.clock().derivePbkdf2Key(entropy, pin,
                    Settings.Secure.getString(App.component.context().getContentResolver(), "android_id")
            );

            // The result is three '#'-joined parts: old key, new Base64 salt, new key; any
            // exception above gives "".
            return oldKey + "#" + newNonce + "#" + newKey;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Decrypts the stored key with the first entered pin, then: 0 → ask for the
     * new pin, 1 → store the new pin, 2 → compare and re-encrypt the key under it.
     */
    public final boolean processUnlock() {
        String previousPin;
        boolean result = false;

        try {
            previousPin = pinDialer.getPin();
            // A null or empty dialer returns false and leaves the step unchanged.
            if (previousPin == null) return false;
            if (previousPin.length() == 0) return false;

            // Decryption runs only while no key is cached, so the PINs typed at later steps are
            // not decrypted.
            if (cachedKey == null) {
                cachedKey = decryptStoredKey(previousPin);

                // On a wrong old PIN the dialer resets to the enter-PIN hint and the step stays
                // where it was.
                if (cachedKey == null) {
                    pinDialer.clearPin();
                    pinDialer.setInputHint(getEnterPinHint());
                    return false;
                }
            }

            switch (step) {
                case 0:
                    pinDialer.clearPin();
                    pinDialer.setInputHint(getEnterNewPinHint());
                    step++;
                    break;
                case 1:
                    // The new PIN is stored without a length or sequence check here; its length is
                    // checked at step 2.
                    String s = pinDialer.getPin();
                    Intrinsics.checkNotNullExpressionValue(s, "myDialer.pin");
                    confirmPin = s;
                    pinDialer.clearPin();
                    pinDialer.setInputHint(getRepeatPinHint());
                    step++;
                    break;
                case 2:
                    // The repeat must equal the stored new PIN, which must be 4..20 characters
                    // long.
                    if (isValidLength(confirmPin) && Intrinsics.areEqual(confirmPin, pinDialer.getPin())) {
                        result = showHint(confirmPin);
                    } else {
                        pinDialer.clearPin();
                    }
                    // After a failure the cached key is dropped, so the next call starts by
                    // decrypting with the old PIN again.
                    if (!result) cachedKey = null;
                    pinDialer.setInputHint(getEnterPinHint());
                    step = 0;
                    break;
                default:
                    break;
            }
            return result;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Re-encrypts the cached key with a cipher derived from the confirmed pin and persists it. */
    private boolean showHint(String pin) {
        // Returns false without touching preferences when no key is cached.
        String key = cachedKey;
        if (key == null) return false;

        PinCipher cipher = new PinCipher(pin, bank);
        String prefKey = cipher.ivPreferenceKey();

        String oldValue = SecurePreferences.companion.getInstance().getString(prefKey);
        // The cipher's preference entry is emptied before encrypting; if encryption returns null,
        // the saved value is written back.
        SecurePreferences.companion.getInstance().putString(prefKey, "");

        String verify = cipher.encrypt(key);

        if (verify == null) {
            SecurePreferences.companion.getInstance().putString(prefKey, oldValue);
            return false;
        }

        // The new ciphertext is set on the bank captured at construction, and then
        // session().getOrders() is serialized and written under "1".
        bank.getCredentials().setEncryptedKey(verify);

        String result = App.component.clock().toJson(
                App.component.clock().clearCachedDetails(
                        App.component.session().getOrders()
                )
        );

        SecurePreferences.companion.getInstance().putString("1", result);
        return true;
    }

    /** Decrypt the bank's currently-stored cipher with the operator-entered pin. */
    private String decryptStoredKey(String pin) {
        // A null return from decrypt tells processUnlock that the entered PIN does not open the
        // stored key.
        String encryptedKey = bank.getCredentials().getEncryptedKey();

        PinCipher cipher = new PinCipher(pin, bank);
        Intrinsics.checkNotNullExpressionValue(encryptedKey, "encryptedKey");

        return cipher.decrypt(encryptedKey);
    }


    /**
     * Captured at construction; a change of the session's current order afterwards is not seen
     * here.
     */
    private final Order bank = App.component.session().getCurrentOrder();

    private final MyDialer pinDialer;

    private String firstPin;
    private String confirmPin;

    /**
     * Holds the decrypted key between processUnlock calls, from the first successful decryption
     * until a failed step 2.
     */
    private String cachedKey;

    /** 0 = first entry, 1 = second entry, 2 = compare and finalise. */
    private int step;

    public PinLoginFlow(MyDialer myDialer) {
        // The base constructor runs first and already shows the enter-PIN hint on the dialer.
        super(myDialer);

        // The base class keeps its dialer private, so this class stores its own reference.
        pinDialer = myDialer;

        this.firstPin = "";
        this.confirmPin = "";
    }
}
