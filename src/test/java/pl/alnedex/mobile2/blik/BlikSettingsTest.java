package pl.alnedex.mobile2.blik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikSettingsActivity;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.UstawieniaActivity;
import standin.bank.Bank;

/** BLIK settings: limits and the BLIK account, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class BlikSettingsTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.register(Phone.PIN);
        phone.launch();
        phone.next();
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
        ((MainActivity) phone.screen).toggleDrawer();
        phone.screen.findViewById(R.id.left_drawer_layout_main_settings_item).performClick();
        assertTrue(phone.next() instanceof UstawieniaActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void changesTheBlikAccountWithThePin() throws Exception {
        phone.screen.findViewById(R.id.blik_option).performClick();
        assertTrue(phone.next() instanceof BlikSettingsActivity);
        assertTrue(phone.show(), phone.show().contains("Limit dzienny transakcji BLIK, 1 000,00, PLN"));
        Activity settings = phone.screen;
        // the savings account, picked in the account list
        settings.findViewById(R.id.blik_rachunek_change_item).performClick();
        assertTrue(phone.next() instanceof ChooseBillActivity);
        Intent request = phone.screen.getIntent();
        RecyclerView bills = phone.screen.findViewById(R.id.payment_choose_bill_recycler_view);

        for (int i = 0; i < bills.getChildCount(); i++) {
            View row = bills.getChildAt(i);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, "Konto oszczędnościowe", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                row.performClick();
            }
        }
        Intent chosen = shadowOf(phone.screen).getResultIntent();
        phone.screen = settings;
        shadowOf(settings).receiveResult(request, 1, chosen);
        Phone.settle();
        if (settings.findViewById(R.id.blik_regulamin_card).getVisibility() == View.VISIBLE) {
            ((CompoundButton) settings.findViewById(R.id.blik_regulamin_switch)).setChecked(true);
        }
        settings.findViewById(R.id.saveBlikSettingsButton).performClick();
        Phone.settle();
        enterPin(Phone.PIN);
        assertEquals("77999900010000000087654321", Bank.BLIK.account(phone.server.getBank(), "jkowalski"));
        assertTrue(phone.show(), phone.show().contains("Zmiany zostały zapisane."));
    }

    private void enterPin(String pin) {
        int[] keys = {R.id.dialerButton11, R.id.dialerButton1, R.id.dialerButton2, R.id.dialerButton3,
                R.id.dialerButton4, R.id.dialerButton5, R.id.dialerButton6, R.id.dialerButton7,
                R.id.dialerButton8, R.id.dialerButton9};
        for (char digit : pin.toCharArray()) {
            phone.screen.findViewById(keys[digit - '0']).performClick();
        }
        phone.screen.findViewById(R.id.potwierdz_button).performClick();
        Phone.settle();
    }
}
