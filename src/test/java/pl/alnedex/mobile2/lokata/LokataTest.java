package pl.alnedex.mobile2.lokata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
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
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.products.ProductsTest;

/** The deposits of the Finances tab: view and close (jobs 58, 60). */
@RunWith(RobolectricTestRunner.class)
public class LokataTest {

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

    /** Job 58: the deposit's row opens its details. */
    @Test
    public void depositRowShowsTheDeposit() throws Exception {
        ProductsTest.tapRow(phone, "Lokata 6M");
        assertTrue(phone.next() instanceof LokataActivity);
        String details = phone.show();
        assertTrue(details, details.contains("Szczegóły lokaty, Lokata 6M, 10 000,, 00, PLN, "
                + LocalDate.now().plusDays(122) + ", Dekret"));
        assertTrue(details, details.contains("Oprocentowanie, stałe 4.50 %"));
    }

    /** Job 58 from the deposit's menu: "Szczegóły" opens the same details. */
    @Test
    public void depositMenuShowsTheDeposit() throws Exception {
        ProductsTest.tapInRow(phone, "Lokata 6M", R.id.deposit_menu2);
        phone.tap("Szczegóły");
        assertTrue(phone.next() instanceof LokataActivity);
        assertTrue(phone.show(), phone.show().contains("Szczegóły lokaty, Lokata 6M, 10 000,, 00, PLN"));
    }

    /** Closes the deposit from its menu, confirming with the PIN. */
    private void closeDeposit(String pin) throws Exception {
        ProductsTest.tapInRow(phone, "Lokata 6M", R.id.deposit_menu2);
        phone.tap("Zamknij lokatę");
        assertTrue(phone.next() instanceof LokataActivity);
        assertTrue(phone.show(), phone.show().contains("Zamykanie lokaty, Konto osobiste, 38 9999 0001 0000 0000 1234 5678, 5 230,, 45, PLN, Lokata 6M, 10 000,, 00, PLN"));
        phone.screen.findViewById(R.id.zamknij_lokate_button).performClick();
        Phone.settle();
        ProductsTest.typeOnDialer(phone, pin);
        phone.screen.findViewById(R.id.lokata_potwierdz_button).performClick();
        Phone.settle();
    }

    /** The customer's deposits at the stand-in bank. */
    private int deposits() {
        List<?> customers = ReflectionHelpers.getField(phone.server.getBank(), "customers");
        return ((List<?>) ReflectionHelpers.getField(customers.get(0), "deposits")).size();
    }

    /** Job 60: closing the deposit (zamknijLokate) brings its money back to the account. */
    @Test
    public void closesTheDepositOntoTheAccount() throws Exception {
        closeDeposit(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Potwierdzenie zamknięcia lokaty, Lokata zostanie zamknięta."));
        assertEquals(new BigDecimal("15230.45"), ProductsTest.balance(phone));
        assertEquals(0, deposits());
    }

    /** A wrong PIN at the confirm step closes nothing. */
    @Test
    public void aWrongPinClosesNothing() throws Exception {
        closeDeposit("97531");
        assertTrue(phone.show(), phone.show().contains("Potwierdzenie zamknięcia lokaty, Operacja nie może być zrealizowana."));
        assertEquals(new BigDecimal("5230.45"), ProductsTest.balance(phone));
        assertEquals(1, deposits());
    }
}
