package pl.alnedex.mobile2.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.DoladowanieActivity;

/** Phone top-up from the Payments tab's tile: operator, amount and number, the PIN, the amount leaving the account. */
@RunWith(RobolectricTestRunner.class)
public class DoladowanieTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Payments.loggedIn();
        Payments.openPaymentsTab(phone);
    }

    private void open(int entrance) throws Exception {
        phone.screen.findViewById(entrance).performClick();
        assertTrue(phone.next() instanceof DoladowanieActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void topsUpThePhoneFromTheAccount() throws Exception {
        open(R.id.przelew_doladowanie);
        fill("Play", 2, "600100200", "600100200");
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Dyspozycja została przyjęta"));
        assertEquals("5180.45", Payments.balance(phone, 0));
        assertEquals("Doładowanie telefonu 48600100200", Payments.lastTitle(phone, 0));
    }

    @Test
    public void aWrongPinAtTheConfirmStepTopsUpNothing() throws Exception {
        open(R.id.przelew_doladowanie);
        fill("Play", 2, "600100200", "600100200");
        confirm("24680");
        assertTrue(phone.show(), phone.show().contains("Operacja nie może być zrealizowana."));
        assertEquals("5230.45", Payments.balance(phone, 0));
    }

    @Test
    public void aRepeatedNumberThatDiffersIsNotSent() throws Exception {
        open(R.id.przelew_doladowanie);
        fill("Play", 2, "600100200", "600100201");
        assertTrue(phone.show(), phone.dialogs().toString().contains(phone.context.getString(R.string.nieprawidlowy_numer2)));
    }

    @Test
    public void topsUpASavedTopUpFromTheCard() throws Exception {
        open(R.id.doladuj_card);
        assertTrue(phone.show(), phone.show().contains("Telefon syna"));
        RecyclerView list = phone.screen.findViewById(R.id.doladowanie_zdefiniowane_recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("600100200"));
        fill("Play", 1, "600100200", "");
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Dyspozycja została przyjęta"));
        assertEquals("5210.45", Payments.balance(phone, 0));
        assertEquals("Doładowanie telefonu 48600100200", Payments.lastTitle(phone, 0));
    }

    private void confirm(String pin) {
        phone.screen.findViewById(R.id.doladowanie_szczegoly_button).performClick();
        Phone.settle();
        phone.enter(R.id.doladowanie_potwierdz_dialer, R.id.doladowanie_potwierdz_button, pin);
    }

    private void fill(String operator, int amount, String phone1, String phone2) {
        Spinner operators = phone.screen.findViewById(R.id.doladowanie_main_operator_spinner);
        for (int i = 0; i < operators.getCount(); i++) {
            if (operators.getItemAtPosition(i).toString().equals(operator)) {
                operators.setSelection(i);
            }
        }
        Phone.settle();
        ((Spinner) phone.screen.findViewById(R.id.doladowanie_main_kwota_spinner)).setSelection(amount);
        ((EditText) phone.screen.findViewById(R.id.doladowanie_main_telefon1_edit)).setText(phone1);
        ((EditText) phone.screen.findViewById(R.id.doladowanie_main_telefon2_edit)).setText(phone2);
        ((CompoundButton) phone.screen.findViewById(R.id.doladowanie_agreement_switch)).setChecked(true);
        phone.screen.findViewById(R.id.doladowanie_main_button).performClick();
        Phone.settle();
    }
}
