package pl.alnedex.mobile2.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.ZamawianieKartyActivity;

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
    public void ordersANewCard() {
        assertTrue(phone.show(), phone.show().contains("20-001 Lublin, Lipowa 5/12"));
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
