package pl.alnedex.mobile2.lokata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.w3c.dom.Element;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.products.ProductsTest;

/** The deposits of the Finances tab: view, open and close (jobs 58, 59, 60). */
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
        assertTrue(details, details.contains("Szczegóły lokaty, Lokata 6M, 10 000,, 00, PLN, " + LocalDate.now().plusDays(122)
                + ", Dekret, 79999900010000000055550001, Właściciel, Jan Kowalski, Rodzaj lokaty, odnawialna, "
                + "Oprocentowanie, stałe 4.50 %, Okres, 6 mies."));
    }

    /** Job 58 from the deposit's menu: "Szczegóły" opens the same details. */
    @Test
    public void depositMenuShowsTheDeposit() throws Exception {
        ProductsTest.tapInRow(phone, "Lokata 6M", R.id.deposit_menu2);
        phone.tap("Szczegóły");
        assertTrue(phone.next() instanceof LokataActivity);
        assertTrue(phone.show(), phone.show().contains("Szczegóły lokaty, Lokata 6M, 10 000,, 00, PLN"));
    }

    /** Job 16 from the deposit's menu: "Historia" opens HistoriaActivity for the deposit. */
    @Test
    public void depositMenuOpensItsHistory() throws Exception {
        ProductsTest.tapInRow(phone, "Lokata 6M", R.id.deposit_menu2);
        phone.tap("Historia");
        assertTrue(phone.next() instanceof HistoriaActivity);
        assertTrue(phone.show(), phone.show().contains("Historia, Lokata 6M, 79 9999 0001 0000 0000 5555 0001"));
    }

    /** Closes the deposit from its menu, its money to the main account or the second, confirming with the PIN. */
    private void closeDeposit(String pin, boolean toSecond) throws Exception {
        ProductsTest.tapInRow(phone, "Lokata 6M", R.id.deposit_menu2);
        phone.tap("Zamknij lokatę");
        assertTrue(phone.next() instanceof LokataActivity);
        assertTrue(phone.show(), phone.show().contains("Zamykanie lokaty, Konto osobiste, 38 9999 0001 0000 0000 1234 5678, 5 230,, 45, PLN, Lokata 6M, 10 000,, 00, PLN"));
        if (toSecond) {
            ProductsTest.chooseSecondAccount(phone, R.id.rachunek_change_frame);
            assertTrue(phone.show(), phone.show().contains("Zamykanie lokaty, Konto oszczędnościowe, 77 9999 0001 0000 0000 8765 4321, 15 000,, 00, PLN"));
        }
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

    /** The customer's deposit at the stand-in bank, by its place. */
    private Element deposit(int i) {
        List<?> customers = ReflectionHelpers.getField(phone.server.getBank(), "customers");
        return (Element) ((List<?>) ReflectionHelpers.getField(customers.get(0), "deposits")).get(i);
    }

    /** Job 60: closing the deposit (zamknijLokate) brings its money to the account chosen in the list. */
    @Test
    public void closesTheDepositOntoTheChosenAccount() throws Exception {
        closeDeposit(Phone.PIN, true);
        assertTrue(phone.show(), phone.show().contains("Potwierdzenie zamknięcia lokaty, Lokata zostanie zamknięta."));
        assertEquals(new BigDecimal("25000.00"), secondBalance());
        assertEquals(new BigDecimal("5230.45"), ProductsTest.balance(phone));
        assertEquals(0, deposits());
    }

    /** A wrong PIN at the confirm step closes nothing. */
    @Test
    public void aWrongPinClosesNothing() throws Exception {
        closeDeposit("97531", false);
        assertTrue(phone.show(), phone.show().contains("Potwierdzenie zamknięcia lokaty, Operacja nie może być zrealizowana."));
        assertEquals(new BigDecimal("5230.45"), ProductsTest.balance(phone));
        assertEquals(1, deposits());
    }

    /** The Finances tab's "open a deposit": the types the main account offers, then the type's data. */
    private void openType(String name) throws Exception {
        phone.screen.findViewById(R.id.openDepositButton).performClick();
        assertTrue(phone.next() instanceof LokataActivity);
        assertTrue(phone.show(), phone.show().contains("Otwieranie lokaty, 1, 2, 3, 4, Konto osobiste, 38 9999 .... 5678, 5 110,, 45, PLN, "
                + "Lokata 3M, stałe 5,00 %, 3 mies., PLN, Lokata progowa 12M, zmienne zależne od kwoty, 12 mies., PLN"));
        ProductsTest.tapRow(phone, name);
    }

    /** Types the amount and presses "Dalej" of the type's data. */
    private void submitAmount(String amount) {
        ((EditText) phone.screen.findViewById(R.id.otworz_lokate_dane_szczegoly_kwota_lokaty)).setText(amount);
        phone.screen.findViewById(R.id.otworz_lokate_dane_button).performClick();
        Phone.settle();
    }

    /** Opens "Lokata 3M" with the amount, its terms accepted, up to the PIN of the confirm step. */
    private void openDeposit(String amount, String pin) throws Exception {
        openType("Lokata 3M");
        assertTrue(phone.show(), phone.show().contains("Nazwa lokaty, Lokata 3M, Okres, 3 mies., Oprocentowanie, stałe 5,00 %, Waluta, PLN, "
                + "Kwota minimalna, 1 000,, 00, PLN, Kwota maksymalna, 100 000,, 00, PLN"));
        ((CheckBox) phone.screen.findViewById(R.id.otworz_lokate_dane_checkbox1)).setChecked(true);
        submitAmount(amount);
        assertTrue(phone.show(), phone.show().contains("Lokata 3M, Kwota, 2 000,, 00, PLN, Data otwarcia, " + LocalDate.now()
                + ", Oprocentowanie stałe, Odnawialna, Odsetki do salda lokaty"));
        phone.screen.findViewById(R.id.otworz_lokate_podumowanie_button).performClick();
        Phone.settle();
        ProductsTest.typeOnDialer(phone, pin);
        phone.screen.findViewById(R.id.lokata_potwierdz_button).performClick();
        Phone.settle();
    }

    /** The second account's balance at the stand-in bank. */
    private BigDecimal secondBalance() {
        List<?> customers = ReflectionHelpers.getField(phone.server.getBank(), "customers");
        return ReflectionHelpers.getField(((List<?>) ReflectionHelpers.getField(customers.get(0), "accounts")).get(1), "balance");
    }

    /**
     * Job 59: a deposit opened (otworzLokate) from a second account chosen in the list takes its
     * amount there; opened without renewal, its interest to the account, its details read it back
     * so once the app starts anew.
     */
    @Test
    public void opensADepositFromASecondAccount() throws Exception {
        phone.screen.findViewById(R.id.openDepositButton).performClick();
        assertTrue(phone.next() instanceof LokataActivity);
        ProductsTest.chooseSecondAccount(phone, R.id.otworz_lokate_rachunek_change_frame);
        assertTrue(phone.show(), phone.show().contains("Konto oszczędnościowe, 77 9999 .... 4321, 15 000,, 00, PLN, Lokata 3M"));
        ProductsTest.tapRow(phone, "Lokata 3M");
        ((RadioButton) phone.screen.findViewById(R.id.nieodnawialna_radio)).setChecked(true);
        ((RadioButton) phone.screen.findViewById(R.id.do_rachunku_radio)).setChecked(true);
        ((CheckBox) phone.screen.findViewById(R.id.otworz_lokate_dane_checkbox1)).setChecked(true);
        submitAmount("2000");
        assertTrue(phone.show(), phone.show().contains("Oprocentowanie stałe, Nieodnawialna, Odsetki do salda rachunku"));
        phone.screen.findViewById(R.id.otworz_lokate_podumowanie_button).performClick();
        Phone.settle();
        ProductsTest.typeOnDialer(phone, Phone.PIN);
        phone.screen.findViewById(R.id.lokata_potwierdz_button).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Potwierdzenie otwarcia lokaty, Dyspozycja została przyjęta"));
        assertEquals(new BigDecimal("13000.00"), secondBalance());
        assertEquals(new BigDecimal("5230.45"), ProductsTest.balance(phone));
        assertEquals("no", deposit(1).getAttribute("interestToDeposit"));

        // the app started anew shows the new deposit as it was opened
        phone.launch();
        phone.next();
        phone.typePin(Phone.PIN);
        Phone.waitFor(() -> shadowOf(phone.screen).peekNextStartedActivity() != null);
        assertTrue(phone.next() instanceof MainActivity);
        ((BottomNavigationView) phone.screen.findViewById(R.id.customBottomBar)).setSelectedItemId(R.id.finanse_bottom_menu);
        Phone.settle();
        ProductsTest.tapRow(phone, "Lokata 3M");
        assertTrue(phone.next() instanceof LokataActivity);
        assertTrue(phone.show(), phone.show().contains("Szczegóły lokaty, Lokata 3M, 2 000,, 00, PLN, " + LocalDate.now().plusMonths(3)
                + ", Dekret, 79999900010000000055550002, Właściciel, Jan Kowalski, Rodzaj lokaty, nieodnawialna, "
                + "Oprocentowanie, stałe 5.00 %, Okres, 3 mies."));
    }

    /** A wrong PIN at the confirm step opens nothing. */
    @Test
    public void aWrongPinOpensNothing() throws Exception {
        openDeposit("2000", "97531");
        assertTrue(phone.show(), phone.show().contains("Potwierdzenie otwarcia lokaty, Operacja nie może być zrealizowana."));
        assertEquals(new BigDecimal("5230.45"), ProductsTest.balance(phone));
        assertEquals(1, deposits());
    }

    /** The data step keeps an amount below the minimum, above the available funds, or without the terms accepted. */
    @Test
    public void theDataStepChecksTheAmountAndTheTerms() throws Exception {
        openType("Lokata 3M");
        submitAmount("500");
        assertTrue(phone.show(), phone.show().contains("dialog: [UWAGA, " + phone.context.getString(R.string.za_niska_kwota)));
        phone.tap("OK");
        submitAmount("6000");
        assertTrue(phone.show(), phone.show().contains("dialog: [UWAGA, Brak wystarczających środków na rachunku."));
        phone.tap("OK");
        submitAmount("2000");
        assertTrue(phone.show(), phone.show().contains("dialog: [UWAGA, Nie zaakceptowano regulaminu."));
        assertTrue(phone.show(), phone.screen.findViewById(R.id.otworz_lokate_dane_button).isShown());
    }

    /** Data ↔ thresholds: a type with rates by amount shows them, and back to its data. */
    @Test
    public void theThresholdsOfATypeAreShown() throws Exception {
        openType("Lokata progowa 12M");
        phone.tap("Sprawdź");
        assertTrue(phone.show(), phone.show().contains("Oprocentowanie, Kwota, do 9 999,99 PLN, 3,00 %, od 10 000,00 PLN, 4,25 %"));
        phone.screen.findViewById(R.id.new_toolbar_image).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Lokata progowa 12M, Okres, 12 mies., Oprocentowanie, zmienne zależne od kwoty"));
    }

    /** A type the bank won't open now shows why and stays on the list. */
    @Test
    public void aTypeWithANoteOnlyShowsIt() throws Exception {
        openType("Lokata świąteczna");
        assertTrue(phone.show(), phone.show().contains("dialog: [Tę lokatę można otworzyć tylko w oddziale banku."));
        assertTrue(phone.show(), phone.screen.findViewById(R.id.otworz_lokate_recycler).isShown());
    }
}
