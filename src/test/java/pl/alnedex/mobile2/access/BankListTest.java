package pl.alnedex.mobile2.access;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;

/**
 * Job 7: the login screen's "Zmień profil" with two registered profiles (Jan Kowalski's, then Anna
 * Nowak's, the one in use): picking the other restarts the login with it; "add" registers another.
 */
@RunWith(RobolectricTestRunner.class)
public class BankListTest {

    private static final String ANNA_QR = "730019284756102938475610Qm9a2Xk19999";
    private static final String ANNA_PIN = "24680";

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.register(Phone.PIN);
        phone.register(ANNA_QR, "annanowak", "Konto Anny", ANNA_PIN);
        phone.launch();
        assertTrue(phone.next() instanceof LogActivity);
        phone.screen.findViewById(R.id.login_screen_change_user).performClick();
        Phone.settle();
    }

    @After
    public void tearDown() {
        // the screens' last requests end before the bank does, not in the next test
        Phone.settle();
        phone.stop();
    }

    @Test
    public void picksTheOtherProfileAndLogsIntoIt() throws Exception {
        String list = phone.show();
        assertTrue(list, list.contains("Mój bank") && list.contains("Konto Anny"));
        RecyclerView banks = phone.screen.findViewById(R.id.banks_recycler_view);
        banks.findViewHolderForAdapterPosition(0).itemView.performClick();
        Phone.settle();
        assertTrue(phone.next() instanceof LogActivity);
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
        String home = phone.show();
        assertTrue(home, home.contains("Konto osobiste") && !home.contains("Konto Anny"));
    }

    @Test
    public void addOpensTheRegistration() throws Exception {
        phone.screen.findViewById(R.id.bank_list_dodaj).performClick();
        assertTrue(phone.next() instanceof RegisterDeviceActivity);
    }
}
