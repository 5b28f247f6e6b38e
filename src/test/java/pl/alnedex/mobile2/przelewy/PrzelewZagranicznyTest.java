package pl.alnedex.mobile2.przelewy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;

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
import pl.alnedex.mobile2.activities.PrzelewyActivity;

/**
 * Job 24: a foreign (European) transfer from the Payments tab (form, the IBAN's bank, details,
 * PIN, result), and what it rests on: the form's checks, a bank outside SEPA, the PIN and the
 * bank's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class PrzelewZagranicznyTest {

    /** An account at the stand-in's SEPA bank in Germany (bank.xml foreignBank). */
    private static final String IBAN = "DE50 5005 0060 0123 4567 89";

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Transfers.onPaymentsTab();
        click(R.id.przelew_europejski);
        assertTrue(phone.next() instanceof PrzelewyActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void sendsAEuropeanTransferConfirmedWithThePin() {
        fill(IBAN, "Faktura 12/2026", "100,00");
        click(R.id.przelew_zagraniczny_button);
        String details = phone.show();
        assertTrue(details, details.contains("Hans Schmidt") && details.contains("Beispielbank AG")
                && details.contains("Niemcy") && details.contains("Faktura 12/2026"));
        click(R.id.przelew_szczegoly_button);
        Transfers.confirm(phone, Phone.PIN);
        String result = phone.show();
        assertTrue(result, result.contains("Transakcja została przyjęta do realizacji.")
                && result.contains("Nr ref.: DEW000001"));
        // 100 EUR at the sell rate 4.3350 from the PLN account, and the commission of 10.00
        assertEquals(new BigDecimal("4786.95"), ReflectionHelpers.getField(account(), "balance"));
        Object operation = operations().get(1);
        assertEquals("Faktura 12/2026", ReflectionHelpers.getField(operation, "title"));
        assertEquals("DE50500500600123456789", ReflectionHelpers.getField(operation, "partyAccount"));
        assertEquals(new BigDecimal("-433.50"), ReflectionHelpers.getField(operation, "amount"));
    }

    /** Job 34: the recipient being typed is saved as a payee with the transfer. */
    @Test
    public void savesTheRecipientAsAPayee() throws Exception {
        fill(IBAN, "Faktura 12/2026", "100,00");
        ((CompoundButton) phone.screen.findViewById(R.id.przelew_zagraniczny_switch)).setChecked(true);
        Activity form = phone.screen;
        click(R.id.przelew_zagraniczny_button);
        Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        assertTrue(phone.next() instanceof AddContractorFromPaymentActivity);
        type(R.id.kontrahent_opis_edit, "Hans - faktury");
        click(R.id.kontrahent_button);
        shadowOf(form).receiveResult(request, shadowOf(phone.screen).getResultCode(), shadowOf(phone.screen).getResultIntent());
        phone.screen = form;
        Phone.settle();
        String details = phone.show();
        assertTrue(details, details.contains("Hans Schmidt") && details.contains("Beispielbank AG"));
        click(R.id.przelew_szczegoly_button);
        Transfers.confirm(phone, Phone.PIN);
        String payees = Transfers.payees(phone);
        assertTrue(payees, payees.contains("Hans - faktury/DE50500500600123456789"));
    }

    @Test
    public void refusesAnInvalidIbanOrAMissingTitle() {
        fill("DE50 5005 0060 0123 4567 88", "Faktura 12/2026", "100,00");
        click(R.id.przelew_zagraniczny_button);
        assertTrue(phone.show(), phone.dialogs().toString().contains("Nieprawidłowy numer rachunku."));
        phone.tap("OK");
        fill(IBAN, "", "100,00");
        click(R.id.przelew_zagraniczny_button);
        assertTrue(phone.show(), phone.dialogs().toString().contains("Tytuł nie może być pusty."));
        assertTrue(phone.screen.findViewById(R.id.przelew_zagraniczny_button).isShown());
    }

    @Test
    public void refusesABankOutsideSepa() {
        fill("CR05 0152 0200 1026 2840 66", "Faktura 12/2026", "100,00");
        click(R.id.przelew_zagraniczny_button);
        assertTrue(phone.show(), phone.dialogs().toString().contains("Przelew na wskazany rachunek nie jest możliwy."));
        assertTrue(phone.screen.findViewById(R.id.przelew_zagraniczny_button).isShown());
    }

    @Test
    public void aWrongPinSendsNothing() {
        fill(IBAN, "Faktura 12/2026", "100,00");
        click(R.id.przelew_zagraniczny_button);
        click(R.id.przelew_szczegoly_button);
        Transfers.confirm(phone, "97531");
        assertTrue(phone.show(), phone.dialogs().toString().contains("Nieprawidłowy PIN."));
        assertEquals(new BigDecimal("5230.45"), ReflectionHelpers.getField(account(), "balance"));
    }

    @Test
    public void showsTheBanksRefusal() {
        fill(IBAN, "Samochód", "2000,00");
        click(R.id.przelew_zagraniczny_button);
        click(R.id.przelew_szczegoly_button);
        Transfers.confirm(phone, Phone.PIN);
        String result = phone.show();
        assertTrue(result, result.contains("Brak wystarczających środków na rachunku."));
        assertEquals(new BigDecimal("5230.45"), ReflectionHelpers.getField(account(), "balance"));
    }

    private void fill(String iban, String title, String amount) {
        type(R.id.przelew_zagraniczny_odbiorca_edit, "Hans Schmidt");
        type(R.id.przelew_zagraniczny_adres, "Hauptstraße 5, Berlin");
        type(R.id.przelew_zagraniczny_rachunek, iban);
        type(R.id.przelew_zagraniczny_tytul_edit, title);
        type(R.id.przelew_zagraniczny_kwota_edit, amount);
    }

    private void type(int id, String text) {
        Transfers.type(phone, id, text);
    }

    private void click(int id) {
        Transfers.click(phone, id);
    }

    /** The stand-in's "Konto osobiste" (PLN), the form's sender account. */
    private Object account() {
        return Transfers.account(phone, 0);
    }

    private List<?> operations() {
        return (List<?>) ReflectionHelpers.getField(account(), "operations");
    }
}
