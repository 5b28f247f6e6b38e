package pl.alnedex.mobile2.atm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ATMPozyczkaActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.products.ProductsTest;

/** Job 21: the ATM quick loan from the account row of the Finances tab. */
@RunWith(RobolectricTestRunner.class)
public class AtmPozyczkaTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
        ((BottomNavigationView) phone.screen.findViewById(R.id.customBottomBar)).setSelectedItemId(R.id.finanse_bottom_menu);
        Phone.settle();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Opens the loan offer from the account row's quick-loan button (atmKwotyPozyczki). */
    private void openOffer() throws Exception {
        ProductsTest.tapInRow(phone, "Konto osobiste", R.id.szybkaPozyczkaButton);
        assertTrue(phone.next() instanceof ATMPozyczkaActivity);
    }

    /** The first offer chosen and its terms accepted: the PIN step. */
    private void toThePin() throws Exception {
        openOffer();
        phone.screen.findViewById(R.id.atm_pozyczka_opcja_1).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.atm_pozyczka_button).performClick();
        Phone.settle();
    }

    @Test
    public void takesAQuickLoanOntoTheAccount() throws Exception {
        openOffer();
        String offer = phone.show();
        assertTrue(offer, offer.contains("Konto osobiste, 38 9999 0001 0000 0000 1234 5678, 5 230,, 45, PLN, 500,, 00, PLN, 500 zł na 3 miesiące"));
        phone.screen.findViewById(R.id.atm_pozyczka_opcja_1).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.atm_pozyczka_button).performClick();
        Phone.settle();
        ProductsTest.typeOnDialer(phone, Phone.PIN);
        phone.screen.findViewById(R.id.atm_pozyczka_potwierdz_button).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Dyspozycja została przyjęta"));
        assertEquals(new BigDecimal("5730.45"), ProductsTest.balance(phone));
        // the result's button closes the loan screens
        phone.screen.findViewById(R.id.atm_pozyczka_wynik_button).performClick();
        assertTrue(phone.screen.isFinishing());
    }

    /** The phone turned while the bank answers: the loan is taken, the answer meets the screen made anew, not a crash. */
    @Test
    public void thePhoneTurnedWhileTheBankAnswersIsNoCrash() throws Exception {
        toThePin();
        ProductsTest.typeOnDialer(phone, Phone.PIN);
        phone.turnWhileTheBankAnswers(R.id.atm_pozyczka_potwierdz_button);
        assertEquals(new BigDecimal("5730.45"), ProductsTest.balance(phone));
    }

    @Test
    public void aWrongPinTakesNoLoan() throws Exception {
        toThePin();
        ProductsTest.typeOnDialer(phone, "97531");
        phone.screen.findViewById(R.id.atm_pozyczka_potwierdz_button).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("dialog: [Nieprawidłowy PIN., OK]"));
        assertEquals(new BigDecimal("5230.45"), ProductsTest.balance(phone));
    }

    @Test
    public void theTermsMustBeAccepted() throws Exception {
        openOffer();
        phone.screen.findViewById(R.id.atm_pozyczka_opcja_1).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.atm_pozyczka_agreement_switch).performClick();
        phone.screen.findViewById(R.id.atm_pozyczka_button).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("dialog: [UWAGA, Nie zaakceptowano regulaminu., OK]"));
        assertEquals(new BigDecimal("5230.45"), ProductsTest.balance(phone));
    }
}
