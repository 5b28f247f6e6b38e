package pl.alnedex.mobile2.przelewy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.products.ProductsTest;

/** Jobs 29 and 17: a transfer of the history saved as a defined transfer, or repeated, from its details menu. */
@RunWith(RobolectricTestRunner.class)
public class DefinedFromHistoryTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Transfers.onPaymentsTab();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Opens the details menu of the sent transfer in the history and picks the item. */
    private void detailsMenu(String item) throws Exception {
        ((BottomNavigationView) phone.screen.findViewById(R.id.customBottomBar)).setSelectedItemId(R.id.historia_bottom_menu);
        Phone.settle();
        ProductsTest.tapRow(phone, "Przelew własny");
        Transfers.click(phone, R.id.new_toolbar_menu);
        phone.tap(item);
        assertTrue(phone.next() instanceof PrzelewyActivity);
    }

    @Test
    public void savesTheTransferAsADefinedTransfer() throws Exception {
        detailsMenu("Zapisz jako zdefiniowany");
        Transfers.type(phone, R.id.przelew_dowolny_tytul_zdefiniowanego, "Oszczędności");
        Transfers.click(phone, R.id.przelew_dowolny_button);
        String details = phone.show();
        assertTrue(details, details.contains("Przelew zdefiniowany, Oszczędności, Przelew własny, Jan Kowalski, 77 9999 0001 0000 0000 8765 4321"));
        Transfers.click(phone, R.id.przelew_szczegoly_button);
        Transfers.confirm(phone, Phone.PIN);
        String result = phone.show();
        assertTrue(result, result.contains("Dyspozycja została przyjęta"));
        List<Map<String, String>> defined = ReflectionHelpers.getField(Transfers.state(phone), "defined");
        Map<String, String> saved = defined.get(defined.size() - 1);
        assertEquals("Oszczędności", saved.get("nazwa"));
        assertEquals("77999900010000000087654321", saved.get("rachOdb"));
        assertEquals("Przelew własny", saved.get("tytul1"));
    }

    /** The saving's details left by their toolbar arrow, as by the back key; no wait dialog stays over them. */
    @Test
    public void theDetailsToolbarArrowLeavesTheSaving() throws Exception {
        detailsMenu("Zapisz jako zdefiniowany");
        Transfers.type(phone, R.id.przelew_dowolny_tytul_zdefiniowanego, "Oszczędności");
        Transfers.click(phone, R.id.przelew_dowolny_button);
        Transfers.click(phone, R.id.new_toolbar_image);
        assertTrue(phone.show(), phone.screen.isFinishing());
    }

    @Test
    public void repeatsTheTransfer() throws Exception {
        detailsMenu("Spróbuj ponownie");
        String form = phone.show();
        assertTrue(form, form.contains("77 9999 0001 0000 0000 8765 4321"));
        Transfers.click(phone, R.id.przelew_dowolny_button);
        Transfers.click(phone, R.id.przelew_szczegoly_button);
        Transfers.confirm(phone, Phone.PIN);
        String result = phone.show();
        assertTrue(result, result.contains("Transakcja została przyjęta do realizacji."));
        assertEquals(new BigDecimal("3730.45"), ReflectionHelpers.getField(Transfers.account(phone, 0), "balance"));
    }
}
