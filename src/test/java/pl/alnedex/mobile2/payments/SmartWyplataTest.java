package pl.alnedex.mobile2.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.SmartWyplataActivity;

/** Sm@rt wypłata: the Payments tab's tile, the order, its confirmation with the PIN and the code. */
@RunWith(RobolectricTestRunner.class)
public class SmartWyplataTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Payments.loggedIn();
        Payments.openPaymentsTab(phone);
        phone.screen.findViewById(R.id.przelew_smart).performClick();
        assertTrue(phone.next() instanceof SmartWyplataActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void ordersACodeShownOnThePhone() {
        order("Na zakupy", "200", Phone.PIN);
        String screen = phone.show();
        assertTrue(screen, screen.matches("(?s).*\\[Potwierdzenie operacji, \\d{6}, Zgoda na wypłatę ważna do:.*"));
        assertEquals("5030.45", Payments.balance(phone, 0));
        assertEquals("Na zakupy", Payments.lastTitle(phone, 0));
    }

    @Test
    public void sendsTheCodeBySmsToTheNumberGiven() {
        ((EditText) phone.screen.findViewById(R.id.smart_wyplata_main_tytul_edit)).setText("Dla syna");
        ((EditText) phone.screen.findViewById(R.id.smart_wyplata_main_kwota_edit)).setText("100");
        ((EditText) phone.screen.findViewById(R.id.smart_wyplata_main_telefon1_edit)).setText("600100200");
        ((EditText) phone.screen.findViewById(R.id.smart_wyplata_main_telefon2_edit)).setText("600100200");
        phone.screen.findViewById(R.id.smart_wyplata_main_button).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("+48 600100200"));
        phone.screen.findViewById(R.id.smart_wyplata_szczegoly_button).performClick();
        Phone.settle();
        phone.enter(R.id.smart_wyplata_potwierdz_dialer, R.id.smart_wyplata_potwierdz_button, Phone.PIN);
        String screen = phone.show();
        assertTrue(screen, screen.contains("Dyspozycja została przyjęta") && !screen.contains("Zgoda na wypłatę"));
        assertEquals("5130.45", Payments.balance(phone, 0));
    }

    @Test
    public void aWrongPinAtTheConfirmStepOrdersNothing() {
        order("Na zakupy", "200", "24680");
        String screen = phone.show();
        assertFalse(screen, screen.contains("Zgoda na wypłatę"));
        assertEquals("5230.45", Payments.balance(phone, 0));
    }

    @Test
    public void anAmountAboveTheBanksLimitIsNotSent() {
        fill("Na zakupy", "1500");
        assertTrue(phone.show(), phone.dialogs().toString().contains("Przekroczono limit operacji: 1 000,00 PLN"));
        assertEquals("5230.45", Payments.balance(phone, 0));
    }

    @Test
    public void anEmptyTitleIsNotSent() {
        fill(" ", "200");
        assertTrue(phone.show(), phone.dialogs().toString().contains(phone.context.getString(R.string.tytul_pusty)));
    }

    private void fill(String title, String amount) {
        ((EditText) phone.screen.findViewById(R.id.smart_wyplata_main_tytul_edit)).setText(title);
        ((EditText) phone.screen.findViewById(R.id.smart_wyplata_main_kwota_edit)).setText(amount);
        phone.screen.findViewById(R.id.smart_wyplata_urzadzenie_switch).performClick();
        phone.screen.findViewById(R.id.smart_wyplata_main_button).performClick();
        Phone.settle();
    }

    private void order(String title, String amount, String pin) {
        fill(title, amount);
        phone.screen.findViewById(R.id.smart_wyplata_szczegoly_button).performClick();
        Phone.settle();
        phone.enter(R.id.smart_wyplata_potwierdz_dialer, R.id.smart_wyplata_potwierdz_button, pin);
    }
}
