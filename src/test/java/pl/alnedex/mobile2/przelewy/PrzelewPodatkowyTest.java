package pl.alnedex.mobile2.przelewy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.PrzelewyActivity;

/**
 * Job 25: a tax transfer from the Payments tab (the form picked from the bank's forms, the tax
 * office from its list, details, PIN, result), and what it rests on: the form's checks, the PIN
 * and the bank's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class PrzelewPodatkowyTest {

    /** Settlement periods in the form's list: none chosen, and the year. */
    private static final int NO_PERIOD = 0;
    private static final int YEAR = 5;

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Transfers.onPaymentsTab();
        Transfers.click(phone, R.id.przelew_podatkowy);
        assertTrue(phone.next() instanceof PrzelewyActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void paysTheIncomeTaxToTheTaxOffice() {
        fillPit37("44051401359", YEAR);
        Transfers.click(phone, R.id.przelew_podatkowy_button);
        String details = phone.show();
        assertTrue(details, details.contains("Urząd Skarbowy Lublin") && details.contains("PIT-37")
                && details.contains("przewidywana prowizja 0,00 PLN"));
        Transfers.click(phone, R.id.przelew_szczegoly_button);
        Transfers.confirm(phone, Phone.PIN);
        String result = phone.show();
        assertTrue(result, result.contains("Transakcja została przyjęta do realizacji."));
        assertEquals(new BigDecimal("4980.45"), balance());
    }

    /** A company's 14-digit REGON is a valid identifier: the form goes on to the details. */
    @Test
    public void takesAFourteenDigitRegon() {
        fillPit37("", YEAR);
        ((Spinner) phone.screen.findViewById(R.id.przelew_podatkowy_typ_identyfikatora_spinner)).setSelection(2);
        Phone.settle();
        Transfers.type(phone, R.id.przelew_podatkowy_identyfikator, "12345678512347");
        Transfers.click(phone, R.id.przelew_podatkowy_button);
        String details = phone.show();
        assertTrue(details, details.contains("przewidywana prowizja") && details.contains("12345678512347"));
    }

    @Test
    public void refusesAFormWithoutTheIdentifier() {
        fillPit37("", YEAR);
        Transfers.click(phone, R.id.przelew_podatkowy_button);
        assertTrue(phone.show(), phone.dialogs().toString().contains("Identyfikator nie może być pusty."));
        assertTrue(phone.screen.findViewById(R.id.przelew_podatkowy_button).isShown());
    }

    @Test
    public void refusesAPit37WithoutItsPeriod() {
        fillPit37("44051401359", NO_PERIOD);
        Transfers.click(phone, R.id.przelew_podatkowy_button);
        assertTrue(phone.show(), phone.dialogs().toString().contains("PIT-37"));
        assertTrue(phone.screen.findViewById(R.id.przelew_podatkowy_button).isShown());
    }

    @Test
    public void aWrongPinSendsNothing() {
        fillPit37("44051401359", YEAR);
        Transfers.click(phone, R.id.przelew_podatkowy_button);
        Transfers.click(phone, R.id.przelew_szczegoly_button);
        Transfers.confirm(phone, "97531");
        assertTrue(phone.show(), phone.dialogs().toString().contains("Nieprawidłowy PIN."));
        assertEquals(new BigDecimal("5230.45"), balance());
    }

    @Test
    public void theBankRefusesAnAccountThatIsNoMicroAccount() {
        pick("PCC-3");
        Transfers.type(phone, R.id.przelew_podatkowy_odbiorca_edit, "Urząd Skarbowy Lublin");
        Transfers.type(phone, R.id.przelew_podatkowy_rachunek, "84101013398000222200000000");
        Transfers.type(phone, R.id.przelew_podatkowy_identyfikator, "44051401359");
        Transfers.type(phone, R.id.przelew_podatkowy_kwota_edit, "250,00");
        Transfers.click(phone, R.id.przelew_podatkowy_button);
        // the bank refuses the check (pobierzProwizje): the form stays, with no details screen
        View form = phone.screen.findViewById(R.id.przelew_podatkowy_button);
        assertTrue(phone.show(), form != null && form.isShown());
        assertEquals(new BigDecimal("5230.45"), balance());
    }

    /** A micro-account form's recipient list (pobierzKontrahentow, typ US) holds the tax payees alone. */
    @Test
    public void listsTheTaxPayeesForAMicroAccount() {
        org.w3c.dom.Element customer = ReflectionHelpers.getField(Transfers.customer(phone), "xml");
        org.w3c.dom.Element office = customer.getOwnerDocument().createElement("payee");
        for (String[] attribute : new String[][]{{"id", "63"}, {"group", "1"}, {"type", "US"}, {"name", "US Lublin - PCC"},
                {"account", "92101000712221044051401359"}, {"address", "ul. Szeligowskiego 24"}, {"city", "Lublin"}}) {
            office.setAttribute(attribute[0], attribute[1]);
        }
        customer.appendChild(office);
        pick("PCC-3");
        phone.screen.findViewById(R.id.przelew_podatkowy_odbiorca_til)
                .findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Phone.waitFor(() -> phone.show().contains("US Lublin - PCC"));
        String list = phone.show();
        assertTrue(list, list.contains("US Lublin - PCC") && !list.contains("Zakład Energetyczny"));
    }

    /** A PIT-37 to the Lublin office from its list, by PESEL, for the period, of 250 zł. */
    private void fillPit37(String pesel, int period) {
        pick("PIT-37");
        phone.screen.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Phone.settle();
        choose(R.id.lista_urzedow_recycler, "Urząd Skarbowy Lublin Lublin");
        Transfers.type(phone, R.id.przelew_podatkowy_identyfikator, pesel);
        ((Spinner) phone.screen.findViewById(R.id.przelew_podatkowy_okres_rozliczenia_okres_spinner)).setSelection(period);
        Transfers.type(phone, R.id.przelew_podatkowy_kwota_edit, "250,00");
    }

    /** Taps the form field and picks the form from the bank's list. */
    private void pick(String form) {
        View field = phone.screen.findViewById(R.id.przelew_podatkowy_rodzaj_formularza_spinner);
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Phone.settle();
        choose(R.id.lista_formularzy_recycler, form);
    }

    /** Taps the row of the list screen that shows the text, once the bank's list is there. */
    private void choose(int list, String text) {
        View[] row = new View[1];
        Phone.waitFor(() -> (row[0] = row(list, text)) != null);
        assertTrue(text + " not in " + phone.show(), row[0] != null);
        row[0].performClick();
        Phone.settle();
    }

    private View row(int list, String text) {
        RecyclerView recycler = phone.screen.findViewById(list);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView name = recycler.getChildAt(i).findViewById(R.id.formularzName1);
            if (name != null && name.getText().toString().equals(text)) {
                return recycler.getChildAt(i);
            }
        }
        return null;
    }

    private BigDecimal balance() {
        return (BigDecimal) ReflectionHelpers.getField(Transfers.account(phone, 0), "balance");
    }
}
