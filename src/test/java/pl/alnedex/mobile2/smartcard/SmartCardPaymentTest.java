package pl.alnedex.mobile2.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.test.platform.app.InstrumentationRegistry;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.QrRegistration;
import pl.alnedex.mobile2.activities.SmartCardActivity;
import pl.alnedex.mobile2.activities.SmartKartaSettingsActivity;

/**
 * A Sm@rt Karta cash withdrawal: the home screen's Sm@rt Karta panel, a fast amount, the ATM's QR
 * code held before the camera, the operation confirmed with the PIN; the amount leaves the account.
 * A payment by QR: no amount in the app, the shop's terminal gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartCardPaymentTest {

    private Phone phone;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        QrRegistration.phoneCamera(phone.context);
        main = (MainActivity) phone.logIn();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void withdrawsCashAtAnAtm() throws Exception {
        SmartCardActivity card = atAtm();
        // what is being confirmed: the amount, from which account, at which ATM
        String details = phone.show();
        assertTrue(details, details.contains("50,, 00, PLN") && details.contains("38999900010000000012345678")
                && details.contains("Bankomat Bank Przykładowy"));
        acceptWithPin(card, Phone.PIN);
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.pamietaj_o_odebraniu_gotowki)));
        assertEquals(new BigDecimal("5180.45"), balance("11"));
    }

    /** A wrong PIN: the bank refuses, the result screen shows its message, and nothing leaves the account. */
    @Test
    public void aWrongPinWithdrawsNothing() throws Exception {
        SmartCardActivity card = atAtm();
        acceptWithPin(card, "86402");
        assertTrue(phone.show(), phone.show().contains("Nieprawidłowy PIN."));
        assertEquals(new BigDecimal("5230.45"), balance("11"));
    }

    @Test
    public void paysAShopByItsTerminalsQrCode() throws Exception {
        SmartCardActivity card = atShop();
        // the terminal's amount and the shop, before the PIN
        String details = phone.show();
        assertTrue(details, details.contains("37,, 80, PLN") && details.contains("Sklep Spożywczy Lipowa"));
        acceptWithPin(card, Phone.PIN);
        assertTrue(phone.show(), phone.show().contains(phone.context.getString(R.string.transakcja_przyjeta)));
        assertEquals(new BigDecimal("5192.65"), balance("11"));
    }

    /** The result's button back to the scan at once: the scan screen stays, and no late return from the result follows. */
    @Test
    public void scansAgainRightAfterAPayment() throws Exception {
        SmartCardActivity card = atShop();
        acceptWithPin(card, Phone.PIN);
        card.findViewById(R.id.tak_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.id.smartCardScanFragment, destination(card));
        // back to the choice, which ends the scan's wait for the next operation
        card.onBackPressed();
        Phone.settle();
    }

    @Test
    public void anUnknownQrCodeStartsNothing() throws Exception {
        SmartCardActivity card = fastAmount();
        showToCamera(card, "SHOP-0001-1", "SHOP-0001-2");
        Phone.waitFor(() -> phone.show().contains("Nie rozpoznano bankomatu."));
        assertTrue(phone.show(), phone.show().contains("Nie rozpoznano bankomatu."));
        assertEquals(new BigDecimal("5230.45"), balance("11"));
    }

    /** The details accepted and confirmed with the PIN, up to the result. */
    private void acceptWithPin(SmartCardActivity card, String pin) {
        card.findViewById(R.id.accept_smartcard_auth_button).performClick();
        Phone.settle();
        phone.enter(R.id.smartkarta_potwierdz_dialer, R.id.smartkarta_potwierdz_button, pin);
        Phone.waitFor(() -> destination(card) == R.id.smartCardResultFragment);
    }

    /** A payment by the shop terminal's QR code, up to its details. */
    private SmartCardActivity atShop() throws Exception {
        SmartCardActivity card = openSmartKarta();
        // no amount in the app: the shop's terminal has it
        card.findViewById(R.id.smart_card_button).performClick();
        Phone.settle();
        showToCamera(card, "SKLEP-9999-0002-1", "SKLEP-9999-0002-2");
        Phone.waitFor(() -> destination(card) == R.id.smartCardDetailsFragment);
        return card;
    }

    /** Sm@rt Karta's fast cash-out of the first amount, before the scan. */
    private SmartCardActivity fastAmount() throws Exception {
        SmartCardActivity card = openSmartKarta();
        card.findViewById(R.id.smart_card_szybka_button).performClick();
        Phone.settle();
        card.findViewById(R.id.kwota1_button).performClick();
        Phone.settle();
        return card;
    }

    /** The fast cash-out's ATM read: the ATM's screen shows a QR code, and a new one a moment later; its details open. */
    private SmartCardActivity atAtm() throws Exception {
        SmartCardActivity card = fastAmount();
        showToCamera(card, "ATM-9999-0001-4711", "ATM-9999-0001-4712");
        Phone.waitFor(() -> destination(card) == R.id.smartCardDetailsFragment);
        return card;
    }

    /** The home screen's Sm@rt Karta panel; the first time it asks for the account, kept on leaving. */
    private SmartCardActivity openSmartKarta() throws Exception {
        main.findViewById(R.id.main_fragment_smartcard).performClick();
        Phone.settle();
        SmartKartaSettingsActivity settings = (SmartKartaSettingsActivity) phone.next();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        phone.screen = main;
        main.findViewById(R.id.main_fragment_smartcard).performClick();
        Phone.settle();
        return (SmartCardActivity) phone.next();
    }

    /** The scan screen's camera films the QR code of the text until the screen has read it. */
    private static void showToCamera(SmartCardActivity activity, String qrText, String nextQrText) {
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Phone.waitFor(() -> camera(activity) != null);
        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        byte[][] frames = {QrRegistration.nv21(qrText, size.width, size.height),
                QrRegistration.nv21(nextQrText, size.width, size.height)};
        int[] shown = {0};
        Phone.waitFor(() -> {
            Camera camera = camera(activity);
            if (camera == null) {
                return true;
            }
            if (shadowOf(camera).isPreviewing()) {
                shadowOf(camera).invokePreviewCallback(frames[Math.min(shown[0]++ / 5, 1)]);
            }
            return false;
        });
    }

    private static Camera camera(SmartCardActivity activity) {
        Fragment scan = activity.getSupportFragmentManager().findFragmentById(R.id.my_nav_host_smartcard_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        Object source = ReflectionHelpers.getField(scan, "cameraSource");
        return source == null ? null : ReflectionHelpers.getField(source, "camera");
    }

    private static int destination(SmartCardActivity activity) {
        return Navigation.findNavController(activity, R.id.my_nav_host_smartcard_fragment).getCurrentDestination().getId();
    }

    private BigDecimal balance(String account) {
        Object customer = ((List<?>) ReflectionHelpers.getField(phone.server.getBank(), "customers")).get(0);
        for (Object a : (List<?>) ReflectionHelpers.getField(customer, "accounts")) {
            if (ReflectionHelpers.getField(a, "id").equals(account)) {
                return ReflectionHelpers.getField(a, "balance");
            }
        }
        return null;
    }
}
