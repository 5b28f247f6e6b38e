package pl.alnedex.mobile2.settings;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.activities.ZPActivity;

/** Job 76: settings → change of the login PIN (current, new, repeated) → result; the new PIN logs in. */
@RunWith(RobolectricTestRunner.class)
public class ChangePinTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
        assertTrue(phone.settings(R.id.change_pin_option) instanceof ZPActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void changesThePinAndTheNewOneLogsIn() throws Exception {
        phone.enter(R.id.zatwierdz_dialer, R.id.zatwierdz_potwierdz_button, Phone.PIN);
        phone.enter(R.id.podaj_dialer, R.id.podaj_potwierdz_button, "86420");
        phone.enter(R.id.powtorz_dialer, R.id.powtorz_potwierdz_button, "86420");
        String screen = phone.show();
        assertTrue(screen, screen.contains("PIN został zmieniony."));

        phone.launch();
        assertTrue(phone.next() instanceof LogActivity);
        phone.typePin(Phone.PIN);
        assertTrue(phone.show(), phone.screen instanceof LogActivity && phone.next() == null);
        phone.typePin("86420");
        assertTrue(phone.show(), phone.next() instanceof MainActivity);
    }
}
