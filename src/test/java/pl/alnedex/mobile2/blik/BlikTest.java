package pl.alnedex.mobile2.blik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import standin.bank.Bank;

/** BLIK: the code from the home screen's panel. */
@RunWith(RobolectricTestRunner.class)
public class BlikTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.register(Phone.PIN);
        phone.launch();
        phone.next();
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void generatesACodeFromTheHomeScreensPanel() throws Exception {
        phone.screen.findViewById(R.id.main_fragment_blik).performClick();
        assertTrue(phone.next() instanceof BlikActivity);
        allowOverlay();
        String code = ((TextView) phone.screen.findViewById(R.id.kod_blik)).getText().toString();
        assertEquals(Bank.BLIK.code(phone.server.getBank(), "jkowalski"), code.replace(" ", ""));
    }

    /** BLIK asks to draw over other apps; the user allows it in the system's screen and comes back. */
    private void allowOverlay() {
        phone.tap(phone.context.getString(R.string.ok));
        Intent request = shadowOf(phone.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(phone.screen).receiveResult(request, Activity.RESULT_OK, null);
        Phone.settle();
    }
}
