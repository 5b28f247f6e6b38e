package pl.alnedex.mobile2.blik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikSettingsOtherActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import standin.bank.Bank;
import standin.bank.NotificationProcedures;

/** BLIK phone-number settings: the settings screen's item, the limits, the number registered as the alias with the SMS code. */
@RunWith(RobolectricTestRunner.class)
public class BlikSettingsTest {

    private Phone phone;
    /** the settings screen, which opens BLIK's other settings */
    private Activity settings;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
        ((MainActivity) phone.screen).toggleDrawer();
        phone.screen.findViewById(R.id.left_drawer_layout_main_settings_item).performClick();
        Phone.settle();
        settings = phone.next();
        openOtherSettings();
    }

    private void openOtherSettings() throws Exception {
        phone.screen = settings;
        settings.findViewById(R.id.blik_other_option).performClick();
        Phone.settle();
        assertTrue(phone.next() instanceof BlikSettingsOtherActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void registersThePhoneNumberWithTheSmsCode() {
        assertTrue(phone.show(), phone.show().contains("+48 500 100 200"));
        assertTrue(phone.show(), phone.show().contains("Limit dzienny transakcji BLIK"));
        receiveTransfers(smsCode -> smsCode);
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.confirm_blik)));
        assertEquals("48500100200", Bank.BLIK.alias(phone.server.getBank(), "jkowalski"));
    }

    /** Registered, the result closed and the settings opened again in the same session: switching receiving off unregisters the number after the PIN. */
    @Test
    public void switchingReceivingOffAgainUnregistersTheNumber() throws Exception {
        receiveTransfers(smsCode -> smsCode);
        phone.screen.findViewById(R.id.blik_ustawienia_wynik_button).performClick();
        openOtherSettings();
        CompoundButton receiving = phone.screen.findViewById(R.id.blik_odbieranie_switch);
        assertTrue(receiving.isChecked());
        receiving.setChecked(false);
        Phone.settle();
        phone.tap(phone.context.getString(R.string.wyrejestruj));
        Phone.settle();
        phone.enter(R.id.my_custom_dialer, R.id.apply_button, Phone.PIN);
        Phone.waitFor(() -> phone.show().contains(phone.context.getString(R.string.confirm_blik)));
        assertEquals("", Bank.BLIK.alias(phone.server.getBank(), "jkowalski"));
    }

    @Test
    public void aWrongSmsCodeRegistersNothing() {
        receiveTransfers(smsCode -> smsCode.equals("000000") ? "111111" : "000000");
        assertTrue(phone.show(), phone.show().contains("Nieprawidłowy kod SMS."));
        assertEquals("", Bank.BLIK.alias(phone.server.getBank(), "jkowalski"));
    }

    /** Switches receiving BLIK transfers on, accepts the statement and types the code the phone got by SMS, as changed. */
    private void receiveTransfers(java.util.function.UnaryOperator<String> typed) {
        ((CompoundButton) phone.screen.findViewById(R.id.blik_odbieranie_switch)).setChecked(true);
        Phone.settle();
        phone.tap(phone.context.getString(R.string.akceptuje));
        String sms = NotificationProcedures.of(phone.server.getBank()).smsCode("jkowalski");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.input) != null) {
                ((EditText) dialog.findViewById(R.id.input)).setText(typed.apply(sms));
            }
        }
        phone.tap(phone.context.getString(R.string.ok));
        Phone.settle();
    }
}
