package pl.alnedex.mobile2.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BillDetailsActivity;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.view.MyAmountTextView;

/** The home screen's panels and the Finances tab's products, against the stand-in's customer. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Taps the row (the nearest clickable parent) of the visible view with the text. */
    public static void tapRow(Phone phone, String text) {
        android.view.View view = reveal(phone, text);
        while (!view.hasOnClickListeners()) {
            view = (android.view.View) view.getParent();
        }
        view.performClick();
        Phone.settle();
    }

    /** Taps the view with the id in the list row that shows the text (a row's menu or action). */
    public static void tapInRow(Phone phone, String text, int id) {
        android.view.View row = reveal(phone, text);
        while (row.findViewById(id) == null) {
            row = (android.view.View) row.getParent();
        }
        row.findViewById(id).performClick();
        Phone.settle();
    }

    /** Taps the account box (frame) and picks the second account from those the chooser lists. */
    public static void chooseSecondAccount(Phone phone, int frame) throws Exception {
        Activity form = phone.screen;
        phone.screen.findViewById(frame).performClick();
        Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        assertTrue(phone.next() instanceof ChooseBillActivity);
        assertTrue(phone.show(), phone.show().contains("Wybierz rachunek, Konto osobiste, 38999900010000000012345678, "
                + "Konto oszczędnościowe, 77999900010000000087654321"));
        ProductsTest.tapRow(phone, "Konto oszczędnościowe");
        shadowOf(form).receiveResult(request, shadowOf(phone.screen).getResultCode(), shadowOf(phone.screen).getResultIntent());
        phone.screen = form;
        Phone.settle();
    }

    /** The balance of the customer's first account at the stand-in bank. */
    public static BigDecimal balance(Phone phone) {
        List<?> customers = ReflectionHelpers.getField(phone.server.getBank(), "customers");
        List<?> accounts = ReflectionHelpers.getField(customers.get(0), "accounts");
        return ReflectionHelpers.getField(accounts.get(0), "balance");
    }

    /** Types the PIN on a confirm screen's dialer. */
    public static void typeOnDialer(Phone phone, String pin) {
        int[] keys = {R.id.dialerButton11, R.id.dialerButton1, R.id.dialerButton2, R.id.dialerButton3,
                R.id.dialerButton4, R.id.dialerButton5, R.id.dialerButton6, R.id.dialerButton7,
                R.id.dialerButton8, R.id.dialerButton9};
        for (char digit : pin.toCharArray()) {
            phone.screen.findViewById(keys[digit - '0']).performClick();
        }
    }

    /** The visible view with the text, scrolling the screen's lists to it when it is out of sight. */
    public static android.view.View reveal(Phone phone, String text) {
        android.view.View view = findText(phone.screen.getWindow().getDecorView(), text);
        List<RecyclerView> lists = new ArrayList<>();
        collect(phone.screen.getWindow().getDecorView(), lists);
        for (RecyclerView list : lists) {
            for (int i = 0; view == null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                Phone.settle();
                view = findText(phone.screen.getWindow().getDecorView(), text);
            }
        }
        return view;
    }

    private static void collect(android.view.View view, List<RecyclerView> lists) {
        if (view instanceof RecyclerView && view.getVisibility() == android.view.View.VISIBLE) {
            lists.add((RecyclerView) view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            collect(((android.view.ViewGroup) view).getChildAt(i), lists);
        }
    }

    public static android.view.View findText(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Job 13: the home screen's account card and the last operations of that account. */
    @Test
    public void homeShowsTheAccountAndItsLastOperations() throws Exception {
        String home = phone.show();
        assertTrue(home, home.contains("Konto osobiste, 5 230,, 45, PLN"));
        // the card's panel of this month's money in and out (pobierzSrodki)
        assertTrue(home, home.contains("Przychody") && home.contains("Wydatki"));
        assertTrue(home, home.contains("Sklep Spożywczy, Zakupy kartą, PLN, -120,, 50, PLN"));
        assertTrue(home, home.contains("Pracodawca Sp. z o.o., Wynagrodzenie, PLN, 4 200,, 00, PLN"));
        tapRow(phone, "Konto osobiste");
        assertTrue(phone.next() instanceof BillDetailsActivity);
        assertTrue(phone.show(), phone.show().contains("Numer rachunku, 38 9999 0001 0000 0000 1234 5678"));
    }

    /** Job 13: the home screen's history link opens the account's history. */
    @Test
    public void homeLinksToTheAccountsHistory() throws Exception {
        phone.tap("Historia");
        assertTrue(phone.next() instanceof HistoriaActivity);
        assertTrue(phone.show(), phone.show().contains("Historia, Konto osobiste, 38 9999 0001 0000 0000 1234 5678"));
    }

    /** Job 14: the Finances tab lists the accounts, the deposit and the credit of the stand-in. */
    @Test
    public void financesTabListsAccountsDepositsAndCredits() {
        openFinances();
        String screen = phone.show();
        assertTrue(screen, screen.contains("Konto osobiste, 38999900010000000012345678, 5 110,, 45, PLN"));
        assertTrue(screen, screen.contains("Lokata 6M, 79999900010000000055550001, 10 000,, 00, PLN"));
        assertFalse(screen, screen.contains("Brak lokat"));
        ViewPager pager = find(phone.screen.getWindow().getDecorView(), ViewPager.class);
        pager.setCurrentItem(2);
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Kredyt gotówkowy"));
    }

    /** Job 14: the Finances tab's summary adds the balances of one currency to the grosz. */
    @Test
    public void financesSummaryAddsLargeBalancesExactly() throws Exception {
        List<?> customers = ReflectionHelpers.getField(phone.server.getBank(), "customers");
        List<?> accounts = ReflectionHelpers.getField(customers.get(0), "accounts");
        ReflectionHelpers.setField(accounts.get(1), "balance", new BigDecimal("1000000.01"));
        // the app reads the balances at the login
        phone.logOut();
        phone.typePin(Phone.PIN);
        Phone.waitFor(() -> shadowOf(phone.screen).peekNextStartedActivity() != null);
        assertTrue(phone.next() instanceof MainActivity);
        openFinances();
        MyAmountTextView total = phone.screen.findViewById(R.id.bills_podumowanie_kwota);
        assertEquals(phone.show(), "1005380,46", (total.getZloteText() + total.getGroszeText()).replaceAll("[\\s\\u00a0\\u202f]", ""));
    }

    /** Job 15: an account row of the Finances tab opens the account's details. */
    @Test
    public void accountRowOpensItsDetails() throws Exception {
        openFinances();
        tapRow(phone, "Konto oszczędnościowe");
        assertTrue(phone.next() instanceof BillDetailsActivity);
        String details = phone.show();
        assertTrue(details, details.contains("Numer rachunku, 77 9999 0001 0000 0000 8765 4321, Saldo, 15 000,, 00, PLN"));
    }

    /** Job 15 from the account's menu: "Szczegóły" opens the account's details. */
    @Test
    public void accountMenuOpensItsDetails() throws Exception {
        openFinances();
        tapInRow(phone, "Konto oszczędnościowe", R.id.bill_menu2);
        phone.tap("Szczegóły");
        assertTrue(phone.next() instanceof BillDetailsActivity);
        assertTrue(phone.show(), phone.show().contains("Numer rachunku, 77 9999 0001 0000 0000 8765 4321"));
    }

    public static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void openFinances() {
        ((BottomNavigationView) phone.screen.findViewById(R.id.customBottomBar)).setSelectedItemId(R.id.finanse_bottom_menu);
        Phone.settle();
    }
}
