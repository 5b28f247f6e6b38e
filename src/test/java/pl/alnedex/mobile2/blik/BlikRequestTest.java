package pl.alnedex.mobile2.blik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;


import com.google.firebase.messaging.RemoteMessage;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikActivity;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.activities.BlikSettingsBlockPhoneActivity;
import pl.alnedex.mobile2.activities.BlikSettingsOtherActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Credentials;
import pl.alnedex.mobile2.service.FirebasePushService;
import standin.bank.BlikRequestProcedures;
import standin.bank.NotificationProcedures;

/**
 * BLIK payment requests: the list from the BLIK screen, a new request sent to a phone number (job
 * 41), a received one paid, rejected or its sender blocked, one's own cancelled (job 42).
 */
@RunWith(RobolectricTestRunner.class)
public class BlikRequestTest {

    /** jkowalski's BLIK account. */
    private static final String ACCOUNT = "38999900010000000012345678";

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
        // the sender is the profile's BLIK account (the bank's receiving account is "0": none of its own)
        assertFalse(phone.screen.isFinishing());
        assertEquals(ACCOUNT, text(R.id.blik_request_sender_bill_item_account));
        type(R.id.blik_request_recipient_phone_number_prefix, "48");
        type(R.id.blik_request_recipient_phone_number, "600700800");
        type(R.id.blik_request_recipient_full_form_name_1, "Anna Nowak");
        type(R.id.blik_request_title, "Obiad");
        type(R.id.blik_request_amount, "650,00");
        phone.screen.findViewById(R.id.blik_request_send_button).performClick();
        Phone.settle();
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains(phone.context.getString(R.string.wprowadzona_kwota_za_wysoka_blik)));
        type(R.id.blik_request_amount, "12,50");
        phone.screen.findViewById(R.id.blik_request_send_button).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("+48 600 700 800"));
        phone.screen.findViewById(R.id.blik_request_add_button).performClick();
        Phone.settle();
        assertTrue(requests(), requests().contains("WY +48600700800 12.50 Obiad 0"));
    }

    /** Job 41: the recipient picked from the phone's contacts, which the bank checks for BLIK (contacts marked). */
    @Test
    public void sendsARequestToAPhoneContact() throws Exception {
        PhoneContacts.install();
        openRequests();
        phone.screen.findViewById(R.id.add_blik_request_button).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.blik_request_recipient_full_form_contractor_image_view).performClick();
        Phone.waitFor(() -> phone.show().contains("Jan Wiśniewski"));
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.kontakty_oznaczone_moga_odbierac)));
        // the bank marks the one number that receives BLIK
        assertEquals(View.VISIBLE, BlikPaymentTest.mark(phone.screen.getWindow().getDecorView(), "+48 600700800"));
        assertEquals(View.INVISIBLE, BlikPaymentTest.mark(phone.screen.getWindow().getDecorView(), "+48 700800900"));
        press("+48 600700800");
        assertEquals("600700800", ((EditText) phone.screen.findViewById(R.id.blik_request_recipient_phone_number)).getText().toString());
        type(R.id.blik_request_title, "Kino");
        type(R.id.blik_request_amount, "15,00");
        phone.screen.findViewById(R.id.blik_request_send_button).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.blik_request_add_button).performClick();
        Phone.settle();
        assertTrue(requests(), requests().contains("WY +48600700800 15.00 Kino 0"));
    }

    /** Job 42: a request pushed by the bank opens from the push's dialog and is paid with the PIN. */
    @Test
    public void paysARequestThatCameByPush() throws Exception {
        String id = BlikRequestProcedures.PART.receive(phone.server.getBank(), "jkowalski", "Ewa Lis", "511222333", "20.00", "Zwrot za obiad");
        phone.stopScreensBehind();
        Credentials bankEntry = App.component.session().getCurrentOrder().getCredentials();
        Robolectric.setupService(FirebasePushService.class).onMessageReceived(new RemoteMessage.Builder("bank")
                .setData(NotificationProcedures.of(phone.server.getBank()).push("jkowalski", 4,
                        bankEntry.getCustomerId() + bankEntry.getLabel().replace("AM", ""), id)).build());
        Phone.waitFor(() -> !phone.dialogs().isEmpty());
        phone.tap(phone.context.getString(R.string.show));
        assertTrue(phone.next() instanceof BlikPaymentRequestActivity);
        Phone.waitFor(() -> phone.show().contains("Zwrot za obiad"));
        assertFalse(phone.screen.isFinishing());
        assertEquals(ACCOUNT, text(R.id.blik_request_details_fragment_account));
        payWith(Phone.PIN);
        result(R.string.operacja_wykonana);
        assertTrue(requests(), requests().contains("WE +48511222333 20.00 Zwrot za obiad ACC"));
        assertEquals("5210.45", standin.bank.Bank.BLIK.balance(phone.server.getBank(), "jkowalski"));
    }

    /** A wrong PIN at the confirm step pays nothing. */
    @Test
    public void aWrongPinPaysNothing() throws Exception {
        openRequests();
        open("Anna Nowak");
        payWith("97531");
        result(R.string.operacja_nie_moze_byc_zrealizowana);
        assertTrue(phone.show(), phone.show().contains("Nieprawidłowy PIN. Spróbuj ponownie."));
        assertTrue(requests(), requests().contains("WE +48600100200 45.50 Bilety do kina 0 read"));
        assertEquals("5230.45", standin.bank.Bank.BLIK.balance(phone.server.getBank(), "jkowalski"));
    }

    /** Opening a received request marks it read; rejecting it with the box ticked also blocks the sender. */
    @Test
    public void rejectsARequestAndBlocksItsSender() throws Exception {
        openRequests();
        open("Anna Nowak");
        assertTrue(requests(), requests().contains("Bilety do kina 0 read"));
        phone.screen.findViewById(R.id.blik_request_reject_button).performClick();
        Phone.settle();
        ((CheckBox) phone.screen.findViewById(R.id.blik_request_reject_fragment_checkbox)).setChecked(true);
        phone.screen.findViewById(R.id.blik_request_reject_button).performClick();
        result(R.string.operacja_wykonana);
        assertTrue(requests(), requests().contains("WE +48600100200 45.50 Bilety do kina REJ"));
        assertTrue(requests(), requests().contains("+48600100200]"));
    }

    /** A received request past its expiry (dataWazn) can no longer be paid. */
    @Test
    public void anExpiredRequestCannotBePaid() throws Exception {
        openRequests();
        open("Marek Lis");
        assertTrue(phone.show(), phone.show().contains("Stary dług"));
        assertFalse(phone.show(), phone.screen.findViewById(R.id.blik_request_send_button).isShown());
    }

    /** One's own request, from the sent ones, is cancelled. */
    @Test
    public void cancelsOnesOwnRequest() throws Exception {
        openRequests();
        phone.screen.findViewById(R.id.wyslane_button).performClick();
        Phone.settle();
        open("Tomasz Wiśniewski");
        phone.tap(phone.context.getString(R.string.anuluj));
        result(R.string.operacja_wykonana);
        assertTrue(requests(), requests().contains("WY +48600300400 30.00 Prezent dla Ewy CAN"));
    }

    /** The sender of a received request is blocked from its details. */
    @Test
    public void blocksTheSenderOfARequest() throws Exception {
        openRequests();
        open("Anna Nowak");
        phone.tap(phone.context.getString(R.string.blokuj_prosby_od_numeru));
        Phone.waitFor(() -> phone.show().contains("zostały zablokowane"));
        assertTrue(phone.show(), phone.show().contains("od numeru 600100200 zostały zablokowane."));
        assertTrue(requests(), requests().contains("+48600100200]"));
    }

    /**
     * Job 45: BLIK's other settings, then the blocked numbers: one
     * typed, one of the phone's contacts, one unblocked from the list.
     */
    @Test
    public void blocksAndUnblocksNumbers() throws Exception {
        openBlockedNumbers();
        assertTrue(phone.show(), phone.show().contains("+48 600999888"));

        // a number typed
        block("48", "511222333");
        Phone.waitFor(() -> phone.show().contains("+48 511222333"));
        assertTrue(requests(), requests().contains("+48511222333"));
        assertTrue(phone.show(), phone.show().contains("+48 511222333"));

        // a number of the phone's contacts
        phone.screen.findViewById(R.id.blik_settings_block_phone_image_view).performClick();
        Phone.waitFor(() -> phone.show().contains("Jan Wiśniewski"));
        press("Jan Wiśniewski");
        Phone.waitFor(() -> phone.screen.findViewById(R.id.blik_settings_block_phone_number) != null);
        assertEquals("700800900", ((EditText) phone.screen.findViewById(R.id.blik_settings_block_phone_number)).getText().toString());
        phone.screen.findViewById(R.id.blik_settings_block_phone_block_button).performClick();
        Phone.waitFor(() -> phone.show().contains("+48 700800900"));
        assertTrue(requests(), requests().contains("+48700800900"));

        // unblocked from the list
        remove(phone.screen.findViewById(R.id.blik_settings_block_list_recycler_view), "+48 600999888");
        Phone.waitFor(() -> !phone.show().contains("+48 600999888"));
        assertFalse(requests(), requests().contains("+48600999888"));
        assertFalse(phone.show(), phone.show().contains("+48 600999888"));
    }

    /** The block form's checks: no number, a number blocked already, one the bank refuses. */
    @Test
    public void theBlockFormChecksTheNumber() throws Exception {
        openBlockedNumbers();
        block("48", "");
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains(phone.context.getString(R.string.numer_pusty)));
        block("48", "600999888");
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains(phone.context.getString(R.string.numer_na_liscie_zablokowanych)));
        block("48", "12");
        Phone.waitFor(() -> phone.dialogs().toString().contains(phone.context.getString(R.string.blad_blokowania_telefonu)));
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains(phone.context.getString(R.string.blad_blokowania_telefonu)));
        assertTrue(requests(), requests().endsWith("blocked:[+48600999888]"));
    }

    /** The phone's contacts (allowed), the settings screen's BLIK other item, the blocked numbers. */
    private void openBlockedNumbers() throws Exception {
        PhoneContacts.install();
        shadowOf((Application) phone.context).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(phone.show(), phone.settings(R.id.blik_other_option) instanceof BlikSettingsOtherActivity);
        phone.screen.findViewById(R.id.blik_blokada_numeru_card).performClick();
        assertTrue(phone.show(), phone.next() instanceof BlikSettingsBlockPhoneActivity);
        Phone.waitFor(() -> phone.show().contains("+48 600999888"));
    }

    /** The block form: the prefix and number typed, then its block button. */
    private void block(String prefix, String number) {
        ((EditText) phone.screen.findViewById(R.id.blik_settings_block_phone_prefix)).setText(prefix);
        ((EditText) phone.screen.findViewById(R.id.blik_settings_block_phone_number)).setText(number);
        phone.screen.findViewById(R.id.blik_settings_block_phone_block_button).performClick();
        Phone.settle();
    }

    /** The list's delete view in the row of the number. */
    private static void remove(ViewGroup list, String number) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView shown = row.findViewById(R.id.block_contact_number);
            if (shown != null && shown.getText().toString().equals(number)) {
                row.findViewById(R.id.block_contact_remove).performClick();
            }
        }
        Phone.settle();
    }

    /** On the request's details: pay, then the PIN on the confirm screen's dialer. */
    private void payWith(String pin) {
        phone.screen.findViewById(R.id.blik_request_send_button).performClick();
        Phone.settle();
        View dialer = phone.screen.findViewById(R.id.blik_payment_request_confirm_dialer);
        for (char digit : pin.toCharArray()) {
            press(dialer, String.valueOf(digit));
        }
        phone.screen.findViewById(R.id.blik_payment_request_apply_button).performClick();
        Phone.settle();
    }

    /** Opens the listed request of the person: its details, once the bank has it marked read. */
    private void open(String name) {
        press(name);
        Phone.waitFor(() -> phone.screen.findViewById(R.id.blik_request_details_fragment_details_to_1) != null);
    }

    /** Waits for the result screen of an answer, then reads its text. */
    private void result(int text) {
        Phone.waitFor(() -> phone.show().contains(phone.context.getString(text)));
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(text)));
    }

    /** Taps the text on the screen: a list's row or a dialer's key, which take the clicks for it. */
    private void press(String text) {
        press(phone.screen.getWindow().getDecorView(), text);
        Phone.settle();
    }

    static boolean press(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (press(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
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
        Phone.waitFor(() -> phone.show().contains("Anna Nowak"));
    }

    private void type(int field, String text) {
        ((EditText) phone.screen.findViewById(field)).setText(text);
    }

    private String text(int view) {
        return ((TextView) phone.screen.findViewById(view)).getText().toString();
    }

    private String requests() {
        return BlikRequestProcedures.PART.requests(phone.server.getBank(), "jkowalski");
    }
}
