/*
 * Runs fingerprint login around an AES/CBC key in the Android keystore that can only be used after
 * a successful scan. The callback constructor loads the keystore, the key generator and the
 * cipher, and creates the key if it is missing. authenticate prepares the cipher and starts a
 * scan, and the AuthenticationCallback overrides then report to the CipherCallback. The cipher
 * decrypts when the session's credentials hold fingerprint data and encrypts otherwise, and on
 * success that same cipher is passed on. FingerprintManager and CancellationSignal are static, so
 * all instances share them and any instance can cancel a running scan.
 */
package pl.alnedex.mobile2.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import pl.alnedex.mobile2.adapter.CipherCallback;
import pl.alnedex.mobile2.di.App;

public class FingerprintHelper  extends FingerprintManager.AuthenticationCallback {
    private static FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private final String keyAlias = "fi_ed3";
    private final String loginEnabledKey = "finger_print_login_enabled";
    private static CancellationSignal cancellationSignal;
    private KeyStore keyStore;
    private Cipher cipher;
    private KeyGenerator keyGenerator;
    private CipherCallback callback;

    /**
     * Sets up only the system services, which is all that canUseFingerprintLogin,
     * isHardwareAvailable and hasSavedIv read; keystore, cipher and callback stay null.
     */
    public FingerprintHelper() {
        initSystemServices();
    }

    public FingerprintHelper(CipherCallback callback) {
        initSystemServices();
        this.callback = callback;

        // Each lookup swallows its failure and leaves its field null.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException ignored) {

        }

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException ignored) {

        }

        try {
            // AES in CBC mode with PKCS7 padding matches the block mode and padding the key is
            // generated with in createKey; if they differed, the keystore would reject the key at
            // cipher.init.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception ignored) {

        }

        createKey();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher) {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);
            // The fingerprint data is split on ';' and element 1 is read as the Base64 IV. CBC
            // decryption needs the same IV the data was encrypted with, so the IV is restored
            // rather than newly chosen.
            if(!App.component.session().getCurrentOrder().getCredentials().getFingerprintData().trim().equalsIgnoreCase("")) {
                String iv = App.component.session().getCurrentOrder().getCredentials().getFingerprintData().split(";")[1];
                byte[] savedIv = Base64.decode(iv, Base64.DEFAULT);
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(savedIv));
                return true;
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception ignored) {
            // The key can no longer be used, so it is removed
            try {
                keyStore.load(null);
                try {
                    keyStore.deleteEntry(keyAlias);
                } catch (KeyStoreException ignored2) {

                }

            } catch (Exception ignored2) {

            }

            // False stops authenticate from starting a scan. After the deletion, a key exists
            // again only once a new helper built with a callback runs createKey.
            return false;
        }
    }

    private void initSystemServices() {
        keyguardManager = (KeyguardManager) App.component.context().getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) App.component.context().getSystemService(Context.FINGERPRINT_SERVICE);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean hasFingerprints() {
        // Needs a sensor and at least one enrolled finger; without them authenticate returns after
        // preparing the cipher, without scanning.
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    private void createKey() {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);
            if (key == null) {
                // Allowing both purposes on one alias lets the same key encrypt and later decrypt.
                // Requiring user authentication means the cipher cannot process data until a scan
                // succeeds.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setRandomizedEncryptionRequired(false).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
                keyGenerator.init(builder.build());
                keyGenerator.generateKey();
            }
        } catch (IOException | NoSuchAlgorithmException | CertificateException | InvalidAlgorithmParameterException | UnrecoverableEntryException | KeyStoreException ignored) {

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void authenticate() {
        try {
            // The CryptoObject ties the scan to this cipher, so a successful scan unlocks exactly
            // this instance, which onAuthenticationSucceeded then hands on.
            if (initCipher(cipher)) {
                FingerprintManager.CryptoObject obj = new FingerprintManager.CryptoObject(cipher);
                if (!hasFingerprints()) {
                    return;
                }
                cancellationSignal = new CancellationSignal();
                fingerprintManager.authenticate(obj, cancellationSignal, 0, this, null);
            }
        } catch (Exception ignored) {
            cancelAuthentication();
        }
    }

    public void onAuthStateChanged(boolean isAuthenticating) {

    }

    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean canUseFingerprintLogin() {
        // Also needs a secure lock screen, which the keystore requires before it creates a key
        // bound to user authentication.
        return fingerprintManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean isHardwareAvailable() {
        return fingerprintManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintManager.isHardwareDetected();
    }

    public boolean hasSavedIv() {
        // This is the same non-blank test initCipher uses to choose decrypt mode, so true means
        // authenticate prepares the cipher for decryption.
        return !App.component.session().getCurrentOrder().getCredentials().getFingerprintData().trim().equalsIgnoreCase("");
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);
        // A temporary or permanent lockout reports failure and a user cancel reports cancel; no
        // other error code reaches the callback.
        if(errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            this.callback.onFailure();
        } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
            this.callback.onFailure();
        } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
            this.callback.onCancel();
        }
    }


    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // A rejected finger and a help message both go to onStart; the scan continues after
        // either.
        this.callback.onStart();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);
        this.callback.onStart();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        this.callback.onCipher(this.cipher);
    }
}
