package pl.alnedex.mobile2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

/**
 * A new phone registers by QR through the registration screens against the stand-in bank server;
 * the start then leads to the PIN login.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterByQrTest {

    @Test
    public void registersANewPhoneByQr() throws Exception {
        // a fresh process: no registration kept by an earlier test's secure preferences
        SecurePreferences.setInstance(null);
        Phone phone = new Phone();
        try {
            QrRegistration.phoneCamera(phone.context);
            phone.launch();
            RegisterDeviceActivity screen = (RegisterDeviceActivity) phone.next();
            assertEquals(screen.getString(R.string.dodanie_konta_ok),
                    QrRegistration.register(screen, Phone.QR, "jkowalski", "Mój bank", "13579"));
            assertEquals(1, App.component.session().getOrders().size());

            screen.findViewById(R.id.register_wynik_button).performClick();
            assertTrue(phone.next() instanceof SplashActivity);
            assertTrue(phone.next() instanceof LogActivity);
        } finally {
            phone.stop();
        }
    }
}
