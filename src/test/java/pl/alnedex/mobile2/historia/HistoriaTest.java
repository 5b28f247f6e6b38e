package pl.alnedex.mobile2.historia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.CalendarView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Setting;
import pl.alnedex.mobile2.products.ProductsTest;
import pl.alnedex.mobile2.settings.FingerprintTest;

/** Job 16: the account history, from the history tab and from the account menu. */
@RunWith(RobolectricTestRunner.class)
public class HistoriaTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
        Security.removeProvider("AndroidKeyStore");
    }

    private void openHistoryTab() {
        ((BottomNavigationView) phone.screen.findViewById(R.id.customBottomBar)).setSelectedItemId(R.id.historia_bottom_menu);
        Phone.settle();
    }

    /** The history tab lists the last 14 days of the first account (pobierzHistorie). */
    @Test
    public void historyTabListsTheAccountsOperations() {
        openHistoryTab();
        String screen = phone.show();
        assertTrue(screen, screen.contains("Historia, Konto osobiste, 38 9999 0001 0000 0000 1234 5678, 5 230,, 45, PLN, Ostatnie 14 dni"));
        assertTrue(screen, screen.contains("Sklep Spożywczy, Zakupy kartą, PLN, -120,, 50, PLN"));
        assertTrue(screen, screen.contains("Operator Telekomunikacyjny, Abonament, PLN, -89,, 99, PLN"));
    }

    /** The period menu reloads the history for the chosen period: last month holds none of these. */
    @Test
    public void periodMenuReloadsTheHistory() {
        openHistoryTab();
        phone.screen.findViewById(R.id.historia_main_data_edit).performClick();
        Phone.settle();
        phone.tap("Poprzedni miesiąc");
        String screen = phone.show();
        assertTrue(screen, screen.contains("5 230,, 45, PLN, Poprzedni miesiąc"));
        assertFalse(screen, screen.contains("Sklep Spożywczy"));
    }

    /** The account menu's "Historia" opens HistoriaActivity with that account's operations. */
    @Test
    public void accountMenuOpensTheAccountsHistory() throws Exception {
        ((BottomNavigationView) phone.screen.findViewById(R.id.customBottomBar)).setSelectedItemId(R.id.finanse_bottom_menu);
        Phone.settle();
        ProductsTest.tapInRow(phone, "Konto oszczędnościowe", R.id.bill_menu2);
        phone.tap("Historia");
        assertTrue(phone.next() instanceof HistoriaActivity);
        assertTrue(phone.show(), phone.show().contains("Historia, Konto oszczędnościowe, 77 9999 0001 0000 0000 8765 4321"));
        assertTrue(phone.show(), ProductsTest.reveal(phone, "Przelew własny") != null);
    }

    /** Another account's history, picked through ChooseBillActivity. */
    @Test
    public void anotherAccountIsPickedForTheHistory() throws Exception {
        openHistoryTab();
        Activity main = phone.screen;
        main.findViewById(R.id.historia_main_rachunek_change_frame).performClick();
        Phone.settle();
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertTrue(phone.next() instanceof ChooseBillActivity);
        ProductsTest.tapRow(phone, "Konto oszczędnościowe");
        shadowOf(main).receiveResult(pick, shadowOf(phone.screen).getResultCode(), shadowOf(phone.screen).getResultIntent());
        phone.screen = main;
        Phone.settle();
        String screen = phone.show();
        assertTrue(screen, screen.contains("Historia, Konto oszczędnościowe, 77 9999 0001 0000 0000 8765 4321"));
        assertFalse(screen, screen.contains("Sklep Spożywczy"));
    }

    /** Job 17: an operation of the history opens its details. */
    @Test
    public void operationOpensItsDetails() {
        openHistoryTab();
        ProductsTest.tapRow(phone, "Sklep Spożywczy");
        String details = phone.show();
        assertTrue(details, details.contains("Szczegóły operacji, 120,, 50, PLN, Zakupy kartą, Dane odbiorcy, Sklep Spożywczy"));
        assertTrue(details, details.contains("Rachunek nadawcy, 38 9999 0001 0000 0000 1234 5678, Dane nadawcy, Jan Kowalski"));
    }

    /** Opens the details menu of the first operation and picks the item. */
    private void detailsMenu(String item) {
        openHistoryTab();
        ProductsTest.tapRow(phone, "Sklep Spożywczy");
        phone.screen.findViewById(R.id.new_toolbar_menu).performClick();
        Phone.settle();
        phone.tap(item);
    }

    /** The confirmations the stand-in bank has mailed (ProductProcedures' record). */
    private List<String> mails() throws Exception {
        Object bank = phone.server.getBank();
        Object customer = ((List<?>) ReflectionHelpers.getField(bank, "customers")).get(0);
        for (Object part : (Object[]) ReflectionHelpers.getStaticField(bank.getClass(), "PARTS")) {
            if (part.getClass().getSimpleName().equals("ProductProcedures")) {
                Method mails = part.getClass().getDeclaredMethod("mails", customer.getClass());
                mails.setAccessible(true);
                return (List<String>) mails.invoke(part, customer);
            }
        }
        return null;
    }

    /** Job 17: the e-mail confirmation: an address, the file's password, then potwierdzenieEmail. */
    @Test
    public void sendsTheConfirmationByEmail() throws Exception {
        detailsMenu("Potwierdzenie na e-mail");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("jan@example.com");
        phone.tap("Wyślij");
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.input)).setText("Haslo#2026");
        ((AlertDialog) password).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals("Dyspozycja została przyjęta", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("jan@example.com 1"), mails());
    }

    /** A malformed address is asked again and nothing is sent. */
    @Test
    public void aMalformedAddressIsNotSent() throws Exception {
        detailsMenu("Potwierdzenie na e-mail");
        EditText address = ShadowDialog.getLatestDialog().findViewById(R.id.input);
        address.setText("jan.example.com");
        phone.tap("Wyślij");
        assertEquals(phone.context.getString(R.string.wprowadz_poprawny_adres_email), address.getHint().toString());
        assertTrue(mails().isEmpty());
    }

    /** Job 17: the PDF confirmation (potwierdzeniePdf) is saved and opened through the FileProvider. */
    @Test
    public void opensThePdfConfirmation() throws Exception {
        // FileProvider keeps the folders of the first app that used it in a static cache; this
        // phone's app has folders of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // the user allows the storage when asked
        shadowOf(phone.screen).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detailsMenu("Potwierdzenie PDF");
        // the download runs in the background; the viewer starts once the file is saved (past the
        // system's permission prompts the screen started before)
        Intent[] started = new Intent[1];
        Phone.waitFor(() -> {
            Intent next = shadowOf(phone.screen).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        Intent view = started[0];
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().toString(), view.getData().toString().startsWith("content://pl.alnedex.mobile2.fileprovider/potwierdzenia/"));
        byte[] head = new byte[5];
        phone.context.getContentResolver().openInputStream(view.getData()).read(head);
        assertEquals("%PDF-", new String(head, StandardCharsets.US_ASCII));
    }

    private void pickPreviousYear() {
        openHistoryTab();
        phone.screen.findViewById(R.id.historia_main_data_edit).performClick();
        Phone.settle();
        phone.tap("Poprzedni rok");
    }

    /** A range older than 90 days loads at once within five minutes of the PIN login. */
    @Test
    public void anOldRangeRightAfterLoginNeedsNoPin() {
        pickPreviousYear();
        assertTrue(phone.show(), phone.show().contains("5 230,, 45, PLN, Poprzedni rok"));
    }

    /** Six minutes pass after the login: the login time stands in the session id from index 39. */
    private void ageTheLogin() {
        Map<String, Object> sessions = ReflectionHelpers.getField(phone.server.getBank(), "sessions");
        String id = App.component.session().getCurrentOrder().getSessionId();
        String old = id.substring(0, 39) + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                .format(new Date(System.currentTimeMillis() - 360000));
        Object session = sessions.remove(id);
        ReflectionHelpers.setField(session, "id", old);
        sessions.put(old, session);
        App.component.session().getCurrentOrder().setSessionId(old);
    }

    /** Job 16: a range older than 90 days, six minutes after the login, asks for the PIN first. */
    @Test
    public void anOldRangeAsksForThePinFirst() {
        ageTheLogin();
        pickPreviousYear();
        assertTrue(phone.show(), phone.screen.findViewById(R.id.potwierdz_dialer).isShown());
        phone.enter(R.id.potwierdz_dialer, R.id.potwierdz_button, Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("5 230,, 45, PLN, Poprzedni rok"));
    }

    /** Job 16: the filter narrows the history by type and amount range (strona, kwotaOd, kwotaDo). */
    @Test
    public void filterNarrowsTheHistoryByTypeAndAmount() {
        openHistoryTab();
        phone.screen.findViewById(R.id.new_toolbar_menu).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.fragment_history_filtr_typ_edit).performClick();
        Phone.settle();
        phone.tap("Obciążenia");
        ((EditText) phone.screen.findViewById(R.id.fragment_history_kwota_start_edit)).setText("100");
        ((EditText) phone.screen.findViewById(R.id.fragment_history_kwota_end_edit)).setText("1000");
        phone.screen.findViewById(R.id.fragment_history_filtr_filtruj_button).performClick();
        Phone.settle();
        String screen = phone.show();
        assertTrue(screen, screen.contains("Sklep Spożywczy, Zakupy kartą, PLN, -120,, 50, PLN"));
        assertFalse(screen, screen.contains("Operator Telekomunikacyjny"));
        assertFalse(screen, screen.contains("Pracodawca"));
        assertFalse(screen, screen.contains("Jan Kowalski"));
    }

    /** Job 16: the filter's calendar range (Wybierz z kalendarza) from four days ago narrows the history. */
    @Test
    public void filterNarrowsTheHistoryByACalendarRange() {
        filterFrom(LocalDate.now().minusDays(4));
        String screen = phone.show();
        assertTrue(screen, screen.contains("Sklep Spożywczy") && screen.contains("Pracodawca Sp. z o.o."));
        assertFalse(screen, screen.contains("Operator Telekomunikacyjny"));
        assertFalse(screen, screen.contains("Jan Kowalski"));
    }

    /** Job 16: a wrong PIN at the 90-day step loads nothing older (the stand-in checks the PIN's hash). */
    @Test
    public void aWrongPinAtTheOldRangeLoadsNothingOlder() {
        ageTheLogin();
        filterFrom(LocalDate.now().minusDays(150));
        phone.enter(R.id.potwierdz_dialer, R.id.potwierdz_button, "97531");
        assertFalse(phone.show(), phone.show().contains("Biuro Podróży"));
    }

    /** Job 16 with the dark theme chosen: the calendar range's cancel button is filled dark, not white, on a dark overlay. */
    @Test
    public void theCalendarRangeTakesTheDarkTheme() {
        App.component.app().getSettingItems().add(0, new Setting("darkmode", "true"));
        Dialog range = openCalendarRange();
        GradientDrawable cancel = (GradientDrawable) range.findViewById(R.id.fragment_history_data_menu_anuluj_button).getBackground();
        assertEquals(Color.parseColor("#313131"), cancel.getColor().getDefaultColor());
        // the overlay is the dark theme's text colour at half alpha
        assertEquals(0x80E6E6E6, ((ColorDrawable) range.findViewById(R.id.fragment_history_data_menu_root).getBackground()).getColor());
    }

    /** The history filter's calendar range (Wybierz z kalendarza), opened. */
    private Dialog openCalendarRange() {
        openHistoryTab();
        phone.screen.findViewById(R.id.new_toolbar_menu).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.fragment_history_filtr_data_edit).performClick();
        Phone.settle();
        phone.tap("Wybierz z kalendarza");
        Dialog range = ShadowDialog.getLatestDialog();
        return range;
    }

    /** The filter's calendar range from start (Wybierz z kalendarza), filtered. */
    private void filterFrom(LocalDate start) {
        Dialog range = openCalendarRange();
        CalendarView calendar = range.findViewById(R.id.fragment_history_data_menu_calendar);
        ReflectionHelpers.<CalendarView.OnDateChangeListener>getField(ReflectionHelpers.getField(calendar, "mDelegate"),
                "mOnDateChangeListener").onSelectedDayChange(calendar, start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        range.findViewById(R.id.fragment_history_data_menu_potwierdz_button).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.fragment_history_filtr_filtruj_button).performClick();
        Phone.settle();
    }

    /**
     * The phone's fingerprint sensor with an enrolled finger, a screen lock and its key store;
     * settings → fingerprint login on; the app started anew logs in with the finger.
     */
    private ShadowFingerprintManager fingerprintLoginOn() throws Exception {
        Security.addProvider(new FingerprintTest.AndroidKeyStore());
        ShadowFingerprintManager sensor = Shadow.extract(phone.context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(phone.context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        FingerprintTest.turnOn(phone, sensor, Phone.PIN);
        phone.launch();
        phone.next();
        sensor.authenticationSucceeds();
        Phone.settle();
        assertTrue(phone.next() instanceof MainActivity);
        return sensor;
    }

    /** Job 16 with fingerprint login on: an older range asks for the finger, which confirms it. */
    @Test
    public void anOldRangeAsksForTheFingerWhenFingerprintLoginIsOn() throws Exception {
        ShadowFingerprintManager sensor = fingerprintLoginOn();
        ageTheLogin();
        pickPreviousYear();
        assertTrue(phone.show(), phone.screen.findViewById(R.id.dialer_fingerprint_image_view).isShown());
        sensor.authenticationSucceeds();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("5 230,, 45, PLN, Poprzedni rok"));
    }

    /** The finger step's "PIN" switches to the PIN step. */
    @Test
    public void theFingerStepSwitchesToThePin() throws Exception {
        fingerprintLoginOn();
        ageTheLogin();
        pickPreviousYear();
        phone.screen.findViewById(R.id.finger_fragment_button).performClick();
        Phone.settle();
        phone.enter(R.id.potwierdz_dialer, R.id.potwierdz_button, Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("5 230,, 45, PLN, Poprzedni rok"));
    }
}
