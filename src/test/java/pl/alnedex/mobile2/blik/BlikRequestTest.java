package pl.alnedex.mobile2.blik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikActivity;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.di.App;
import standin.bank.BlikRequestProcedures;

/** BLIK payment requests: the list from the BLIK screen, a new request sent to a phone number. */
@RunWith(RobolectricTestRunner.class)
public class BlikRequestTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
    }

    @After
    public void tearDown() {
        App.component.app().stopTimer();
        phone.stop();
    }

    @Test
    public void sendsAPaymentRequestToAPhoneNumber() throws Exception {
        openRequests();
        assertTrue(phone.show(), phone.show().contains("Anna Nowak"));
        phone.screen.findViewById(R.id.add_blik_request_button).performClick();
        Phone.settle();
        type(R.id.blik_request_recipient_phone_number_prefix, "48");
        type(R.id.blik_request_recipient_phone_number, "500600700");
        type(R.id.blik_request_recipient_full_form_name_1, "Piotr Zieliński");
        type(R.id.blik_request_title, "Obiad");
        type(R.id.blik_request_amount, "12,50");
        phone.screen.findViewById(R.id.blik_request_send_button).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("+48 500 600 700"));
        phone.screen.findViewById(R.id.blik_request_add_button).performClick();
        Phone.settle();
        assertTrue(requests(), requests().contains("WY +48500600700 12.50 Obiad 0"));
    }

    /** BLIK from the home screen's panel, its overlay permission, then the request button (contacts allowed). */
    private void openRequests() throws Exception {
        phone.screen.findViewById(R.id.main_fragment_blik).performClick();
        assertTrue(phone.next() instanceof BlikActivity);
        phone.tap(phone.context.getString(R.string.ok));
        Intent request = shadowOf(phone.screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(phone.screen).receiveResult(request, Activity.RESULT_OK, null);
        Phone.settle();
        shadowOf(phone.screen).grantPermissions(Manifest.permission.READ_CONTACTS);
        while (shadowOf(phone.screen).getNextStartedActivity() != null) {
            // the screen's earlier requests (its other permissions) are not the way on
        }
        phone.screen.findViewById(R.id.blik_payment_request_button).performClick();
        assertTrue(phone.next() instanceof BlikPaymentRequestActivity);
    }

    private void type(int field, String text) {
        ((EditText) phone.screen.findViewById(field)).setText(text);
    }

    private String requests() {
        return BlikRequestProcedures.PART.requests(phone.server.getBank(), "jkowalski");
    }
}
