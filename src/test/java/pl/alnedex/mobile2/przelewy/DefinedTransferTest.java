package pl.alnedex.mobile2.przelewy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.activities.ZdefiniowaneActivity;

/** Job 28: a defined transfer from the Payments tab's list, sent with the PIN. */
@RunWith(RobolectricTestRunner.class)
public class DefinedTransferTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Transfers.onPaymentsTab();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void sendsTheDefinedTransferFromTheList() throws Exception {
        click(R.id.zdefiniowane_card);
        assertTrue(phone.next() instanceof ZdefiniowaneActivity);
        String list = phone.show();
        assertTrue(list, list.contains("Czynsz"));
        ((ViewGroup) phone.screen.findViewById(R.id.zdefiniowane_recycler)).getChildAt(0).performClick();
        Phone.settle();
        assertTrue(phone.next() instanceof PrzelewyActivity);
        ((TextView) phone.screen.findViewById(R.id.przelew_dowolny_kwota_edit)).setText("300,00");
        click(R.id.przelew_dowolny_button);
        click(R.id.przelew_szczegoly_button);
        Transfers.confirm(phone, Phone.PIN);
        String result = phone.show();
        assertTrue(result, result.contains("Transakcja została przyjęta do realizacji."));
        Object account = Transfers.account(phone, 0);
        assertEquals(new BigDecimal("4930.45"), ReflectionHelpers.getField(account, "balance"));
    }

    /** A defined split payment without a description: its saved title ends with an empty /TXT/. */
    @Test
    public void opensADefinedSplitPaymentWithoutDescription() throws Exception {
        org.w3c.dom.Element customer = ReflectionHelpers.getField(Transfers.customer(phone), "xml");
        org.w3c.dom.Element split = customer.getOwnerDocument().createElement("definedTransfer");
        for (String[] attribute : new String[][]{{"id", "52"}, {"account", "11"}, {"type", "SP"}, {"name", "Hurtownia"},
                {"recipientAccount", "61109010140000071219812874"}, {"recipientName1", "Hurtownia Sp. z o.o."},
                {"title1", "/VAT/23,00/IDC/5260250274/INV/FV1/TXT/"}, {"method", "E"}}) {
            split.setAttribute(attribute[0], attribute[1]);
        }
        customer.appendChild(split);
        click(R.id.zdefiniowane_card);
        assertTrue(phone.next() instanceof ZdefiniowaneActivity);
        // the list's second row, after the rent of bank.xml
        ((ViewGroup) phone.screen.findViewById(R.id.zdefiniowane_recycler)).getChildAt(1).performClick();
        Phone.settle();
        assertTrue(phone.next() instanceof PrzelewyActivity);
        assertEquals("5260250274", ((TextView) phone.screen.findViewById(R.id.przelew_podzielony_nip_edit)).getText().toString());
        assertEquals("FV1", ((TextView) phone.screen.findViewById(R.id.przelew_podzielony_faktura_edit)).getText().toString());
    }

    private void click(int id) {
        Transfers.click(phone, id);
    }
}
