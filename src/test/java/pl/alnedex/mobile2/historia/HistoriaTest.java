package pl.alnedex.mobile2.historia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.products.ProductsTest;

/** Job 16: the account history, from the history tab and from the account menu. */
@RunWith(RobolectricTestRunner.class)
public class HistoriaTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.register(Phone.PIN);
        phone.launch();
        phone.next();
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    private void openHistoryTab() {
        ((BottomNavigationView) phone.screen.findViewById(R.id.customBottomBar)).setSelectedItemId(R.id.historia_bottom_menu);
        Phone.settle();
    }

    /** The history tab lists the last 14 days of the first account (pobierzHistorie). */
    @Test
    public void historyTabListsTheAccountsOperations() {
        openHistoryTab();
        String screen = phone.show();
        assertTrue(screen, screen.contains("Historia, Konto osobiste, 38 9999 0001 0000 0000 1234 5678, 5 230,, 45, PLN, Ostatnie 14 dni"));
        assertTrue(screen, screen.contains("Sklep Spożywczy, Zakupy kartą, PLN, -120,, 50, PLN"));
        assertTrue(screen, screen.contains("Operator Telekomunikacyjny, Abonament, PLN, -89,, 99, PLN"));
    }

    /** The period menu reloads the history for the chosen period: last month holds none of these. */
    @Test
    public void periodMenuReloadsTheHistory() {
        openHistoryTab();
        phone.screen.findViewById(R.id.historia_main_data_edit).performClick();
        Phone.settle();
        phone.tap("Poprzedni miesiąc");
        String screen = phone.show();
        assertTrue(screen, screen.contains("5 230,, 45, PLN, Poprzedni miesiąc"));
        assertFalse(screen, screen.contains("Sklep Spożywczy"));
    }

    /** The account menu's "Historia" opens HistoriaActivity with that account's operations. */
    @Test
    public void accountMenuOpensTheAccountsHistory() throws Exception {
        ((BottomNavigationView) phone.screen.findViewById(R.id.customBottomBar)).setSelectedItemId(R.id.finanse_bottom_menu);
        Phone.settle();
        android.view.View row = ProductsTest.reveal(phone, "Konto oszczędnościowe");
        while (row.findViewById(R.id.bill_menu2) == null) {
            row = (android.view.View) row.getParent();
        }
        row.findViewById(R.id.bill_menu2).performClick();
        Phone.settle();
        phone.tap("Historia");
        assertTrue(phone.next() instanceof HistoriaActivity);
        assertTrue(phone.show(), phone.show().contains("Historia, Konto oszczędnościowe, 77 9999 0001 0000 0000 8765 4321"));
        assertTrue(phone.show(), ProductsTest.reveal(phone, "Przelew własny") != null);
    }
}
