package pl.alnedex.mobile2.przelewy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.AddContractorFromPaymentActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;

/**
 * Job 22: a domestic transfer from the Payments tab (form, details, PIN, result), and what it
 * rests on: the form's checks, the PIN and the bank's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class DomesticTransferTest {

    private static final String RECIPIENT = "61109010140000071219812874";

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Transfers.onPaymentsTab();
        click(R.id.przelew_zwykly);
        assertTrue(phone.next() instanceof PrzelewyActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void sendsATransferConfirmedWithThePin() {
        fill("Czynsz", "250,00");
        // the execution method's description (Base64 in the reply) under its spinner
        assertEquals("0.00 PLN", ((TextView) phone.screen.findViewById(R.id.przelew_dowolny_typ_realizacji_details)).getText().toString());
        click(R.id.przelew_dowolny_button);
        String details = phone.show();
        assertTrue(details, details.contains("Anna Nowak") && details.contains("Czynsz"));
        assertEquals(RECIPIENT, ((TextView) phone.screen.findViewById(R.id.przelew_szczegoly_card1_rachunek_odbiorcy)).getText().toString().replace(" ", ""));
        click(R.id.przelew_szczegoly_button);
        confirm(Phone.PIN);
        String result = phone.show();
        assertTrue(result, result.contains("Transakcja została przyjęta do realizacji.")
                && result.contains("Nr ref.: PRZ000001"));
        assertEquals(new BigDecimal("4980.45"), ReflectionHelpers.getField(account(), "balance"));
        Object operation = ((List<?>) ReflectionHelpers.getField(account(), "operations")).get(0);
        assertEquals("Czynsz", ReflectionHelpers.getField(operation, "title"));
        assertEquals(RECIPIENT, ReflectionHelpers.getField(operation, "partyAccount"));
    }

    @Test
    public void sendsATransferToAPayeePickedFromTheList() {
        phone.screen.findViewById(R.id.przelew_dowolny_odbiorca_til)
                .findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Phone.settle();
        row(R.id.contractor_group_recycler_view, 0);
        row(R.id.contractor_recycler_view, 0);
        String form = phone.show();
        assertTrue(form, form.contains("Zakład Energetyczny") && form.contains("61 1090 1014 0000 0712 1981 2874"));
        type(R.id.przelew_dowolny_tytul_edit, "Opłata za energię");
        type(R.id.przelew_dowolny_kwota_edit, "120,00");
        click(R.id.przelew_dowolny_button);
        click(R.id.przelew_szczegoly_button);
        confirm(Phone.PIN);
        Object operation = ((List<?>) ReflectionHelpers.getField(account(), "operations")).get(0);
        assertEquals("Zakład Energetyczny ul. Prądowa 5 20-003 Lublin", ReflectionHelpers.getField(operation, "party"));
        assertEquals(RECIPIENT, ReflectionHelpers.getField(operation, "partyAccount"));
    }

    /** Job 34: the recipient being typed is saved as a payee, in an existing group, with the transfer. */
    @Test
    public void savesTheRecipientAsAPayee() throws Exception {
        fill("Czynsz", "250,00");
        ((android.widget.CompoundButton) phone.screen.findViewById(R.id.przelew_dowolny_switch)).setChecked(true);
        Activity form = phone.screen;
        click(R.id.przelew_dowolny_button);
        Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        assertTrue(phone.next() instanceof AddContractorFromPaymentActivity);
        type(R.id.kontrahent_opis_edit, "Anna - czynsz");
        click(R.id.kontrahent_button);
        shadowOf(form).receiveResult(request, shadowOf(phone.screen).getResultCode(), shadowOf(phone.screen).getResultIntent());
        phone.screen = form;
        Phone.settle();
        String details = phone.show();
        assertTrue(details, details.contains("Anna Nowak"));
        click(R.id.przelew_szczegoly_button);
        confirm(Phone.PIN);
        String payees = Transfers.payees(phone);
        assertTrue(payees, payees.contains("Anna - czynsz/" + RECIPIENT));
    }

    /** Taps the row at this position of the list. */
    private void row(int list, int position) {
        ViewGroup rows = phone.screen.findViewById(list);
        // the rows that came after the last layout pass
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        rows.getChildAt(position).performClick();
        Phone.settle();
    }

    /** An account pasted in pairs of digits, then completed before its last digit, is regrouped, not wiped. */
    @Test
    public void anAccountPastedInPairsAndCompletedStaysInTheField() {
        EditText account = phone.screen.findViewById(R.id.przelew_dowolny_rachunek);
        InputConnection input = account.onCreateInputConnection(new EditorInfo());
        input.commitText("61 10 90 10 14 00 00 07 1", 1);
        account.setSelection(23);
        input.commitText("2", 1);
        assertEquals("61 1090 1014 0000 0721", account.getText().toString());
    }

    @Test
    public void refusesAFormWithoutATitle() {
        fill("", "250,00");
        click(R.id.przelew_dowolny_button);
        assertTrue(phone.show(), phone.dialogs().toString().contains("Tytuł nie może być pusty."));
        assertTrue(phone.screen.findViewById(R.id.przelew_dowolny_button).isShown());
    }

    @Test
    public void aWrongPinSendsNothing() {
        fill("Czynsz", "250,00");
        click(R.id.przelew_dowolny_button);
        click(R.id.przelew_szczegoly_button);
        confirm("97531");
        assertTrue(phone.show(), phone.dialogs().toString().contains("Nieprawidłowy PIN."));
        assertEquals(new BigDecimal("5230.45"), ReflectionHelpers.getField(account(), "balance"));
    }

    @Test
    public void showsTheBanksRefusal() {
        fill("Samochód", "6000,00");
        click(R.id.przelew_dowolny_button);
        click(R.id.przelew_szczegoly_button);
        confirm(Phone.PIN);
        String result = phone.show();
        assertTrue(result, result.contains("Brak wystarczających środków na rachunku."));
        assertEquals(new BigDecimal("5230.45"), ReflectionHelpers.getField(account(), "balance"));
    }

    private void fill(String title, String amount) {
        type(R.id.przelew_dowolny_odbiorca_edit, "Anna Nowak");
        type(R.id.przelew_dowolny_adres, "ul. Lipowa 3, Lublin");
        type(R.id.przelew_dowolny_rachunek, RECIPIENT);
        type(R.id.przelew_dowolny_tytul_edit, title);
        type(R.id.przelew_dowolny_kwota_edit, amount);
    }

    /** Types the PIN on the confirm screen's dialer and confirms. */
    private void confirm(String pin) {
        Transfers.confirm(phone, pin);
    }

    private void type(int id, String text) {
        Transfers.type(phone, id, text);
    }

    private void click(int id) {
        Transfers.click(phone, id);
    }

    /** The stand-in's "Konto osobiste", the form's sender account. */
    private Object account() {
        return Transfers.account(phone, 0);
    }
}
