package pl.alnedex.mobile2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.JuniorActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;

/** Junior from the Usługi tab: the children (67), adding one (68), a child's details and BLIK (69), devices (70), limits (71). */
@RunWith(RobolectricTestRunner.class)
public class JuniorTest {

    private Phone phone;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
        phone.screen.findViewById(R.id.uslugi_bottom_menu).performClick();
        Phone.settle();
        home = phone.screen;
        openJunior();
    }

    private void openJunior() throws Exception {
        phone.screen = home;
        home.findViewById(R.id.uslugi_junior_card).performClick();
        assertTrue(phone.next() instanceof JuniorActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void listsTheChildren() {
        assertTrue(phone.show(), phone.show().contains("Zofia Kowalska, 04 9999 0001 0000 0000 4444 0001, Saldo:, 150,, 00, PLN"));
    }

    /** Opens the first child's menu, then its details. */
    private void details() {
        phone.screen.findViewById(R.id.junior_menu).performClick();
        Phone.settle();
        phone.tap("Szczegóły");
    }

    private void confirm(String pin) {
        phone.enter(R.id.junior_dodaj_dziecko_potwierdz_dialer, R.id.junior_dodaj_dziecko_potwierdz_button, pin);
    }

    private CompoundButton blik() {
        return (CompoundButton) phone.screen.findViewById(R.id.junior_dziecko_szczegoly_blik_switch);
    }

    /** Leaves the child's details for the list and opens them again, as the bank now has them. */
    private void reopenDetails() {
        phone.screen.onBackPressed();
        Phone.settle();
        details();
    }

    @Test
    public void turnsBlikSharingOffAndOnAgainWithThePin() {
        details();
        blik().setChecked(false);
        Phone.settle();
        reopenDetails();
        assertFalse(blik().isChecked());

        blik().setChecked(true);
        Phone.settle();
        confirm(Phone.PIN);
        reopenDetails();
        assertTrue(blik().isChecked());
    }

    @Test
    public void addsADeviceAndShowsItsActivationCode() {
        details();
        phone.screen.findViewById(R.id.junior_dziecko_szczegoly_button).performClick();
        Phone.settle();
        ((TextView) phone.screen.findViewById(R.id.junior_dodaj_urzadzenie_edit)).setText("Tablet Zosi");
        ((CompoundButton) phone.screen.findViewById(R.id.junior_dodaj_urzadzenie_switch)).setChecked(true);
        phone.screen.findViewById(R.id.junior_dodaj_urzadzenie_button).performClick();
        Phone.settle();
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Tablet Zosi, ważny do"));
        assertEquals(View.VISIBLE, phone.screen.findViewById(R.id.junior_dodaj_urzadzenie_qr_card).getVisibility());

        phone.screen.onBackPressed();
        Phone.settle();
        details();
        assertTrue(phone.show(), phone.show().contains("Telefon Zosi, Tablet Zosi, Dodaj urządzenie"));
    }

    @Test
    public void removesADeviceWithThePinButNotWithAWrongOne() {
        details();
        phone.screen.findViewById(R.id.urzadzenie_menu).performClick();
        Phone.settle();
        phone.tap("Usuń urządzenie");
        confirm("24680");
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains("Operacja nie może być zrealizowana."));
        phone.tap("OK");
        reopenDetails();
        assertTrue(phone.show(), phone.show().contains("Telefon Zosi"));

        phone.screen.findViewById(R.id.urzadzenie_menu).performClick();
        Phone.settle();
        phone.tap("Usuń urządzenie");
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Dziecko nie ma jeszcze urządzeń."));
    }

    /** The child's menu on the list, then its item. */
    private void childMenu(String item) {
        Phone.waitFor(() -> phone.screen.findViewById(R.id.junior_menu) != null);
        phone.screen.findViewById(R.id.junior_menu).performClick();
        Phone.settle();
        phone.tap(item);
    }

    @Test
    public void topsUpTheChildsAccountAndShowsItsHistory() throws Exception {
        Activity junior = phone.screen;
        childMenu("Zasil rachunek");
        assertTrue(phone.next() instanceof PrzelewyActivity);
        assertTrue(phone.show(), phone.show().contains("Konto osobiste, Konto Junior, 04 9999 0001 0000 0000 4444 0001"));
        ((TextView) phone.screen.findViewById(R.id.przelew_wlasny_kwota_edit)).setText("50,00");
        phone.screen.findViewById(R.id.przelew_wlasny_button).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.przelew_szczegoly_button).performClick();
        Phone.settle();
        phone.enter(R.id.przelew_dialer, R.id.przelew_potwierdz_button, Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Transakcja została przyjęta do realizacji."));

        phone.screen = junior;
        childMenu("Historia");
        assertTrue(phone.next() instanceof HistoriaActivity);
        // the list below the account and the period has room for a row at a time
        ((RecyclerView) phone.screen.findViewById(R.id.historia_main_recycler_view)).scrollToPosition(1);
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Zasilenie rachunku"));
    }

    /** Opens the BLIK limits from the child's details menu. */
    private void limits() {
        details();
        phone.screen.findViewById(R.id.new_toolbar_menu).performClick();
        Phone.settle();
        phone.tap("Limity BLIK");
    }

    /** Sends a daily limit with the PIN; the bank takes it. */
    private void sendLimit(String limit) throws Exception {
        limits();
        ((TextView) phone.screen.findViewById(R.id.junior_limit_1)).setText(limit);
        phone.tap("Zapisz");
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Dyspozycja została przyjęta"));
    }

    @Test
    public void changesTheBlikLimits() throws Exception {
        sendLimit("300");

        phone.screen.findViewById(R.id.junior_wynik_button).performClick();
        assertTrue(phone.screen.isFinishing());
        openJunior();
        limits();
        assertTrue(phone.show(), phone.show().contains("Limit dzienny, 300, PLN"));
    }

    @Test
    public void aLimitAboveItsMaximumIsNotSent() {
        limits();
        ((TextView) phone.screen.findViewById(R.id.junior_limit_1)).setText("600");
        phone.tap("Zapisz");
        String dialogs = phone.dialogs().toString();
        assertTrue(dialogs, dialogs.contains("Limit dzienny wynosi 500"));
        assertEquals(null, phone.screen.findViewById(R.id.junior_dodaj_dziecko_potwierdz_dialer));
    }

    @Test
    public void aLimitWithGroszeIsSent() throws Exception {
        sendLimit("300,50");
    }

    @Test
    public void addsAChildWithItsDocumentAndThePin() throws Exception {
        phone.screen.findViewById(R.id.junior_main_button).performClick();
        Phone.settle();
        type(R.id.junior_dodaj_dziecko_imie_edit, "Jan");
        type(R.id.junior_dodaj_dziecko_nazwisko_edit, "Kowalski");
        type(R.id.junior_dodaj_dziecko_pesel_edit, "15231512347");
        ((Spinner) phone.screen.findViewById(R.id.junior_dodaj_dziecko_typ_dokumentu_spinner)).setSelection(1);
        Phone.settle();
        type(R.id.junior_dodaj_dziecko_dokument_edit, "ABC123456");
        type(R.id.junior_dodaj_dziecko_organ_wydajacy_edit, "Prezydent Miasta Lublin");
        // the document's date from the date picker
        View issued = phone.screen.findViewById(R.id.junior_dodaj_dziecko_dokument_data_wydania_edit);
        ((TextView) issued).setText("2024-05-10");
        issued.requestFocus();
        issued.performClick();
        Phone.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_data_menu_potwierdz_button).performClick();
        Phone.settle();
        assertEquals("2024-05-10", ((TextView) issued).getText().toString());
        phone.screen.findViewById(R.id.junior_dodaj_dziecko_button).performClick();
        Phone.settle();
        ((CompoundButton) phone.screen.findViewById(R.id.junior_dodaj_dziecko_zgody_zaznacz_wszystkie_switch)).setChecked(true);
        phone.screen.findViewById(R.id.junior_dodaj_dziecko_zgody_button).performClick();
        Phone.settle();
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Dane dziecka zostały dodane."));

        phone.screen.findViewById(R.id.junior_wynik_button).performClick();
        openJunior();
        assertTrue(phone.show(), phone.show().contains("Zofia Kowalska") && phone.show().contains("Jan Kowalski"));
    }

    @Test
    public void aChildWithoutAFirstNameIsNotSent() {
        phone.screen.findViewById(R.id.junior_main_button).performClick();
        Phone.settle();
        type(R.id.junior_dodaj_dziecko_nazwisko_edit, "Kowalski");
        type(R.id.junior_dodaj_dziecko_pesel_edit, "15231512347");
        phone.screen.findViewById(R.id.junior_dodaj_dziecko_button).performClick();
        Phone.settle();
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains("Imię nie może być puste."));
        assertEquals(null, phone.screen.findViewById(R.id.junior_dodaj_dziecko_zgody_button));
    }

    private void type(int field, String text) {
        ((TextView) phone.screen.findViewById(field)).setText(text);
    }
}
