package pl.alnedex.mobile2.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;

/** Job 12: the drawer's "change profile" after login switches to the customer's company profile. */
@RunWith(RobolectricTestRunner.class)
public class SwitchProfileTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
    }

    @After
    public void tearDown() {
        // the screens' last requests end before the bank does, not in the next test
        Phone.settle();
        phone.stop();
    }

    @Test
    public void switchesToTheCompanyProfile() {
        ((MainActivity) phone.screen).toggleDrawer();
        phone.screen.findViewById(R.id.left_drawer_layout_main_change_profile_item).performClick();
        Phone.settle();
        String profiles = phone.show();
        assertTrue(profiles, profiles.contains("Jan Kowalski, Usługi Remontowe Jan Kowalski"));
        RecyclerView list = phone.screen.findViewById(R.id.profile_recycler_view);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Phone.waitFor(() -> phone.show().contains("Rachunek firmowy"));
        String screen = phone.show();
        assertTrue(screen, screen.contains("Rachunek firmowy, 48 210,, 00, PLN"));
        assertFalse(screen, screen.contains("Konto osobiste"));
    }
}
