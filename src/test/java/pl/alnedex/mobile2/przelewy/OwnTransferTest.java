package pl.alnedex.mobile2.przelewy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** Job 23: a transfer between the customer's own accounts, from the Payments tab. */
@RunWith(RobolectricTestRunner.class)
public class OwnTransferTest {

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
    public void movesMoneyBetweenOwnAccounts() throws Exception {
        click(R.id.przelew_wlasny);
        assertTrue(phone.next() instanceof PrzelewyActivity);
        ((TextView) phone.screen.findViewById(R.id.przelew_wlasny_tytul_edit)).setText("Oszczędności");
        ((TextView) phone.screen.findViewById(R.id.przelew_wlasny_kwota_edit)).setText("1000,00");
        click(R.id.przelew_wlasny_button);
        click(R.id.przelew_szczegoly_button);
        Transfers.confirm(phone, Phone.PIN);
        String result = phone.show();
        assertTrue(result, result.contains("Transakcja została przyjęta do realizacji."));
        assertEquals(new BigDecimal("4230.45"), ReflectionHelpers.getField(account(0), "balance"));
        assertEquals(new BigDecimal("16000.00"), ReflectionHelpers.getField(account(1), "balance"));
    }

    private void click(int id) {
        Transfers.click(phone, id);
    }

    private Object account(int index) {
        return Transfers.account(phone, index);
    }
}
