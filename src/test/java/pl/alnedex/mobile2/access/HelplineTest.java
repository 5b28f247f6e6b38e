package pl.alnedex.mobile2.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.AboutActivity;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.MainActivity;

/** Job 10: the bank's helpline from the login screen and from "O programie": dial, mail, page. */
@RunWith(RobolectricTestRunner.class)
public class HelplineTest {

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
    public void theLoginScreensPhoneButtonDialsTheBank() {
        phone.screen.findViewById(R.id.phone).performClick();
        assertDials(startedOutside());
    }

    @Test
    public void aboutDialsMailsAndOpensThePage() throws Exception {
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
        ((MainActivity) phone.screen).toggleDrawer();
        phone.screen.findViewById(R.id.left_drawer_layout_main_about_item).performClick();
        assertTrue(phone.next() instanceof AboutActivity);
        assertTrue(phone.show(), phone.show().contains("tel. 81 532 10 00"));

        phone.screen.findViewById(R.id.about_phone_contact_image).performClick();
        assertDials(startedOutside());

        phone.screen.findViewById(R.id.about_mail_contact_image).performClick();
        Intent mail = shadowOf(phone.screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:kontakt@bank.example", mail.getDataString());

        phone.screen.findViewById(R.id.about_bank_polityka_prywatnosci).performClick();
        Intent page = shadowOf(phone.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(phone.context.getString(R.string.polityka), page.getDataString());
    }

    /** What the app started from its application context: the system's dialer, outside the app. */
    private static Intent startedOutside() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertDials(Intent dial) {
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+48815321000", dial.getData().getSchemeSpecificPart().replaceAll("[\\s-]", ""));
    }
}
