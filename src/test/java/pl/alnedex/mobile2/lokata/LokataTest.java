package pl.alnedex.mobile2.lokata;

import static org.junit.Assert.assertTrue;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.products.ProductsTest;

/** The deposits of the Finances tab (jobs 58-60). */
@RunWith(RobolectricTestRunner.class)
public class LokataTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.register(Phone.PIN);
        phone.launch();
        phone.next();
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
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
        android.view.View row = ProductsTest.reveal(phone, "Lokata 6M");
        while (row.findViewById(R.id.deposit_menu2) == null) {
            row = (android.view.View) row.getParent();
        }
        row.findViewById(R.id.deposit_menu2).performClick();
        Phone.settle();
        phone.tap("Szczegóły");
        assertTrue(phone.next() instanceof LokataActivity);
        assertTrue(phone.show(), phone.show().contains("Szczegóły lokaty, Lokata 6M, 10 000,, 00, PLN"));
    }
}
