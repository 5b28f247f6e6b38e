package pl.alnedex.mobile2.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.CardActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import standin.bank.CardProcedures;

/**
 * The cards, as the user reaches them after the PIN login: the Finances tab's cards page, a card
 * tapped → its details, its menu and the actions that change the card at the bank.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    private Phone phone;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.register(Phone.PIN);
        phone.launch();
        phone.next();
        phone.typePin(Phone.PIN);
        main = (MainActivity) phone.next();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void aTappedCardShowsItsDetails() throws Exception {
        openCard("Visa Debit");
        String screen = phone.show();
        assertTrue(screen, screen.contains("Visa Debit"));
        assertTrue(screen, screen.contains("4111 **** **** 1111"));
        assertTrue(screen, screen.contains("aktywna"));
        assertTrue(screen, screen.contains("45,00"));
    }

    /** Finances tab → the cards page → the card with the name tapped → its CardActivity. */
    private CardActivity openCard(String name) throws Exception {
        phone.screen = main;
        main.findViewById(R.id.finanse_bottom_menu).performClick();
        Phone.settle();
        ViewPager pages = main.findViewById(R.id.finances_viewPager);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        Phone.settle();
        click(find(main.getWindow().getDecorView(), name));
        return (CardActivity) phone.next();
    }

    /** The card's state at the bank: "status contactless PIN limits". */
    private String bankCard(String id) {
        Object customer = ((List<?>) ReflectionHelpers.getField(phone.server.getBank(), "customers")).get(0);
        for (Element card : (List<Element>) ReflectionHelpers.getField(customer, "cards")) {
            if (card.getAttribute("id").equals(id)) {
                return CardProcedures.describe(card);
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest of its parents that takes clicks. */
    static void click(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        Phone.settle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
