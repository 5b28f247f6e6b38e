package pl.alnedex.mobile2.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.SmartCardActivity;
import pl.alnedex.mobile2.activities.SmartKartaSettingsActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Bank;

/** Sm@rt Karta, the bank's mobile card: its account, chosen in the settings; the login screen's Sm@rt Karta button. */
@RunWith(RobolectricTestRunner.class)
public class SmartKartaTest {

    private Phone phone;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        main = (MainActivity) phone.logIn();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void choosesTheSmartKartaAccountInTheSettings() throws Exception {
        SmartKartaSettingsActivity settings = (SmartKartaSettingsActivity) phone.settings(R.id.smartkarta_option);
        assertTrue(phone.show(), phone.show().contains("Konto osobiste"));
        settings.findViewById(R.id.smart_karta_rachunek_change_item).performClick();
        Phone.settle();
        ChooseBillActivity bills = (ChooseBillActivity) phone.next();
        RecyclerView list = bills.findViewById(R.id.payment_choose_bill_recycler_view);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Phone.settle();
        ShadowActivity chosen = shadowOf(bills);
        assertTrue(bills.isFinishing());
        shadowOf(settings).receiveResult(bills.getIntent(), chosen.getResultCode(), chosen.getResultIntent());
        Phone.settle();
        phone.screen = settings;
        assertTrue(phone.show(), phone.show().contains("Konto oszczędnościowe"));
        // the user leaves the screen
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        assertEquals("77999900010000000087654321", smartKartaAccount());
    }

    @Test
    public void theLoginScreensSmartKartaButtonOpensSmartKartaAfterThePin() throws Exception {
        // the Sm@rt Karta account chosen once (the home panel's first time), then the user logs out
        main.findViewById(R.id.main_fragment_smartcard).performClick();
        Phone.settle();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(phone.next());
        phone.screen = main;
        phone.logOut();
        phone.screen.findViewById(R.id.smart_card).performClick();
        Phone.settle();
        phone.tap(phone.context.getString(R.string.ok));
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
        // the system's notification permission request comes first
        assertEquals(null, phone.next());
        assertTrue(phone.next() instanceof SmartCardActivity);
    }

    /** The Sm@rt Karta account of the profile in the app's saved settings. */
    private static String smartKartaAccount() {
        App.component.app().loadSettings(App.component.session().getCurrentOrder().getId());
        for (Bank bank : App.component.app().getSettings().getBanks()) {
            if (bank.getId().equalsIgnoreCase(App.component.session().getCurrentOrder().getUserId())) {
                return bank.getSmartKartaAccount();
            }
        }
        return null;
    }
}
