package pl.alnedex.mobile2.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KoszykActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import standin.bank.NotificationProcedures;

/** The basket: the transfers waiting for signatures, signed with the PIN and carried out, or deleted. */
@RunWith(RobolectricTestRunner.class)
public class KoszykTest {

    private Phone phone;
    /** The home screen the basket was opened from. */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    /** Logs in and opens the basket from the Payments tab's card. */
    private void openBasket() throws Exception {
        assertTrue(phone.logIn() instanceof MainActivity);
        Payments.openPaymentsTab(phone);
        main = phone.screen;
        phone.screen.findViewById(R.id.koszyk_card).performClick();
        assertTrue(phone.next() instanceof KoszykActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void signsTheSelectedTransfersAndCarriesThemOut() throws Exception {
        openBasket();
        select(0);
        select(1);
        confirm(R.id.basket_accept_button, Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Wysłano 2 z 2"));
        assertEquals("4630.45", Payments.balance(phone, 0));
        assertEquals("Zwrot za bilety", Payments.lastTitle(phone, 0));
        assertEquals(1, basket(0).size());
    }

    /** The toolbar menu's "Zaznacz wszystkie" selects the whole basket for the signature. */
    @Test
    public void signsTheWholeBasketSelectedFromTheMenu() throws Exception {
        openBasket();
        phone.screen.findViewById(R.id.new_toolbar_menu).performClick();
        Phone.settle();
        phone.tap("Zaznacz wszystkie");
        confirm(R.id.basket_accept_button, Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Wysłano 3 z 3"));
        assertEquals("4630.45", Payments.balance(phone, 0));
        assertEquals(1, basket(0).size());
    }

    /** The button menu's "Wycofaj podpisy" for the selected transfers, on to the confirm step. */
    private void withdrawSignatures() {
        phone.screen.findViewById(R.id.basket_other_button).performClick();
        Phone.settle();
        phone.tap("Wycofaj podpisy");
        phone.screen.findViewById(R.id.koszyk_list_button).performClick();
        Phone.settle();
    }

    /** The button menu's "Wycofaj podpisy" takes back the first of two signatures. */
    @Test
    public void withdrawsTheSignatureOfAWaitingTransfer() throws Exception {
        openBasket();
        select(2);
        confirm(R.id.basket_accept_button, Phone.PIN);
        reopen();
        select(2);
        withdrawSignatures();
        phone.enter(R.id.koszyk_dialer, R.id.koszyk_potwierdz_button, Phone.PIN);
        assertEquals(0, (int) ReflectionHelpers.getField(basket(0).get(3), "signed"));
    }

    /** "Wycofaj podpisy" of a transfer that has no signature opens the confirm step all the same. */
    @Test
    public void withdrawingTheSignaturesOfAnUnsignedTransferOpensTheConfirmStep() throws Exception {
        openBasket();
        select(0);
        withdrawSignatures();
        assertTrue(phone.show(), phone.screen.findViewById(R.id.koszyk_potwierdz_button) != null);
    }

    @Test
    public void aTransferThatNeedsTwoSignaturesWaitsAfterTheFirst() throws Exception {
        openBasket();
        select(2);
        confirm(R.id.basket_accept_button, Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Wysłano 1 z 1"));
        assertEquals("5230.45", Payments.balance(phone, 0));
        assertEquals(3, basket(0).size());
    }

    @Test
    public void deletesTheSelectedTransfer() throws Exception {
        openBasket();
        select(1);
        confirm(R.id.basket_delete_button, Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Usunięto 1 z 1"));
        assertEquals("5230.45", Payments.balance(phone, 0));
        assertEquals(2, basket(0).size());
    }

    /** A search that matches no transfer keeps its field, so it can be cleared. */
    @Test
    public void aSearchThatMatchesNothingKeepsItsField() throws Exception {
        openBasket();
        ((EditText) phone.screen.findViewById(R.id.koszyk_main_search_edit)).setText("xyz");
        Phone.settle();
        assertTrue(phone.screen.findViewById(R.id.koszyk_main_search_til).isShown());
    }

    @Test
    public void aWrongPinAtTheConfirmStepSignsNothing() throws Exception {
        openBasket();
        select(0);
        confirm(R.id.basket_accept_button, "24680");
        assertTrue(phone.show(), phone.show().contains("Operacja nie może być zrealizowana."));
        assertEquals("5230.45", Payments.balance(phone, 0));
        assertEquals(3, basket(0).size());
    }

    @Test
    public void showsATransfersDetailsFromItsMenu() throws Exception {
        openBasket();
        RecyclerView list = phone.screen.findViewById(R.id.koszyk_main_recycler);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.bill_menu2).performClick();
        Phone.settle();
        phone.tap(phone.context.getString(R.string.szczegoly_przelewu));
        String screen = phone.show();
        assertTrue(screen, screen.contains("Zwrot za bilety") && screen.contains("Anna Nowak")
                && screen.contains("27 1140 2004 0000 3002 0135 5387"));
    }

    @Test
    public void backFromTheConfirmStepReturnsToTheBasket() throws Exception {
        openBasket();
        select(0);
        phone.screen.findViewById(R.id.basket_accept_button).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.koszyk_list_button).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.new_toolbar_image).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Czynsz grudzień"));
        assertEquals(3, basket(0).size());
    }

    /** A company's profile accepts the transfer; it waits in the basket for its signatures. */
    @Test
    public void aCompanyProfileAcceptsTheSelectedTransfer() throws Exception {
        assertTrue(phone.logIn() instanceof MainActivity);
        ((MainActivity) phone.screen).toggleDrawer();
        phone.screen.findViewById(R.id.left_drawer_layout_main_change_profile_item).performClick();
        Phone.settle();
        ((RecyclerView) phone.screen.findViewById(R.id.profile_recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Phone.waitFor(() -> phone.show().contains("Rachunek firmowy"));
        Payments.openPaymentsTab(phone);
        main = phone.screen;
        reopen();
        assertTrue(phone.show(), phone.show().contains("Faktura 45/2026") && phone.show().contains("Akceptuj"));
        select(0);
        confirm(R.id.basket_accept_button, Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Zaakceptowano 1 z 1"));
        assertTrue(ReflectionHelpers.getField(basket(1).get(1), "accepted"));
        assertEquals(0, (int) ReflectionHelpers.getField(basket(1).get(1), "signed"));
        // a wrong PIN at "Podpisz" leaves the transfer selected; the basket opened again signs it
        reopen();
        select(0);
        confirm(R.id.basket_delete_button, "24680");
        reopen();
        confirm(R.id.basket_delete_button, Phone.PIN);
        assertEquals(1, (int) ReflectionHelpers.getField(basket(1).get(1), "signed"));
        assertEquals(1, basket(1).size());
    }

    /** Without mobile authorization the basket turns it on with the SMS code before it sends anything. */
    @Test
    public void turnsMobileAuthorizationOnWithTheSmsCode() throws Exception {
        NotificationProcedures bank = activate(null);
        assertEquals("Autoryzacja mobilna została włączona.", ShadowToast.getTextOfLatestToast());
        assertTrue(bank.mobileAuth("jkowalski"));
        phone.screen.findViewById(R.id.basket_accept_button).performClick();
        Phone.settle();
        assertTrue(phone.screen.findViewById(R.id.koszyk_list_button).isShown());
    }

    @Test
    public void aWrongSmsCodeLeavesMobileAuthorizationOff() throws Exception {
        NotificationProcedures bank = activate("000000");
        assertEquals("Nie udało się włączyć autoryzacji mobilnej.", ShadowToast.getTextOfLatestToast());
        assertFalse(bank.mobileAuth("jkowalski"));
    }

    /** With mobile authorization off at the bank: the basket's send, its "Aktywuj" and the SMS code (the bank's when null). */
    private NotificationProcedures activate(String code) throws Exception {
        NotificationProcedures bank = NotificationProcedures.of(phone.server.getBank());
        bank.turnMobileAuthOff("jkowalski");
        openBasket();
        select(0);
        phone.screen.findViewById(R.id.basket_accept_button).performClick();
        Phone.settle();
        phone.tap("Aktywuj");
        Phone.waitFor(() -> bank.smsCode("jkowalski") != null);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.input) != null) {
                ((EditText) dialog.findViewById(R.id.input)).setText(code != null ? code : bank.smsCode("jkowalski"));
            }
        }
        phone.tap("OK");
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return bank;
    }

    /** The basket opened again from the Payments tab. */
    private void reopen() throws Exception {
        phone.screen = main;
        main.findViewById(R.id.koszyk_card).performClick();
        assertTrue(phone.next() instanceof KoszykActivity);
    }

    /** Taps the button, then the list's button, then confirms with the PIN. */
    private void confirm(int button, String pin) {
        phone.screen.findViewById(button).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.koszyk_list_button).performClick();
        Phone.settle();
        phone.enter(R.id.koszyk_dialer, R.id.koszyk_potwierdz_button, pin);
    }

    /** Taps the basket row at this position. */
    private void select(int position) {
        RecyclerView list = phone.screen.findViewById(R.id.koszyk_main_recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Phone.settle();
    }

    /** The stand-in's basket of the customer at this index (bank.xml order). */
    private Map<?, ?> basket(int customer) {
        Object payees = null;
        for (Object part : (Object[]) ReflectionHelpers.getStaticField(classOf("standin.bank.Bank"), "PARTS")) {
            payees = part.getClass().getSimpleName().equals("PayeeProcedures") ? part : payees;
        }
        Map<?, ?> states = ReflectionHelpers.getField(payees, "states");
        List<?> customers = ReflectionHelpers.getField(phone.server.getBank(), "customers");
        return ReflectionHelpers.getField(states.get(customers.get(customer)), "basket");
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
