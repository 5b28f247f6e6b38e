package pl.alnedex.mobile2.utils.pin;

import android.provider.Settings;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import pl.alnedex.mobile2.crypto.PinCipher;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

/**
 * PIN check of the key-store login modes (stored mode 2 and above). The PIN is checked by the
 * bank: it is sent only as a PBKDF2 hash, salted with the value stored under id + "13" and bound
 * to the device's ANDROID_ID, next to the bank's private key. The private key is kept under
 * id + "14", encrypted with a PinCipher keyed by the id. A bank whose key is not there yet
 * (mode 2) still holds it encrypted with the PIN, which PinAttemptController unlocks, counting its
 * three tries. The procedure receives "privateKey#hash".
 */
public final class FingerprintAuthenticator {

    private final LoginProcedure procedure;

    public FingerprintAuthenticator(LoginProcedure procedure) {
        this.procedure = procedure;
    }

    /**
     * @param pin the entered PIN
     * @param id  the key prefix of the bank's entries in SecurePreferences
     */
    public void submitPin(String pin, String id) {
        byte[] salt = Base64.decode(SecurePreferences.companion.getInstance().getString(id + "13"), Base64.NO_WRAP);
        final String hash = App.component.clock().derivePbkdf2Key(salt, pin,
                Settings.Secure.getString(App.component.context().getContentResolver(), "android_id"));

        String storedKey = SecurePreferences.companion.getInstance().getString(id + "14");
        if (storedKey.trim().isEmpty()) {
            new PinAttemptController(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return procedure.getActivity();
                }

                @Override
                public void setLocked(boolean locked) {
                    procedure.setLocked(locked);
                }

                @Override
                public void hideProgress() {
                    procedure.hideProgress();
                }

                @Override
                public void showProgress() {
                    procedure.showProgress();
                }

                @Override
                public void onKeyDecrypted(String key) {
                    procedure.onKeyDecrypted(key + "#" + hash);
                }
            }).submitPin(pin);
            return;
        }

        procedure.showProgress();
        String key = new PinCipher(id, App.component.session().getCurrentOrder()).decrypt(storedKey);
        if (key == null || hash.isEmpty()) {
            procedure.hideProgress();
            return;
        }
        procedure.onKeyDecrypted(key + "#" + hash);
    }
}
