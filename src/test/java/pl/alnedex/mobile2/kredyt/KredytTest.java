package pl.alnedex.mobile2.kredyt;

import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KredytActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.products.ProductsTest;

/** Job 61: a credit's details, its schedule (pobierzHarmKred) and one instalment. */
@RunWith(RobolectricTestRunner.class)
public class KredytTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
        ((BottomNavigationView) phone.screen.findViewById(R.id.customBottomBar)).setSelectedItemId(R.id.finanse_bottom_menu);
        Phone.settle();
        ProductsTest.find(phone.screen.getWindow().getDecorView(), ViewPager.class).setCurrentItem(2);
        Phone.settle();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void showsTheCreditItsScheduleAndOneInstalment() throws Exception {
        ProductsTest.tapRow(phone, "Kredyt gotówkowy");
        assertTrue(phone.next() instanceof KredytActivity);
        String details = phone.show();
        assertTrue(details, details.contains("Oprocentowanie, 9.90%, Kwota kredytu, 20 000,, 00, PLN"));

        phone.screen.findViewById(R.id.new_toolbar_menu).performClick();
        Phone.settle();
        phone.tap("Harmonogram");
        assertTrue(phone.next() instanceof KredytActivity);
        // 14 350,20 left at 9,90 %: instalments of 650,00 monthly from the next one in 12 days
        String next = LocalDate.now().plusDays(12).toString();
        String schedule = phone.show();
        assertTrue(schedule, schedule.contains("Harmonogram spłaty, " + next + ", 650,, 00, PLN, "
                + LocalDate.now().plusDays(12).plusMonths(1) + ", 650,, 00, PLN"));

        ProductsTest.tapRow(phone, next);
        String instalment = phone.show();
        assertTrue(instalment, instalment.contains("Kwota raty, 650,, 00, PLN, Kapitał, 531,, 61, PLN, Odsetki, 118,, 39, PLN"));
    }
}
