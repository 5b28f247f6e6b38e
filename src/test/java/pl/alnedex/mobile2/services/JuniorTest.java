package pl.alnedex.mobile2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.JuniorActivity;
import pl.alnedex.mobile2.activities.MainActivity;

/** Junior from the Usługi tab: the children (67), a child's details and BLIK (69), devices (70), limits (71). */
@RunWith(RobolectricTestRunner.class)
public class JuniorTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.register(Phone.PIN);
        phone.launch();
        phone.next();
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
        phone.screen.findViewById(R.id.uslugi_bottom_menu).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.uslugi_junior_card).performClick();
        assertTrue(phone.next() instanceof JuniorActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void listsTheChildren() {
        assertTrue(phone.show(), phone.show().contains("Zofia Kowalska, 52 9999 0001 0000 0000 4444 0001, Saldo:, 150,, 00, PLN"));
    }

    /** Opens the first child's menu, then its details. */
    private void details() {
        phone.screen.findViewById(R.id.junior_menu).performClick();
        Phone.settle();
        phone.tap("Szczegóły");
    }

    @Test
    public void explore() throws Exception {
        details();
        System.out.println(phone.show());
    }
}
