package pl.alnedex.mobile2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;
import standin.bank.ServiceProcedures;

/** The Usługi tab: online applications and e-Documents by the bank's SSO (jobs 73, 74), insurance (75). */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    /** Logs in and opens the Usługi tab. */
    private void openServices() throws Exception {
        assertTrue(phone.logIn() instanceof MainActivity);
        phone.screen.findViewById(R.id.uslugi_bottom_menu).performClick();
        Phone.settle();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** The Custom Tab the card opened (outside the app: the browser). */
    private Intent openedTab(int card) {
        phone.screen.findViewById(card).performClick();
        Phone.settle();
        return nextTab();
    }

    private Intent nextTab() {
        Intent tab = shadowOf(phone.screen).getNextStartedActivity();
        while (tab != null && !"com.android.chrome".equals(tab.getPackage())) {
            tab = shadowOf(phone.screen).getNextStartedActivity();
        }
        return tab;
    }

    /** The self-posting page the card opened in the Custom Tab. */
    private String openedPage(int card) throws Exception {
        Intent tab = openedTab(card);
        // (left open: closing it needs java.io internals the JDK's modules keep closed)
        InputStream page = phone.context.getContentResolver().openInputStream(tab.getData());
        return new Scanner(page, "UTF-8").useDelimiter("\\A").next();
    }

    private static String token(String page) {
        return page.replaceAll("(?s).*name=\"tf1\" value='([^']*)'.*", "$1");
    }

    @Test
    public void onlineApplicationsOpenTheBanksFormWithAToken() throws Exception {
        openServices();
        String page = openedPage(R.id.uslugi_wnioski_card);
        assertTrue(page, page.contains("action='https://wnioski.bank-przykladowy.pl/sso'"));
        assertEquals("jkowalski", ServiceProcedures.PART.acceptToken(token(page)));
    }

    @Test
    public void eDocumentsOpenTheBanksFormWithAToken() throws Exception {
        openServices();
        Uri link = openedTab(R.id.uslugi_dokumenty_card).getData();
        assertEquals("edokumenty.bank-przykladowy.pl", link.getHost());
        assertEquals("jkowalski", ServiceProcedures.PART.acceptToken(link.getQueryParameter("tf1")));
    }

    /** A bank offering only TNB's e-Documents: their form, posted with the token and the customer's PESEL. */
    @Test
    public void tnbDocumentsOpenTheirFormWithThePesel() throws Exception {
        ReflectionHelpers.<Map<String, String>>getField(phone.server.getBank(), "settings").put("eDokumenty", "no");
        openServices();
        String page = openedPage(R.id.uslugi_dokumenty_card);
        assertTrue(page, page.contains("action='https://dokumenty-tnb.bank-przykladowy.pl/sso'"));
        assertTrue(page, page.contains("name=\"pesel\" value='80051512346'"));
        assertEquals("jkowalski", ServiceProcedures.PART.acceptToken(page.replaceAll("(?s).*name=\"tokenSSO\" value='([^']*)'.*", "$1")));
    }

    @Test
    public void insuranceAsksForConsent() throws Exception {
        openServices();
        phone.screen.findViewById(R.id.uslugi_generali_card).performClick();
        Phone.settle();
        String dialog = phone.dialogs().toString();
        assertTrue(dialog, dialog.contains("Wyrażam zgodę na przekazanie moich danych"));
        phone.tap("Wyrażam zgodę");
        assertEquals("https://ubezpieczenia.bank-przykladowy.pl/zgoda", nextTab().getDataString());
    }
}
