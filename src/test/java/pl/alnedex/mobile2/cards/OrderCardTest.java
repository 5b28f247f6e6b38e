package pl.alnedex.mobile2.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.w3c.dom.Element;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.ZamawianieKartyActivity;
import pl.alnedex.mobile2.products.ProductsTest;

/** A new card ordered from the Finances tab's cards page, through the card order's screens. */
@RunWith(RobolectricTestRunner.class)
public class OrderCardTest {

    private Phone phone;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        main = (MainActivity) phone.logIn();
        main.findViewById(R.id.finanse_bottom_menu).performClick();
        Phone.settle();
        ViewPager pages = main.findViewById(R.id.finances_viewPager);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        Phone.settle();
        main.findViewById(R.id.zamow_karte_button).performClick();
        Phone.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(phone.next() instanceof ZamawianieKartyActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void ordersANewCard() throws Exception {
        assertTrue(phone.show(), phone.show().contains("20-001 Lublin, Lipowa 5/12"));
        ProductsTest.chooseSecondAccount(phone, R.id.zamawianie_karty_rachunek_change_item);
        assertTrue(phone.show(), phone.show().contains("Zamów kartę, 15 000,, 00, PLN, Konto oszczędnościowe"));
        ((CompoundButton) phone.screen.findViewById(R.id.zamawianie_karty_3ds_switch)).setChecked(false);
        phone.screen.findViewById(R.id.zamawianie_karty_main_button).performClick();
        Phone.settle();
        ((CompoundButton) phone.screen.findViewById(R.id.zamawianie_karty_szczegoly_zaznacz_wszystkie_switch)).setChecked(true);
        phone.screen.findViewById(R.id.zamawianie_karty_szczegoly_button).performClick();
        Phone.settle();
        phone.enter(R.id.zamawianie_karty_potwierdz_dialer, R.id.zamawianie_karty_potwierdz_button, Phone.PIN);
        Phone.waitFor(() -> phone.screen.findViewById(R.id.zamawianie_karty_wynik_text1) != null);
        assertEquals(phone.context.getString(R.string.karta_została_zamowiona),
                ((TextView) phone.screen.findViewById(R.id.zamawianie_karty_wynik_text1)).getText().toString());
        assertEquals("P 0 null ", CardsTest.bankCard(phone, "43"));
        // for the chosen account, sent to the address shown, without 3-D Secure
        assertEquals("12 Lipowa 5/12, 20-001 Lublin false", card("43").getAttribute("account") + " "
                + card("43").getAttribute("delivery") + " " + card("43").getAttribute("a3ds"));
    }

    /** The card of the id at the stand-in bank. */
    @SuppressWarnings("unchecked")
    private Element card(String id) {
        Object customer = ((List<?>) ReflectionHelpers.getField(phone.server.getBank(), "customers")).get(0);
        for (Element card : (List<Element>) ReflectionHelpers.getField(customer, "cards")) {
            if (card.getAttribute("id").equals(id)) {
                return card;
            }
        }
        return null;
    }

    @Test
    public void anOrderWithoutTheConsentsIsRefused() {
        phone.screen.findViewById(R.id.zamawianie_karty_main_button).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.zamawianie_karty_szczegoly_button).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.zaakceptuj_zgody)));
        assertEquals(null, CardsTest.bankCard(phone, "43"));
    }
}
