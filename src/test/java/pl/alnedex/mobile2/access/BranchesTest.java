package pl.alnedex.mobile2.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.PlacowkiActivity;
import pl.alnedex.mobile2.di.App;

/** Job 9: the login screen's location button shows the bank's branches and ATMs on the map. */
@RunWith(RobolectricTestRunner.class)
public class BranchesTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.register(Phone.PIN);
        // the phone's user allows the (coarse) location the login screen asks for
        shadowOf((Application) phone.context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.launch();
        assertTrue(phone.next() instanceof LogActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void showsTheBanksBranchesOnTheMap() throws Exception {
        phone.screen.findViewById(R.id.location).performClick();
        Phone.settle();
        assertTrue(phone.next() instanceof PlacowkiActivity);
        // what the map screen puts on the map: the stand-in bank's branches and ATMs
        assertEquals(3, App.component.session().getCurrentOrder().getBranches().size());
        assertEquals("Bankomat Dworzec", App.component.session().getCurrentOrder().getBranches().get(1).getName());
        assertEquals(22.5672, App.component.session().getCurrentOrder().getBranches().get(1).getLongitude(), 1e-9);
    }
}
