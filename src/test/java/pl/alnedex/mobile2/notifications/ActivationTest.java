package pl.alnedex.mobile2.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.products.ProductsTest;
import standin.bank.NotificationProcedures;

/** Job 65: a customer without mobile authorization turns it on with the code the bank sends by SMS. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private Phone phone;
    private NotificationProcedures bank;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        bank = NotificationProcedures.of(phone.server.getBank());
        bank.turnMobileAuthOff("jkowalski");
        AuthorizationsTest.logIn(phone);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** The Payments tab's transfer tile asks for the activation first; the SMS code turns it on. */
    @Test
    public void fromThePaymentsPrompt() {
        transferFromThePaymentsTab();
        phone.tap("Aktywuj");
        typeSmsCode(bank.smsCode("jkowalski"));
        assertEquals("Autoryzacja mobilna została włączona.", ShadowToast.getTextOfLatestToast());
        assertTrue(bank.mobileAuth("jkowalski"));
    }

    /** The notifications screen's own activation button. */
    @Test
    public void fromTheNotificationsScreen() throws Exception {
        AuthorizationsTest.drawer(phone, R.id.left_drawer_layout_main_mobile_autorization_item);
        Phone.waitFor(() -> phone.show().contains("Aktywuj"));
        phone.tap("Aktywuj");
        phone.tap("Aktywuj");
        typeSmsCode(bank.smsCode("jkowalski"));
        assertEquals("Autoryzacja mobilna została włączona.", ShadowToast.getTextOfLatestToast());
        assertTrue(bank.mobileAuth("jkowalski"));
    }

    @Test
    public void aWrongSmsCodeLeavesItOff() {
        transferFromThePaymentsTab();
        phone.tap("Aktywuj");
        typeSmsCode("000000");
        assertEquals("Nie udało się włączyć autoryzacji mobilnej.", ShadowToast.getTextOfLatestToast());
        assertFalse(bank.mobileAuth("jkowalski"));
    }

    /** A repeat from the history asks for the activation; closed, the prompt stays closed when the user comes back. */
    @Test
    public void theHistorysRepeatAsksOnce() throws Exception {
        ((BottomNavigationView) phone.screen.findViewById(R.id.customBottomBar)).setSelectedItemId(R.id.historia_bottom_menu);
        Phone.settle();
        ProductsTest.tapRow(phone, "Przelew własny");
        phone.screen.findViewById(R.id.new_toolbar_menu).performClick();
        Phone.settle();
        phone.tap("Spróbuj ponownie");
        assertTrue(phone.next() instanceof MainActivity);
        assertTrue(phone.show(), phone.show().contains("Aby kontynuować, aktywuj autoryzację mobilną."));
        phone.tap("Zamknij");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(phone.screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(phone.screen);
        Phone.settle();
        assertTrue(phone.show(), phone.dialogs().isEmpty());
    }

    private void transferFromThePaymentsTab() {
        phone.screen.findViewById(R.id.przelewy_bottom_menu).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.przelew_zwykly).performClick();
        Phone.settle();
    }

    private void typeSmsCode(String code) {
        Phone.waitFor(() -> bank.smsCode("jkowalski") != null);
        EditText input = null;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.input) != null) {
                input = dialog.findViewById(R.id.input);
            }
        }
        input.setText(code);
        phone.tap("OK");
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
