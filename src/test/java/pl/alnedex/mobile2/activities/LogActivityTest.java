package pl.alnedex.mobile2.activities;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;

/** The PIN login on a registered phone, typed on the login screen's dialer. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.register(Phone.PIN);
        phone.launch();
        assertTrue(phone.next() instanceof LogActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void theRightPinOpensTheHomeScreen() throws Exception {
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
    }

    @Test
    public void aWrongPinIsRefusedWithTheAppsMessage() throws Exception {
        phone.typePin("24680");
        assertTrue(phone.dialogs().toString(),
                phone.dialogs().toString().contains(phone.context.getString(R.string.nieprawidlowy_pin)));
        assertNull(phone.next());
    }
}
