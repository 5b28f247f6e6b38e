package pl.alnedex.mobile2.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.SplashActivity;

/** Job 11: the log-out without the drawer: five idle minutes, and the LOGOUT broadcast of an ended session. */
@RunWith(RobolectricTestRunner.class)
public class IdleLogoutTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
        assertEquals(1, sessions());
    }

    @After
    public void tearDown() {
        // the screens' last requests end before the bank does, not in the next test
        Phone.settle();
        phone.stop();
    }

    @Test
    public void fiveIdleMinutesEndTheSession() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        Phone.settle();
        assertEquals(null, phone.next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Phone.settle();
        assertTrue(phone.next() instanceof SplashActivity);
        assertTrue(phone.next() instanceof LogActivity);
        assertEquals(0, sessions());
    }

    /**
     * The bank has ended the session (its own idle time): the LOGOUT broadcast, as the app sends it
     * for a reply ERR_SES, leads back to the login, and the next login opens a new session.
     */
    @Test
    public void theLogoutBroadcastLeadsToANewLogin() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getField(phone.server.getBank(), "sessions")).clear();
        phone.context.sendBroadcast(new Intent("LOGOUT"));
        Phone.settle();
        assertTrue(phone.next() instanceof SplashActivity);
        assertTrue(phone.next() instanceof LogActivity);
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
        assertEquals(1, sessions());
    }

    private int sessions() {
        return ((Map<?, ?>) ReflectionHelpers.getField(phone.server.getBank(), "sessions")).size();
    }
}
