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

    private void click(int id) {
        Transfers.click(phone, id);
    }
}
