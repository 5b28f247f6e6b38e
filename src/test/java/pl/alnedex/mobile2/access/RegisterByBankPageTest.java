package pl.alnedex.mobile2.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.QrRegistration;
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import standin.bank.AccessProcedures;

/**
 * Job 3: a new phone registers through the bank's web page: the bank list, the bank's page in the
 * browser (the stand-in's page, after the customer's login there), the app reopened by the page's
 * return address, the profile name and the PIN twice.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterByBankPageTest {

    private Phone phone;
    private RegisterDeviceActivity screen;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        QrRegistration.phoneCamera(phone.context);
        phone.launch();
        screen = (RegisterDeviceActivity) phone.next();
        screen.findViewById(R.id.register_checkbox_checkbox).performClick();
        screen.findViewById(R.id.button2).performClick();
        QrRegistration.await(screen, R.id.registerBankListFragment);
        Phone.waitFor(() -> phone.show().contains("Bank Przykładowy"));
        RecyclerView banks = screen.findViewById(R.id.register_bank_list_recycler);
        banks.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    @After
    public void tearDown() {
        // the screens' last requests end before the bank does, not in the next test
        Phone.settle();
        phone.stop();
    }

    @Test
    public void registersThroughTheBanksPage() throws Exception {
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String back = AccessProcedures.registrationPage(phone.server.getBank(), browser.getDataString(), "jkowalski");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(back));
        // the system hands the page's return address to the activity of the manifest's filter
        assertEquals(RegisterDeviceActivity.class.getName(),
                phone.context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        screen.onNewIntent(view);
        QrRegistration.await(screen, R.id.registerAccountNameFragment);
        ((TextView) screen.findViewById(R.id.register_name_edit)).setText("Mój bank");
        screen.findViewById(R.id.register_account_name_next_button).performClick();
        QrRegistration.await(screen, R.id.registerPhase3Fragment);
        QrRegistration.enterPin(screen, R.id.register3_dialer, Phone.PIN, R.id.register3_potwierdz_button);
        QrRegistration.await(screen, R.id.registerPhase4Fragment);
        QrRegistration.enterPin(screen, R.id.register4_dialer, Phone.PIN, R.id.register4_potwierdz_button);
        QrRegistration.await(screen, R.id.registerPhase5Fragment);
        assertEquals(screen.getString(R.string.dodanie_konta_ok),
                ((TextView) screen.findViewById(R.id.register_wynik_text1)).getText().toString());
        assertEquals(1, App.component.session().getOrders().size());

        screen.findViewById(R.id.register_wynik_button).performClick();
        assertTrue(phone.next() instanceof SplashActivity);
        assertTrue(phone.next() instanceof LogActivity);
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
    }

    @Test
    public void aReturnWithAnotherStateIsRefused() {
        String back = AccessProcedures.registrationPage(phone.server.getBank(),
                shadowOf(screen).getNextStartedActivity().getDataString(), "jkowalski");
        screen.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back.replaceAll("state=.*", "state=obcy"))));
        Phone.settle();
        assertEquals(R.id.registerBankListFragment, QrRegistration.destination(screen));
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains(screen.getString(R.string.dodanie_konta_err)));
    }
}
