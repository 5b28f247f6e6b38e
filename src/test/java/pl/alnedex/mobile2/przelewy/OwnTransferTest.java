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
        phone = new Phone();
        phone.register(Phone.PIN);
        phone.launch();
        phone.next();
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
        click(R.id.przelewy_bottom_menu);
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
        int[] keys = {R.id.dialerButton11, R.id.dialerButton1, R.id.dialerButton2, R.id.dialerButton3,
                R.id.dialerButton4, R.id.dialerButton5, R.id.dialerButton6, R.id.dialerButton7,
                R.id.dialerButton8, R.id.dialerButton9};
        for (char digit : Phone.PIN.toCharArray()) {
            phone.screen.findViewById(keys[digit - '0']).performClick();
        }
        click(R.id.przelew_potwierdz_button);
        String result = phone.show();
        assertTrue(result, result.contains("Transakcja została przyjęta do realizacji."));
        assertEquals(new BigDecimal("4230.45"), ReflectionHelpers.getField(account(0), "balance"));
        assertEquals(new BigDecimal("16000.00"), ReflectionHelpers.getField(account(1), "balance"));
    }

    private void click(int id) {
        phone.screen.findViewById(id).performClick();
        Phone.settle();
    }

    private Object account(int index) {
        Object customer = ((List<?>) ReflectionHelpers.getField(phone.server.getBank(), "customers")).get(0);
        return ((List<?>) ReflectionHelpers.getField(customer, "accounts")).get(index);
    }
}
