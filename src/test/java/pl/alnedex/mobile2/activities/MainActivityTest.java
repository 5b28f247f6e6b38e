package pl.alnedex.mobile2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;

/** The home screen after the PIN login, and the log-out from its drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void showsTheStandInsAccountsAndBalances() {
        String screen = phone.show();
        assertTrue(screen, screen.contains("Konto osobiste, 5 230,, 45, PLN"));
        assertTrue(screen, screen.contains("Konto oszczędnościowe, 15 000,, 00, PLN"));
    }

    @Test
    public void logsOutFromTheDrawer() throws Exception {
        assertEquals(1, sessions());
        phone.logOut();
        assertEquals(0, sessions());
    }

    /** The sessions the stand-in server holds open. */
    private int sessions() {
        return ((Map<?, ?>) ReflectionHelpers.getField(phone.server.getBank(), "sessions")).size();
    }
}
