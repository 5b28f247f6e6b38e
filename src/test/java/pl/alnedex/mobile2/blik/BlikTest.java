package pl.alnedex.mobile2.blik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikActivity;
import pl.alnedex.mobile2.activities.BlikPaymentActivity;
import pl.alnedex.mobile2.activities.BlikSettingsActivity;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.ForegroundActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Credentials;
import pl.alnedex.mobile2.service.FirebasePushService;
import standin.bank.Bank;
import standin.bank.NotificationProcedures;

/** BLIK: the code from the home screen's panel, a shop's payment with it, the BLIK settings. */
@RunWith(RobolectricTestRunner.class)
public class BlikTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
    }

    @After
    public void tearDown() {
        // the app's BLIK polling timer outlives the test's application otherwise
        App.component.app().stopTimer();
        phone.stop();
    }

    @Test
    public void generatesACodeFromTheHomeScreensPanel() throws Exception {
        phone.screen.findViewById(R.id.main_fragment_blik).performClick();
        assertTrue(phone.next() instanceof BlikActivity);
        allowOverlay();
        String code = ((TextView) phone.screen.findViewById(R.id.kod_blik)).getText().toString();
        assertEquals(Bank.BLIK.code(phone.server.getBank(), "jkowalski"), code.replace(" ", ""));
    }

    /** On a phone set to Polish time: the code stays shown for its validity, and coming back within it shows the same code. */
    @Test
    public void aCodeStaysValidOnAPhoneInPolishTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            Activity main = phone.screen;
            main.findViewById(R.id.main_fragment_blik).performClick();
            assertTrue(phone.next() instanceof BlikActivity);
            allowOverlay();
            String code = ((TextView) phone.screen.findViewById(R.id.kod_blik)).getText().toString().replace(" ", "");
            assertEquals(Bank.BLIK.code(phone.server.getBank(), "jkowalski"), code);
            phone.screen.finish();
            // a second on, past the code's creation time (the bank gives it in whole seconds)
            Thread.sleep(1100);
            phone.screen = main;
            main.findViewById(R.id.main_fragment_blik).performClick();
            assertTrue(phone.next() instanceof BlikActivity);
            assertEquals(code, ((TextView) phone.screen.findViewById(R.id.kod_blik)).getText().toString().replace(" ", ""));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theCodeScreenOpensAPhoneTransfer() throws Exception {
        phone.screen.findViewById(R.id.main_fragment_blik).performClick();
        assertTrue(phone.next() instanceof BlikActivity);
        allowOverlay();
        shadowOf(phone.screen).grantPermissions(Manifest.permission.READ_CONTACTS);
        while (shadowOf(phone.screen).getNextStartedActivity() != null) {
            // the screen's earlier requests (its other permissions) are not the way on
        }
        phone.screen.findViewById(R.id.blik_phone_payment_button).performClick();
        assertTrue(phone.next() instanceof BlikPaymentActivity);
        assertTrue(phone.show(), phone.show().contains("Konto osobiste"));
    }

    @Test
    public void theLoginScreensBlikButtonOpensBlikAfterThePin() throws Exception {
        phone.logOut();
        phone.screen.findViewById(R.id.blik).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.blik_zaloguj)));
        phone.tap(phone.context.getString(R.string.ok));
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
        // the system's notification permission request comes first
        assertEquals(null, phone.next());
        assertTrue(phone.next() instanceof BlikActivity);
    }

    /** A type-3 push while the app's polling is held back (as the system holds a background app's): it fetches the shop's payment. */
    @Test
    public void aBlikPushBringsTheShopsPayment() throws Exception {
        phone.screen.findViewById(R.id.main_fragment_blik).performClick();
        assertTrue(phone.next() instanceof BlikActivity);
        allowOverlay();
        String code = ((TextView) phone.screen.findViewById(R.id.kod_blik)).getText().toString().replace(" ", "");
        App app = App.component.app();
        ((java.util.Timer) ReflectionHelpers.getField(app, "timer")).cancel();
        ((Handler) ReflectionHelpers.getField(app, "handler")).removeCallbacksAndMessages(null);
        String payment = Bank.BLIK.pay(phone.server.getBank(), code, "49.99", "Sklep Internetowy");
        Credentials bankEntry = App.component.session().getCurrentOrder().getCredentials();
        Robolectric.setupService(FirebasePushService.class).onMessageReceived(new RemoteMessage.Builder("bank")
                .setData(NotificationProcedures.of(phone.server.getBank()).push("jkowalski", 3,
                        bankEntry.getCustomerId() + bankEntry.getLabel().replace("AM", ""), "")).build());
        Notification shown = shadowOf(phone.context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Bank Przykładowy", shown.extras.getString(Notification.EXTRA_TITLE));
        Phone.waitFor(() -> app.getSession() != null);
        assertEquals(payment, app.getSession().getOperationId());
        assertEquals("49.99 PLN", app.getSession().getText());
    }

    @Test
    public void acceptsTheShopsPaymentWithThePin() throws Exception {
        String payment = shopPays("49.99");
        phone.screen.findViewById(R.id.potwierdz_blik_auth_button).performClick();
        Phone.settle();
        enterPin(Phone.PIN, R.id.blik_potwierdz_button);
        assertEquals("ACC", Bank.BLIK.state(payment));
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.transakcja_przyjeta)));
        assertTrue(phone.show(), phone.show().contains("49.99 PLN"));
        assertEquals("5180.46", Bank.BLIK.balance(phone.server.getBank(), "jkowalski"));
    }

    @Test
    public void rejectsTheShopsPayment() throws Exception {
        String payment = shopPays("49.99");
        phone.screen.findViewById(R.id.odrzuc_blik_auth_button).performClick();
        Phone.settle();
        assertEquals("REJ", Bank.BLIK.state(payment));
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.operacja_odrzucona)));
    }

    @Test
    public void aWrongPinLeavesThePaymentWaiting() throws Exception {
        String payment = shopPays("49.99");
        phone.screen.findViewById(R.id.potwierdz_blik_auth_button).performClick();
        Phone.settle();
        enterPin("24680", R.id.blik_potwierdz_button);
        assertEquals("WAIT", Bank.BLIK.state(payment));
        assertEquals("5230.45", Bank.BLIK.balance(phone.server.getBank(), "jkowalski"));
        // the bank's reason, and the payment again, to be confirmed with the right PIN
        assertTrue(phone.show(), phone.show().contains("Nieprawidłowy PIN. Spróbuj ponownie."));
        phone.tap(phone.context.getString(R.string.ok));
        phone.screen.findViewById(R.id.potwierdz_blik_auth_button).performClick();
        Phone.settle();
        enterPin(Phone.PIN, R.id.blik_potwierdz_button);
        assertEquals("ACC", Bank.BLIK.state(payment));
    }

    /** Back on the payment asks whether to leave BLIK; "Tak" rejects the payment at the bank. */
    @Test
    public void leavingThePaymentRejectsIt() throws Exception {
        String payment = shopPays("49.99");
        phone.screen.onBackPressed();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.exit_blik)));
        phone.tap(phone.context.getString(R.string.tak));
        Phone.settle();
        assertEquals("REJ", Bank.BLIK.state(payment));
    }

    @Test
    public void changesTheBlikAccountWithThePin() throws Exception {
        assertTrue(phone.settings(R.id.blik_option) instanceof BlikSettingsActivity);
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
        String before = Bank.BLIK.account(phone.server.getBank(), "jkowalski");
        settings.findViewById(R.id.saveBlikSettingsButton).performClick();
        Phone.settle();
        // a wrong PIN first: the bank keeps the account, and the screen does not read saved
        enterPin("11223", R.id.potwierdz_button);
        assertEquals(before, Bank.BLIK.account(phone.server.getBank(), "jkowalski"));
        assertFalse(phone.show(), phone.show().contains("Zmiany zostały zapisane."));
        settings.onBackPressed();
        Phone.settle();
        settings.findViewById(R.id.saveBlikSettingsButton).performClick();
        Phone.settle();
        enterPin(Phone.PIN, R.id.potwierdz_button);
        assertEquals("77999900010000000087654321", Bank.BLIK.account(phone.server.getBank(), "jkowalski"));
        assertTrue(phone.show(), phone.show().contains("Zmiany zostały zapisane."));
    }

    /** The company profile has BLIK on but no BLIK account yet: its panel's dialog opens the BLIK settings. */
    @Test
    public void theHomeDialogOpensTheBlikSettingsOfAProfileWithoutItsAccount() throws Exception {
        ((MainActivity) phone.screen).toggleDrawer();
        phone.screen.findViewById(R.id.left_drawer_layout_main_change_profile_item).performClick();
        Phone.settle();
        ((RecyclerView) phone.screen.findViewById(R.id.profile_recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Phone.waitFor(() -> phone.show().contains("Rachunek firmowy"));
        phone.screen.findViewById(R.id.main_fragment_blik).performClick();
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.blik_generuj_wlacz)));
        phone.tap(phone.context.getString(R.string.ustawienia));
        assertTrue(phone.next() instanceof BlikSettingsActivity);
        assertTrue(phone.show(), phone.show().contains("Limit dzienny transakcji BLIK, 500,00, PLN"));
    }

    @Test
    public void theBankRefusesAPaymentOverTheFunds() throws Exception {
        String payment = shopPays("6000.00");
        phone.screen.findViewById(R.id.potwierdz_blik_auth_button).performClick();
        Phone.settle();
        enterPin(Phone.PIN, R.id.blik_potwierdz_button);
        assertEquals("REJ", Bank.BLIK.state(payment));
        assertTrue(phone.show(), phone.show().contains("Brak wystarczających środków."));
        assertEquals("5230.45", Bank.BLIK.balance(phone.server.getBank(), "jkowalski"));
    }

    /** The code on the screen, a shop's payment of the amount with it; the polling brings it up. */
    private String shopPays(String amount) throws Exception {
        phone.screen.findViewById(R.id.main_fragment_blik).performClick();
        assertTrue(phone.next() instanceof BlikActivity);
        allowOverlay();
        String code = ((TextView) phone.screen.findViewById(R.id.kod_blik)).getText().toString().replace(" ", "");
        String payment = Bank.BLIK.pay(phone.server.getBank(), code, amount, "Sklep Internetowy");
        // the screen's own system requests (notifications) aside, the polling opens the payment
        Phone.waitFor(() -> {
            Intent next = shadowOf(phone.screen).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                shadowOf(phone.screen).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        // BlikActivity with the payment, and ForegroundActivity, which brings the app to the front
        assertTrue(phone.next() instanceof ForegroundActivity);
        assertTrue(phone.next() instanceof BlikActivity);
        String screen = phone.show();
        assertTrue(screen, screen.contains("Sklep Internetowy"));
        // the payment alone, no exit dialog over it
        assertTrue(screen, phone.dialogs().isEmpty());
        return payment;
    }

    private void enterPin(String pin, int confirmButton) {
        int[] keys = {R.id.dialerButton11, R.id.dialerButton1, R.id.dialerButton2, R.id.dialerButton3,
                R.id.dialerButton4, R.id.dialerButton5, R.id.dialerButton6, R.id.dialerButton7,
                R.id.dialerButton8, R.id.dialerButton9};
        for (char digit : pin.toCharArray()) {
            phone.screen.findViewById(keys[digit - '0']).performClick();
        }
        phone.screen.findViewById(confirmButton).performClick();
        Phone.settle();
    }

    /** BLIK asks to draw over other apps; the user allows it in the system's screen and comes back. */
    private void allowOverlay() {
        phone.tap(phone.context.getString(R.string.ok));
        Intent request = shadowOf(phone.screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(phone.screen).receiveResult(request, Activity.RESULT_OK, null);
        Phone.settle();
    }
}
