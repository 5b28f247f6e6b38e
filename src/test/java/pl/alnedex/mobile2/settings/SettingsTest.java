package pl.alnedex.mobile2.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.security.Permission;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.AboutActivity;
import pl.alnedex.mobile2.activities.ChannelSettingsActivity;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.DisableBeActivity;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PersonalizationSettingsActivity;
import pl.alnedex.mobile2.activities.PowiadomieniaActivity;
import pl.alnedex.mobile2.activities.RachunekGlownyActivity;
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.activities.UstawieniaActivity;
import pl.alnedex.mobile2.di.App;

/**
 * The settings screen and the drawer's other items: access channels (job 79), balance
 * notifications (80), blocking e-banking (81), theme and language (82), removing the profile (83), About (84)
 * and rating the app (85).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Phone phone;
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
        home = (MainActivity) phone.screen;
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Taps the drawer's item and follows the screen it starts. */
    private Activity drawer(int item) throws Exception {
        phone.screen = home;
        home.toggleDrawer();
        home.findViewById(item).performClick();
        return phone.next();
    }

    /** Opens the settings screen from the drawer, then its item. */
    private Activity settings(int item) throws Exception {
        assertTrue(drawer(R.id.left_drawer_layout_main_settings_item) instanceof UstawieniaActivity);
        phone.screen.findViewById(item).performClick();
        Phone.settle();
        return phone.next();
    }

    private void type(int field, String text) {
        ((TextView) phone.screen.findViewById(field)).setText(text);
    }

    @Test
    public void blocksTheInternetChannel() throws Exception {
        switchInternet(false);
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains("Zmiany zostały zapisane."));

        assertTrue(settings(R.id.channels_option) instanceof ChannelSettingsActivity);
        assertTrue(phone.show(), phone.show().contains("Internet, Nieaktywny, Telefon, Aktywny"));
    }

    /** Turning the blocked Internet channel back on with a wrong PIN leaves it off, and the dialog says why. */
    @Test
    public void aWrongPinLeavesTheChannelOff() throws Exception {
        switchInternet(false);
        switchInternet(true);
        phone.enter(R.id.potwierdz_dialer, R.id.potwierdz_button, "75319");
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains("Nieprawidłowy PIN."));
        assertTrue(settings(R.id.channels_option) instanceof ChannelSettingsActivity);
        assertTrue(phone.show(), phone.show().contains("Internet, Nieaktywny, Telefon, Aktywny"));
    }

    /** The channels screen: the Internet channel's switch turned on or off, and the change confirmed. */
    private void switchInternet(boolean on) throws Exception {
        assertTrue(settings(R.id.channels_option) instanceof ChannelSettingsActivity);
        assertTrue(phone.show(), phone.show().contains("Internet, " + (on ? "Nieaktywny" : "Aktywny") + ", Telefon, Aktywny"));
        ((CompoundButton) phone.screen.findViewById(R.id.c1_setting_switch)).setChecked(on);
        Phone.settle();
        phone.tap(phone.context.getString(R.string.tak));
    }

    @Test
    public void choosesTheMainAccount() throws Exception {
        RachunekGlownyActivity screen = (RachunekGlownyActivity) settings(R.id.rachunek_glowny_option);
        assertTrue(phone.show(), phone.show().contains("Konto osobiste, 38 9999 0001 0000 0000 1234 5678, 5 230,, 45, PLN"));
        screen.findViewById(R.id.rachunek_glowny_change_item).performClick();
        Phone.settle();
        ChooseBillActivity bills = (ChooseBillActivity) phone.next();
        RecyclerView list = bills.findViewById(R.id.payment_choose_bill_recycler_view);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Phone.settle();
        shadowOf(screen).receiveResult(bills.getIntent(), shadowOf(bills).getResultCode(), shadowOf(bills).getResultIntent());
        Phone.settle();
        phone.screen = screen;
        assertTrue(phone.show(), phone.show().contains("Konto oszczędnościowe"));
        screen.findViewById(R.id.rachunekg_button).performClick();
        Phone.waitFor(screen::isFinishing);
        assertEquals("12", mainAccount());
    }

    /** The company profile has no main account yet: saving without choosing one asks for an account. */
    @Test
    public void theCompanyProfileIsAskedToChooseAnAccount() throws Exception {
        home.toggleDrawer();
        home.findViewById(R.id.left_drawer_layout_main_change_profile_item).performClick();
        Phone.settle();
        ((RecyclerView) phone.screen.findViewById(R.id.profile_recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Phone.waitFor(() -> phone.show().contains("Rachunek firmowy"));
        assertTrue(settings(R.id.rachunek_glowny_option) instanceof RachunekGlownyActivity);
        phone.tap("Zapisz");
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains("Wybierz rachunek"));
    }

    /** The id of the customer's main account in the stand-in bank. */
    private String mainAccount() {
        Object customer = ((List<?>) ReflectionHelpers.getField(phone.server.getBank(), "customers")).get(0);
        for (Object account : (List<?>) ReflectionHelpers.getField(customer, "accounts")) {
            if ((Boolean) ReflectionHelpers.getField(account, "main")) {
                return ReflectionHelpers.getField(account, "id");
            }
        }
        return null;
    }

    @Test
    public void setsTheNotificationThresholds() throws Exception {
        assertTrue(settings(R.id.notifications_option) instanceof PowiadomieniaActivity);
        assertTrue(phone.show(), phone.show().contains("Kwota od, 100.0"));
        ((CompoundButton) phone.screen.findViewById(R.id.uznania_switch)).setChecked(true);
        type(R.id.uznania_kwota, "50");
        type(R.id.obciazenia_kwota, "1500,50");
        phone.tap("Zapisz");
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains("Zmiany zostały zapisane."));

        assertTrue(settings(R.id.notifications_option) instanceof PowiadomieniaActivity);
        assertTrue(phone.show(), phone.show().contains("50.0") && phone.show().contains("1500.5"));
    }

    @Test
    public void theBankRefusesAThresholdThatIsNoAmount() throws Exception {
        assertTrue(settings(R.id.notifications_option) instanceof PowiadomieniaActivity);
        type(R.id.obciazenia_kwota, "12,345");
        phone.tap("Zapisz");
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains("Podaj prawidłową kwotę."));
        assertTrue(settings(R.id.notifications_option) instanceof PowiadomieniaActivity);
        assertTrue(phone.show(), phone.show().contains("Kwota od, 100.0"));
    }

    @Test
    public void blocksEBankingAccessAndTheBankRefusesTheLogin() throws Exception {
        assertTrue(drawer(R.id.left_drawer_layout_main_settings_item) instanceof UstawieniaActivity);
        phone.screen.findViewById(R.id.disable_be_option).performClick();
        Phone.settle();
        phone.tap(phone.context.getString(R.string.tak));
        assertTrue(phone.next() instanceof DisableBeActivity);
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains("Dostęp do bankowości elektronicznej został zablokowany."));
        phone.tap(phone.context.getString(android.R.string.ok));
        assertTrue(phone.next() instanceof SplashActivity);
        assertTrue(phone.next() instanceof LogActivity);
        phone.typePin(Phone.PIN);
        assertTrue(phone.show(), phone.dialogs().toString().contains("Urządzenie nie jest zarejestrowane w banku."));
        assertEquals(null, phone.next());
    }

    @Test
    public void theDarkThemeRestartsTheApp() throws Exception {
        assertTrue(settings(R.id.personalizacja_option) instanceof PersonalizationSettingsActivity);
        phone.screen.findViewById(R.id.motyw_ciemny_radio).performClick();
        Phone.settle();
        Intent restart = acceptAndRestart();
        assertEquals("true", App.component.app().getSettingValue("darkmode"));
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void englishRestartsTheAppInEnglish() throws Exception {
        assertTrue(settings(R.id.personalizacja_option) instanceof PersonalizationSettingsActivity);
        phone.screen.findViewById(R.id.jezyk_angielski_radio).performClick();
        Phone.settle();
        assertEquals(SplashActivity.class.getName(), acceptAndRestart().getComponent().getClassName());

        assertTrue(phone.launch() instanceof SplashActivity);
        assertTrue(phone.next() instanceof LogActivity);
        phone.typePin(Phone.PIN);
        Phone.waitFor(() -> shadowOf(phone.screen).peekNextStartedActivity() != null);
        assertTrue(phone.next() instanceof MainActivity);
        // the home screen's buttons (the texts the app takes from its Application's context are
        // English only in a new process, which this JVM cannot start)
        assertTrue(phone.show(), phone.show().contains("Transfer, Sm@rt Card, BLIK,"));
        assertTrue(phone.show(), phone.show().contains(", History,"));
        // the bottom bar and the settings' headers, which the layouts give
        assertTrue(phone.show(), phone.show().contains("Home, History, Transfers, Finances, Services"));
        home = (MainActivity) phone.screen;
        assertTrue(drawer(R.id.left_drawer_layout_main_settings_item) instanceof UstawieniaActivity);
        assertTrue(phone.show(), phone.show().contains(", Security, Access block,"));
    }

    /** Taps the confirmation's "Tak": the app starts itself anew and ends its process; the intent it restarts with. */
    private Intent acceptAndRestart() {
        // here the test's JVM refuses the exit
        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            phone.tap(phone.context.getString(R.string.tak));
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(system);
        }
        Intent restart = shadowOf(phone.screen).getNextStartedActivity();
        while (restart != null && restart.getComponent() == null) {
            restart = shadowOf(phone.screen).getNextStartedActivity();
        }
        return restart;
    }

    @Test
    public void removesThisProfileAndGoesBackToRegistration() throws Exception {
        assertTrue(settings(R.id.disconnect_device_option) == null);
        phone.tap(phone.context.getString(R.string.tak));
        assertTrue(phone.next() instanceof SplashActivity);
        assertTrue(phone.next() instanceof RegisterDeviceActivity);
        assertEquals(0, ((Map<?, ?>) ReflectionHelpers.getField(phone.server.getBank(), "devices")).size());
    }

    @Test
    public void aboutShowsTheBanksContactsAndTheLicences() throws Exception {
        assertTrue(drawer(R.id.left_drawer_layout_main_about_item) instanceof AboutActivity);
        phone.screen.findViewById(R.id.about_phone_contact_label).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        phone.screen.findViewById(R.id.about_bank_licencje).performClick();
        assertTrue(phone.next() instanceof OssLicensesMenuActivity);
        // each library the app ships, with its licence
        assertTrue(phone.show(), phone.show().contains("Gson\nhttps://www.apache.org/licenses/LICENSE-2.0.txt"));
        assertTrue(phone.show(), phone.show().contains("play-services-maps\nhttps://developer.android.com/studio/terms.html"));
    }

    @Test
    public void ratesTheAppInTheStore() throws Exception {
        phone.screen = home;
        home.toggleDrawer();
        home.findViewById(R.id.left_drawer_layout_main_ocen_item).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(home).getNextStartedActivity();
        }
        assertEquals("market://details?id=pl.alnedex.mobile2", store.getDataString());
    }
}
