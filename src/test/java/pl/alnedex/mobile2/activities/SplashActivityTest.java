package pl.alnedex.mobile2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;

/** The start's device checks: an ordinary phone goes on, a rooted or ADB-enabled one is refused. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void anOrdinaryNewPhoneGoesOnToRegistration() throws Exception {
        phone.launch();
        assertTrue(phone.next() instanceof RegisterDeviceActivity);
    }

    @Test
    public void aTestKeysBuildIsRefused() throws Exception {
        ShadowBuild.setTags("test-keys");
        assertRefused(R.string.device_not_verified_message);
    }

    @Test
    public void aPhoneWithMagiskIsRefused() throws Exception {
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        magisk.applicationInfo = new ApplicationInfo();
        magisk.applicationInfo.packageName = magisk.packageName;
        shadowOf(phone.context.getPackageManager()).installPackage(magisk);
        assertRefused(R.string.device_not_verified_message);
    }

    @Test
    public void aPhoneWithAdbIsRefused() throws Exception {
        Settings.Secure.putInt(phone.context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertRefused(R.string.turn_off_usb_debugging_message);
    }

    /** The splash screen shows its error dialog with the message and goes nowhere. */
    private void assertRefused(int message) throws Exception {
        phone.launch();
        assertEquals(Collections.singletonList("[" + phone.context.getString(R.string.error) + ", "
                + phone.context.getString(message) + ", OK]"), phone.dialogs());
        assertNull(phone.next());
    }
}
