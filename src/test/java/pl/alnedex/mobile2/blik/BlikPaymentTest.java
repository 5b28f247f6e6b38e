package pl.alnedex.mobile2.blik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentActivity;
import pl.alnedex.mobile2.activities.BlikSettingsOtherActivity;
import pl.alnedex.mobile2.activities.MainActivity;

/** BLIK phone transfer: the form, its details, the PIN and the result; money moves to the phone's owner. */
@RunWith(RobolectricTestRunner.class)
public class BlikPaymentTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // the phone's contacts, which the app may read
        PhoneContacts.install();
        shadowOf((Application) phone.context).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Logged in, the Payments tab's phone-transfer tile. */
    private void open() throws Exception {
        assertTrue(phone.logIn() instanceof MainActivity);
        // the Payments tab's phone-transfer tile (the profile's BLIK account, phone transfers at the bank)
        phone.screen.findViewById(R.id.przelewy_bottom_menu).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.przelew_p2p).performClick();
        assertTrue(phone.next() instanceof BlikPaymentActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void sendsATransferToAPhoneWithThePin() throws Exception {
        open();
        fill("600700800", "Anna Nowak", "Za obiad", "25.00");
        phone.screen.findViewById(R.id.blik_payment_main_button).performClick();
        Phone.waitFor(() -> phone.screen.findViewById(R.id.blik_payment_szczegoly_button) != null);
        assertTrue(phone.show(), phone.show().contains("Za obiad"));
        phone.screen.findViewById(R.id.blik_payment_szczegoly_button).performClick();
        Phone.settle();
        phone.enter(R.id.blik_payment_potwierdz_dialer, R.id.blik_payment_potwierdz_button, Phone.PIN);
        Phone.waitFor(() -> phone.show().contains(phone.context.getString(R.string.transakcja_przyjeta)));
        assertEquals("5205.45", Bank().balance(phone.server.getBank(), "jkowalski"));
        assertEquals("2805.15", Bank().balance(phone.server.getBank(), "annanowak"));
    }

    @Test
    public void aNumberWithoutBlikIsRefusedBeforeTheDetails() throws Exception {
        open();
        fill("600111222", "Jan Nowak", "Za obiad", "25.00");
        phone.screen.findViewById(R.id.blik_payment_main_button).performClick();
        Phone.waitFor(() -> phone.show().contains(phone.context.getString(R.string.blik_numer_niedostepny)));
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.blik_numer_niedostepny)));
        assertEquals(null, phone.screen.findViewById(R.id.blik_payment_szczegoly_button));
    }

    /** Leaving the phone field has the bank check the number: one without BLIK is reported so, one with it as available. */
    @Test
    public void theFormReportsWhetherTheNumberHasBlik() throws Exception {
        open();
        TextView result = phone.screen.findViewById(R.id.blik_payment_main_telefon1_result);
        for (String number : new String[]{"512345678", "600700800"}) {
            TextView field = phone.screen.findViewById(R.id.blik_payment_main_telefon1_edit);
            field.requestFocus();
            field.setText(number);
            phone.screen.findViewById(R.id.blik_payment_main_odbiorca_edit).requestFocus();
            Phone.settle();
            assertEquals(phone.context.getString(number.equals("512345678") ? R.string.blik_numer_niedostepny : R.string.blik_numer_dostepny),
                    result.getText().toString());
        }
    }

    @Test
    public void anEmptyRecipientIsAskedFor() throws Exception {
        open();
        fill("600700800", "", "Za obiad", "25.00");
        phone.screen.findViewById(R.id.blik_payment_main_button).performClick();
        Phone.settle();
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains(phone.context.getString(R.string.odbiorca_pusty)));
    }

    @Test
    public void aWrongPinSendsNothing() throws Exception {
        open();
        fill("600700800", "Anna Nowak", "Za obiad", "25.00");
        phone.screen.findViewById(R.id.blik_payment_main_button).performClick();
        Phone.waitFor(() -> phone.screen.findViewById(R.id.blik_payment_szczegoly_button) != null);
        phone.screen.findViewById(R.id.blik_payment_szczegoly_button).performClick();
        Phone.settle();
        phone.enter(R.id.blik_payment_potwierdz_dialer, R.id.blik_payment_potwierdz_button, "24680");
        assertEquals("2780.15", Bank().balance(phone.server.getBank(), "annanowak"));
        Phone.waitFor(() -> phone.show().contains("Nieprawidłowy PIN. Spróbuj ponownie."));
        assertTrue(phone.show(), phone.show().contains("Nieprawidłowy PIN. Spróbuj ponownie."));
    }

    /** The number picked from the phone's contacts, which the bank checks for BLIK (the customer's contacts marked). */
    @Test
    public void sendsATransferToAPhoneContact() throws Exception {
        open();
        contacts();
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.kontakty_oznaczone_moga_odbierac)));
        // the bank marks the one number that receives BLIK
        assertEquals(View.VISIBLE, mark(phone.screen.getWindow().getDecorView(), "+48 600700800"));
        assertEquals(View.INVISIBLE, mark(phone.screen.getWindow().getDecorView(), "+48 700800900"));
        BlikRequestTest.press(phone.screen.getWindow().getDecorView(), "+48 600700800");
        Phone.settle();
        assertEquals("600700800", ((TextView) phone.screen.findViewById(R.id.blik_payment_main_telefon1_edit)).getText().toString());
        assertEquals("Anna Nowak", ((TextView) phone.screen.findViewById(R.id.blik_payment_main_odbiorca_edit)).getText().toString());
        ((TextView) phone.screen.findViewById(R.id.blik_payment_main_tytul_edit)).setText("Za kino");
        ((TextView) phone.screen.findViewById(R.id.blik_payment_main_kwota_edit)).setText("25.00");
        phone.screen.findViewById(R.id.blik_payment_main_button).performClick();
        Phone.waitFor(() -> phone.screen.findViewById(R.id.blik_payment_szczegoly_button) != null);
        assertTrue(phone.show(), phone.show().contains("Za kino"));
    }

    /** Job 44's other entry: while the bank doesn't check the contacts, their list offers BLIK's other settings. */
    @Test
    public void theContactsOfferTheSettingsWhileNotMarked() throws Exception {
        Bank().contacts(phone.server.getBank(), "jkowalski", false);
        open();
        contacts();
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.oznaczanie_kontaktow_wylaczone)));
        phone.screen.findViewById(R.id.blik_payment_contacts_settings).performClick();
        assertTrue(phone.show(), phone.next() instanceof BlikSettingsOtherActivity);
    }

    /** The phone field's contacts icon: the phone's contacts, read in the background, then their list. */
    private void contacts() {
        phone.screen.findViewById(R.id.blik_payment_main_telefon1_til)
                .findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Phone.waitFor(() -> phone.show().contains("Jan Wiśniewski"));
    }

    /** The visibility of the BLIK mark on the row of a BLIK contacts list (under root) with the number. */
    static int mark(View root, String number) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, number, View.FIND_VIEWS_WITH_TEXT);
        for (View shown : found) {
            if (shown.getId() == R.id.number_text && ((TextView) shown).getText().toString().equals(number)) {
                return ((View) shown.getParent().getParent()).findViewById(R.id.contact_image).getVisibility();
            }
        }
        throw new AssertionError(number);
    }

    private static standin.bank.BlikProcedures Bank() {
        return standin.bank.Bank.BLIK;
    }

    private void fill(String number, String recipient, String title, String amount) {
        ((TextView) phone.screen.findViewById(R.id.blik_payment_main_telefon1_edit)).setText(number);
        ((TextView) phone.screen.findViewById(R.id.blik_payment_main_odbiorca_edit)).setText(recipient);
        ((TextView) phone.screen.findViewById(R.id.blik_payment_main_tytul_edit)).setText(title);
        ((TextView) phone.screen.findViewById(R.id.blik_payment_main_kwota_edit)).setText(amount);
    }
}
