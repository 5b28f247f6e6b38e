package pl.alnedex.mobile2.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.widget.CompoundButton;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BioActivity;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.MainActivity;

/** Job 77: settings → fingerprint login on (finger, PIN) and off; job 6: the fingerprint logs in. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private Phone phone;

    /**
     * The phone's Android key store, which the JVM has not: AES keys by alias, generated from a
     * KeyGenParameterSpec, kept while the phone runs.
     */
    public static final class AndroidKeyStore extends Provider {
        static final Map<String, Key> KEYS = new HashMap<>();

        public AndroidKeyStore() {
            super("AndroidKeyStore", "1.0", "the simulated phone's key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Store extends KeyStoreSpi {
            public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            public Certificate[] engineGetCertificateChain(String alias) { return null; }
            public Certificate engineGetCertificate(String alias) { return null; }
            public Date engineGetCreationDate(String alias) { return null; }
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            public void engineSetCertificateEntry(String alias, Certificate cert) { }
            public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            public int engineSize() { return KEYS.size(); }
            public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            public boolean engineIsCertificateEntry(String alias) { return false; }
            public String engineGetCertificateAlias(Certificate cert) { return null; }
            public void engineStore(OutputStream stream, char[] password) { }
            public void engineLoad(InputStream stream, char[] password) { }
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            protected void engineInit(SecureRandom random) { }
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            }
            protected void engineInit(int keysize, SecureRandom random) { }
            protected SecretKey engineGenerateKey() {
                byte[] key = new byte[32];
                new SecureRandom().nextBytes(key);
                SecretKey secret = new SecretKeySpec(key, "AES");
                KEYS.put(alias, secret);
                return secret;
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // the phone has a fingerprint sensor with an enrolled finger, a screen lock and its key store
        Security.addProvider(new AndroidKeyStore());
        phone = new Phone();
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        shadowOf(phone.context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        assertTrue(phone.logIn() instanceof MainActivity);
    }

    /** The phone's fingerprint sensor. */
    private ShadowFingerprintManager sensor() {
        return (ShadowFingerprintManager) Shadow.extract(phone.context.getSystemService(FingerprintManager.class));
    }

    @After
    public void tearDown() {
        phone.stop();
        Security.removeProvider("AndroidKeyStore");
        AndroidKeyStore.KEYS.clear();
    }

    private void turnOn(String pin) throws Exception {
        turnOn(phone, sensor(), pin);
    }

    /** Settings → fingerprint login: the switch on, the finger on the sensor, the PIN. */
    public static void turnOn(Phone phone, ShadowFingerprintManager sensor, String pin) throws Exception {
        assertTrue(phone.settings(R.id.fingerprint_option) instanceof BioActivity);
        ((CompoundButton) phone.screen.findViewById(R.id.bio_switch)).setChecked(true);
        Phone.settle();
        sensor.authenticationSucceeds();
        Phone.settle();
        phone.enter(R.id.bio_potwierdz_dialer, R.id.bio_potwierdz_button, pin);
    }

    /** The app started anew: its login screen. */
    private void restart() throws Exception {
        phone.launch();
        assertTrue(phone.next() instanceof LogActivity);
    }

    private boolean dialerShown() {
        return phone.screen.findViewById(R.id.dialer_fragment_button) != null
                && phone.screen.findViewById(R.id.dialer_fragment_button).isShown();
    }

    @Test
    public void turnsFingerprintLoginOnAndTheFingerLogsIn() throws Exception {
        turnOn(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Logowanie odciskiem palca zostało włączone."));

        restart();
        assertFalse(dialerShown());
        sensor().authenticationSucceeds();
        Phone.settle();
        assertTrue(phone.next() instanceof MainActivity);
    }

    @Test
    public void aFailedFingerFallsBackToTheDialer() throws Exception {
        turnOn(Phone.PIN);
        restart();
        // five wrong fingers lock the sensor out
        for (int i = 0; i < 5; i++) {
            sensor().authenticationFails();
        }
        ((FingerprintManager.AuthenticationCallback) ReflectionHelpers.getField(sensor(), "pendingCallback"))
                .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Zbyt wiele prób.");
        Phone.settle();
        assertTrue(dialerShown());
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
    }

    @Test
    public void turnsFingerprintLoginOff() throws Exception {
        Activity home = phone.screen;
        turnOn(Phone.PIN);
        phone.tap(phone.context.getString(R.string.zamknij));
        phone.screen = home;
        assertTrue(phone.settings(R.id.fingerprint_option) instanceof BioActivity);
        CompoundButton on = phone.screen.findViewById(R.id.bio_switch);
        assertTrue(on.isChecked());
        on.setChecked(false);
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Logowanie odciskiem palca zostało wyłączone."));

        restart();
        assertTrue(dialerShown());
    }

    @Test
    public void aWrongPinDoesNotTurnItOn() throws Exception {
        turnOn("24680");
        assertFalse(phone.show(), phone.show().contains("zostało włączone"));
        restart();
        assertTrue(dialerShown());
    }
}
