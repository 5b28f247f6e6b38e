package pl.alnedex.mobile2.kredyt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.CreditDetailsActivity;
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
        // the balance is what is left to pay, the credit's amount what was granted
        assertTrue(details, details.contains("Kredyt gotówkowy, Saldo, 14 350,, 20, PLN, Dekret, 35999900010000000077770001, "
                + "Właściciel, Jan Kowalski, Oprocentowanie, 9.90%, Kwota kredytu, 20 000,, 00, PLN"));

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

    /** Job 61 from the credit row's menu: "Harmonogram" opens the schedule. */
    @Test
    public void creditMenuOpensTheSchedule() throws Exception {
        ProductsTest.tapInRow(phone, "Kredyt gotówkowy", R.id.credit_menu);
        phone.tap("Harmonogram");
        assertTrue(phone.next() instanceof KredytActivity);
        assertTrue(phone.show(), phone.show().contains("Harmonogram spłaty, " + LocalDate.now().plusDays(12) + ", 650,, 00, PLN"));
    }

    /** CreditDetailsActivity, which nothing in the app starts, opens with the credit of the Finances tab. */
    @Test
    public void creditDetailsActivityShowsTheCredit() throws Exception {
        ProductsTest.tapRow(phone, "Kredyt gotówkowy");
        Intent row = shadowOf(phone.screen).getNextStartedActivity();
        Intent intent = new Intent(phone.context, CreditDetailsActivity.class).putExtra("credit", (Parcelable) row.getParcelableExtra("kredyt"));
        phone.screen = Robolectric.buildActivity(CreditDetailsActivity.class, intent).setup().get();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Kredyt gotówkowy"));
        // its amount row shows the amount granted, not the balance left
        assertTrue(phone.show(), phone.show().contains("Kwota kredytu, 20 000,, 00, PLN"));
    }
}
