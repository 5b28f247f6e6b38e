package pl.alnedex.mobile2.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KoszykActivity;

/** The basket: the transfers waiting for signatures, signed with the PIN and carried out, or deleted. */
@RunWith(RobolectricTestRunner.class)
public class KoszykTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Payments.loggedIn();
    }

    private void openBasket() throws Exception {
        Payments.openPaymentsTab(phone);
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
