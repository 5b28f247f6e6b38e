package pl.alnedex.mobile2.przelewy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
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
import pl.alnedex.mobile2.activities.OczekujaceActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;

/**
 * Job 30: a transfer dated ahead waits at the bank; the pending list of the Payments tab shows it,
 * and it is changed or deleted with the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingTransferTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Transfers.onPaymentsTab();
        Transfers.datedAhead(phone);
        assertEquals(1, pending().size());
        assertEquals(new BigDecimal("5230.45"), ReflectionHelpers.getField(account(), "balance"));
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void deletesThePendingTransfer() throws Exception {
        openPending();
        click(R.id.przelew_oczekujacy_usun_button);
        confirm();
        assertEquals(0, pending().size());
    }

    @Test
    public void changesThePendingTransfersAmount() throws Exception {
        openPending();
        click(R.id.przelew_oczekujacy_modyfikuj_button);
        type(R.id.przelew_dowolny_kwota_edit, "300,00");
        click(R.id.przelew_dowolny_button);
        click(R.id.przelew_szczegoly_button);
        confirm();
        assertEquals("300.00", pending().get(0).get("kwota"));
    }

    /** From the Payments tab: the pending list, then the transfer's details. */
    private void openPending() throws Exception {
        click(R.id.oczekujace_card);
        assertTrue(phone.next() instanceof OczekujaceActivity);
        String list = phone.show();
        assertTrue(list, list.contains("Czynsz"));
        ((ViewGroup) phone.screen.findViewById(R.id.oczekujace_recycler)).getChildAt(0).performClick();
        Phone.settle();
        assertTrue(phone.next() instanceof PrzelewyActivity);
    }

    private void confirm() {
        Transfers.confirm(phone, Phone.PIN);
    }

    private void type(int id, String text) {
        Transfers.type(phone, id, text);
    }

    private void click(int id) {
        Transfers.click(phone, id);
    }

    private Object account() {
        return Transfers.account(phone, 0);
    }

    /** The stand-in's pending transfers of the customer. */
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> pending() {
        return (List<Map<String, String>>) ReflectionHelpers.getField(Transfers.state(phone), "pending");
    }
}
