package pl.alnedex.mobile2.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.AboutActivity;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PlacowkiActivity;

/**
 * The login screen's buttons: job 9, the bank's branches and ATMs on the map; job 10, the bank's
 * helpline (also from "O programie": dial, mail, page).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.register(Phone.PIN);
        // the phone's user allows the location when asked; the phone's GPS knows where it is (Lublin)
        shadowOf((Application) phone.context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) phone.context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.2400);
        here.setLongitude(22.5600);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        phone.launch();
        assertTrue(phone.next() instanceof LogActivity);
    }

    @After
    public void tearDown() {
        // the screens' last requests end before the bank does, not in the next test
        Phone.settle();
        phone.stop();
    }

    @Test
    public void showsTheBanksBranchesOnTheMap() throws Exception {
        phone.screen.findViewById(R.id.location).performClick();
        Phone.settle();
        assertTrue(phone.next() instanceof PlacowkiActivity);
        GoogleMap map = ReflectionHelpers.getField(phone.screen, "map");
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // the phone's own position (no title) and the stand-in bank's branches and ATM within 25 km
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList(null, "Oddział w Lublinie", "Bankomat Dworzec", "Oddział w Świdniku")));
        assertEquals(new LatLng(51.2400, 22.5600), map.getCamera().target);
    }

    /** Location off: the map asks for it in the system's settings once, not again when the user comes back without it. */
    @Test
    public void theMapOpensTheLocationSettingsOnce() throws Exception {
        LocationManager locations = (LocationManager) phone.context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(false);
        phone.screen.findViewById(R.id.location).performClick();
        Phone.settle();
        assertTrue(phone.next() instanceof PlacowkiActivity);
        // the user comes back from the settings without switching the location on
        ReflectionHelpers.callInstanceMethod(Activity.class, phone.screen, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, phone.screen, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        Phone.settle();
        int opened = 0;
        for (Intent started; (started = shadowOf(phone.screen).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction())) {
                opened++;
            }
        }
        assertEquals(1, opened);
    }

    @Test
    public void theLoginScreensPhoneButtonDialsTheBank() {
        phone.screen.findViewById(R.id.phone).performClick();
        assertDials(startedOutside());
    }

    @Test
    public void aboutDialsMailsAndOpensThePage() throws Exception {
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
        ((MainActivity) phone.screen).toggleDrawer();
        phone.screen.findViewById(R.id.left_drawer_layout_main_about_item).performClick();
        assertTrue(phone.next() instanceof AboutActivity);
        assertTrue(phone.show(), phone.show().contains("tel. 81 532 10 00"));

        phone.screen.findViewById(R.id.about_phone_contact_image).performClick();
        assertDials(startedOutside());

        phone.screen.findViewById(R.id.about_mail_contact_image).performClick();
        Intent mail = shadowOf(phone.screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:kontakt@bank.example", mail.getDataString());

        phone.screen.findViewById(R.id.about_bank_polityka_prywatnosci).performClick();
        Intent page = shadowOf(phone.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(phone.context.getString(R.string.polityka), page.getDataString());
    }

    /** What the app started from its application context: the system's dialer, outside the app. */
    private static Intent startedOutside() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertDials(Intent dial) {
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+48815321000", dial.getData().getSchemeSpecificPart().replaceAll("[\\s-]", ""));
    }
}
