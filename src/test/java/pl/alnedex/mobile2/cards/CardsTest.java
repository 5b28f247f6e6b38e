package pl.alnedex.mobile2.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        main = (MainActivity) phone.logIn();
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

    @Test
    public void activatesACardThenGivesItAPin() throws Exception {
        openCard("Mastercard Debit");
        menu("Aktywuj");
        phone.tap(phone.context.getString(R.string.tak));
        confirmWithPin(Phone.PIN);
        assertEquals("Karta została aktywowana.", text(R.id.card_wynik_text1));
        assertTrue(bankCard("42"), bankCard("42").startsWith("A "));
        phone.screen.findViewById(R.id.card_wynik_button).performClick();
        Phone.settle();
        dial(R.id.cp_podaj_dialer, "4321");
        dial(R.id.cp_powtorz_dialer, "4321");
        confirmWithPin(Phone.PIN);
        assertTrue(bankCard("42"), bankCard("42").startsWith("A 0 4321 "));
    }

    @Test
    public void twoDifferentCardPinsAreRefused() throws Exception {
        openCard("Visa Debit");
        menu("PIN");
        dial(R.id.cp_podaj_dialer, "1111");
        dial(R.id.cp_powtorz_dialer, "2222");
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.wprowadzone_kody_pin_karty_niezgodne)));
        assertEquals(R.id.cardPowtorzFragment, destination());
    }

    @Test
    public void blocksACardForATimeThenUnblocksIt() throws Exception {
        openCard("Visa Debit");
        menu("Zablokuj czasowo");
        phone.tap(phone.context.getString(R.string.tak));
        Phone.waitFor(() -> destination() == R.id.cardResultFragment);
        assertEquals("Karta została zablokowana.", text(R.id.card_wynik_text1));
        assertTrue(bankCard("41"), bankCard("41").startsWith("B "));
        phone.screen.findViewById(R.id.card_wynik_button).performClick();
        Phone.settle();
        openCard("Visa Debit");
        assertTrue(phone.show(), phone.show().contains("tymczasowo zablokowana"));
        menu(phone.context.getString(R.string.odblokuj_karte));
        phone.tap(phone.context.getString(R.string.tak));
        confirmWithPin(Phone.PIN);
        assertEquals("Karta została odblokowana.", text(R.id.card_wynik_text1));
        assertTrue(bankCard("41"), bankCard("41").startsWith("A "));
    }

    @Test
    public void cancelsACardForGood() throws Exception {
        openCard("Visa Debit");
        menu("Zastrzeż");
        phone.tap(phone.context.getString(R.string.tak));
        confirmWithPin(Phone.PIN);
        assertEquals("Karta została zastrzeżona.", text(R.id.card_wynik_text1));
        assertTrue(bankCard("41"), bankCard("41").startsWith("Z "));
    }

    @Test
    public void aWrongPinAtTheConfirmStepChangesNothing() throws Exception {
        openCard("Visa Debit");
        menu("Zastrzeż");
        phone.tap(phone.context.getString(R.string.tak));
        confirmWithPin("24680");
        assertEquals(phone.context.getString(R.string.operacja_nie_moze_byc_zrealizowana), text(R.id.card_wynik_text2));
        assertTrue(bankCard("41"), bankCard("41").startsWith("A "));
    }

    @Test
    public void switchesContactlessPaymentsOff() throws Exception {
        openCard("Visa Debit");
        menu(phone.context.getString(R.string.wylacz_zblizeniowosc));
        phone.tap(phone.context.getString(R.string.tak));
        confirmWithPin(Phone.PIN);
        assertEquals("Zbliżeniowość została wyłączona.", text(R.id.card_wynik_text1));
        assertTrue(bankCard("41"), bankCard("41").startsWith("A 0 "));
    }

    @Test
    public void changesTheCardsLimits() throws Exception {
        setAtmLimit("1500");
        confirmWithPin(Phone.PIN);
        assertTrue(bankCard("41"), bankCard("41").endsWith("ATM_LMT=1500;POS_PUR_LMT=900;"));
    }

    /** A new ATM limit, then a new POS limit whose field is left: both entries are sent. */
    @Test
    public void aChangedPosLimitKeepsTheOtherEntries() throws Exception {
        openCard("Visa Debit");
        menu("Limity");
        ((TextView) phone.screen.findViewById(R.id.card_limit_1)).setText("1500");
        phone.screen.findViewById(R.id.card_limit_2).requestFocus();
        ((TextView) phone.screen.findViewById(R.id.card_limit_2)).setText("1200");
        phone.screen.findViewById(R.id.card_limit_1).requestFocus();
        phone.screen.findViewById(R.id.card_limit_button).performClick();
        Phone.settle();
        confirmWithPin(Phone.PIN);
        assertTrue(bankCard("41"), bankCard("41").endsWith("ATM_LMT=1500;POS_PUR_LMT=1200;"));
    }

    @Test
    public void aLimitAboveItsMaximumIsNotSent() throws Exception {
        setAtmLimit("6000");
        String dialogs = phone.dialogs().toString();
        assertTrue(dialogs, dialogs.contains("Limit wypłat z bankomatu wynosi 5000 PLN"));
        assertTrue(bankCard("41"), bankCard("41").endsWith("ATM_LMT=2000;POS_PUR_LMT=900;"));
    }

    @Test
    public void showsTheCardsHolds() throws Exception {
        openCard("Visa Debit");
        menu("Blokady");
        assertEquals(R.id.cardBlockadesFragment, destination());
        assertTrue(phone.show(), phone.show().contains("Stacja paliw"));
    }

    /** The card details' menu, and the option of the text in it. */
    /** The card's limits screen: the ATM limit typed and sent. */
    private void setAtmLimit(String limit) throws Exception {
        openCard("Visa Debit");
        menu("Limity");
        ((TextView) phone.screen.findViewById(R.id.card_limit_1)).setText(limit);
        phone.screen.findViewById(R.id.card_limit_button).performClick();
        Phone.settle();
    }

    private void menu(String option) {
        phone.screen.findViewById(R.id.new_toolbar_menu).performClick();
        Phone.settle();
        phone.tap(option);
    }

    /** The PIN typed on the confirm screen's dialer, then its confirm button. */
    private void confirmWithPin(String pin) {
        assertEquals(R.id.cardConfirmFragment, destination());
        phone.enter(R.id.card_potwierdz_dialer, R.id.card_potwierdz_button, pin);
        Phone.waitFor(() -> destination() == R.id.cardResultFragment);
    }

    /** Four digits of a new card PIN typed on a dialer that goes on by itself. */
    private void dial(int dialer, String digits) {
        phone.enter(dialer, dialer, digits);
    }

    private String text(int id) {
        return ((TextView) phone.screen.findViewById(id)).getText().toString();
    }

    private int destination() {
        return Navigation.findNavController(phone.screen, R.id.my_nav_host_card_fragment).getCurrentDestination().getId();
    }

    /** Finances tab → the cards page → the card with the name tapped → its CardActivity. */
    private CardActivity openCard(String name) throws Exception {
        phone.screen = main;
        main.findViewById(R.id.finanse_bottom_menu).performClick();
        Phone.settle();
        ViewPager pages = main.findViewById(R.id.finances_viewPager);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        Phone.waitFor(() -> find(main.getWindow().getDecorView(), name) != null);
        click(find(main.getWindow().getDecorView(), name));
        Phone.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return (CardActivity) phone.next();
    }

    private String bankCard(String id) {
        return bankCard(phone, id);
    }

    /** The card's state at the bank: "status contactless PIN limits", null when there is none. */
    static String bankCard(Phone phone, String id) {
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
