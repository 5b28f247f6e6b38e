package pl.alnedex.mobile2.przelewy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;

/**
 * Job 37: the Payments tab's currency exchange: the bank's SSO token (kantorSGB) goes into a
 * self-posting page in the cache, opened through the FileProvider in a Custom Tab.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyExchangeTest {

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
    public void opensTheExchangeWithTheBanksToken() throws Exception {
        phone.screen.findViewById(R.id.przelew_kantor).performClick();
        Phone.settle();
        Intent tab = shadowOf(phone.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals("pl.alnedex.mobile2.fileprovider", tab.getData().getAuthority());
        String page = new String(Files.readAllBytes(new File(phone.context.getCacheDir(), "redirect.html").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(page, page.contains("action='https://kantor.bank-przykladowy.example/sso'"));
        assertTrue(page, page.contains("name=\"tokenSSO\" value='" + token() + "'"));
    }

    /** The token the stand-in handed out last. */
    private String token() {
        return ReflectionHelpers.getField(Transfers.state(phone), "ssoToken");
    }
}
