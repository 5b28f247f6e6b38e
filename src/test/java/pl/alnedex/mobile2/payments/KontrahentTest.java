package pl.alnedex.mobile2.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KontrahentActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;

/**
 * Job 33: the payees and their groups from the Payments tab's payees card: a group added, renamed
 * or deleted, a payee changed or deleted, confirmed with the PIN where the app asks for it, and
 * what the changes rest on (the PIN, the group's name).
 */
@RunWith(RobolectricTestRunner.class)
public class KontrahentTest {

    private Phone phone;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        phone = Payments.loggedIn();
        Payments.openPaymentsTab(phone);
        main = phone.screen;
        click(R.id.kontrahent_card);
        assertTrue(phone.next() instanceof KontrahentActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void addsAGroupAndChangesAPayeeWhichThePickerThenShows() throws Exception {
        click(R.id.lista_grup_kontrahentow_button);
        type(R.id.dodaj_grupe_nazwa, "Sklepy");
        click(R.id.zapisz_grupe_button);
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Grupa kontrahentów została dodana."));
        click(R.id.kontrahenci_wynik_button);
        assertTrue(phone.show(), phone.show().contains("Sklepy"));
        assertEquals("Opłaty;Rodzina;Sklepy;", names("payeeGroup"));

        menu(R.id.lista_grup_kontrahentow_recycler, 0, R.id.grupa_menu, "Kontrahenci");
        menu(R.id.lista_kontrahentow_recycler, 0, R.id.kontrahent_menu, "Edytuj");
        type(R.id.fragment_kontrahent_edycja_odbiorca, "Energa Obrót");
        type(R.id.fragment_kontrahent_edycja_tytul_edit, "Prąd i gaz");
        click(R.id.fragment_kontrahent_edycja_button);
        click(R.id.fragment_kontrahent_szczegoly_button);
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Dane kontrahenta zostały zmienione."));
        assertEquals("Energa Obrót;Anna Kowalska;", names("payee"));
        assertEquals("Prąd i gaz", elements("payee").get(0).getAttribute("title"));

        // the transfer form's payee picker
        phone.screen = main;
        click(R.id.przelew_zwykly);
        assertTrue(phone.next() instanceof PrzelewyActivity);
        phone.screen.findViewById(R.id.przelew_dowolny_odbiorca_til)
                .findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Sklepy"));
        row(R.id.contractor_group_recycler_view, 0).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Energa Obrót"));
    }

    /** The user leaves the app at the confirm step (to read an SMS, say) and comes back: the group is still added. */
    @Test
    public void addsAGroupAfterTheUserLeftTheConfirmStepAndCameBack() {
        click(R.id.lista_grup_kontrahentow_button);
        type(R.id.dodaj_grupe_nazwa, "Sklepy");
        click(R.id.zapisz_grupe_button);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(phone.screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(phone.screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(phone.screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(phone.screen);
        Phone.settle();
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Grupa kontrahentów została dodana."));
        assertEquals("Opłaty;Rodzina;Sklepy;", names("payeeGroup"));
    }

    @Test
    public void addsAPayeeToAGroupFromItsMenu() {
        menu(R.id.lista_grup_kontrahentow_recycler, 1, R.id.grupa_menu, "Dodaj kontrahenta");
        type(R.id.fragment_kontrahent_edycja_odbiorca, "Jan Kowalski");
        type(R.id.fragment_kontrahent_edycja_rachunek, "27114020040000300201355387");
        type(R.id.fragment_kontrahent_edycja_opis_edit, "Brat");
        click(R.id.fragment_kontrahent_edycja_button);
        click(R.id.fragment_kontrahent_szczegoly_button);
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Kontrahent został dodany."));
        assertEquals("Zakład Energetyczny;Anna Kowalska;Jan Kowalski;", names("payee"));
    }

    /** A slip in the middle of the payee's account, corrected there, stays corrected in place. */
    @Test
    public void aDigitCorrectedInTheMiddleOfTheAccountStaysInPlace() {
        menu(R.id.lista_grup_kontrahentow_recycler, 1, R.id.grupa_menu, "Dodaj kontrahenta");
        type(R.id.fragment_kontrahent_edycja_odbiorca, "Jan Kowalski");
        type(R.id.fragment_kontrahent_edycja_rachunek, "27119020040000300201355387");
        // the 9 of "27 1190" deleted and a 4 typed in its place
        EditText account = phone.screen.findViewById(R.id.fragment_kontrahent_edycja_rachunek);
        account.setSelection(6);
        InputConnection input = account.onCreateInputConnection(new EditorInfo());
        input.deleteSurroundingText(1, 0);
        input.commitText("4", 1);
        assertEquals("27 1140 2004 0000 3002 0135 5387", account.getText().toString());
    }

    @Test
    public void deletesAPayeeConfirmedWithThePin() {
        menu(R.id.lista_grup_kontrahentow_recycler, 1, R.id.grupa_menu, "Kontrahenci");
        menu(R.id.lista_kontrahentow_recycler, 0, R.id.kontrahent_menu, "Usuń");
        phone.tap("Tak");
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Kontrahent został usunięty."));
        assertEquals("Zakład Energetyczny;", names("payee"));
    }

    /** The phone turned while the bank answers the deletion: the answer meets the screen made anew, not a crash. */
    @Test
    public void thePhoneTurnedWhileTheBankAnswersIsNoCrash() {
        menu(R.id.lista_grup_kontrahentow_recycler, 1, R.id.grupa_menu, "Kontrahenci");
        menu(R.id.lista_kontrahentow_recycler, 0, R.id.kontrahent_menu, "Usuń");
        phone.tap("Tak");
        for (char digit : Phone.PIN.toCharArray()) {
            phone.screen.findViewById(R.id.kontrahenci_dialer).findViewById(Phone.DIGITS[digit - '0']).performClick();
        }
        phone.turnWhileTheBankAnswers(R.id.kontrahenci_potwierdz_button);
        assertEquals("Zakład Energetyczny;", names("payee"));
    }

    /** The menu of a payee that the search shows acts on that payee, not on the group's first. */
    @Test
    public void deletesThePayeeTheSearchShows() {
        Element customer = elements("payeeGroup").get(0);
        Element payee = customer.getOwnerDocument().createElement("payee");
        for (String[] attribute : new String[][]{{"id", "63"}, {"group", "2"}, {"type", "D"}, {"name", "Jan Nowak"},
                {"account", "27114020040000300201355387"}, {"address", "ul. Polna 1"}, {"city", "20-001 Lublin"}, {"title", ""}}) {
            payee.setAttribute(attribute[0], attribute[1]);
        }
        customer.getParentNode().appendChild(payee);
        menu(R.id.lista_grup_kontrahentow_recycler, 1, R.id.grupa_menu, "Kontrahenci");
        row(R.id.lista_kontrahentow_recycler, 1);
        type(R.id.lista_kontrahentow_search_edit, "Nowak");
        menu(R.id.lista_kontrahentow_recycler, 0, R.id.kontrahent_menu, "Usuń");
        phone.tap("Tak");
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Kontrahent został usunięty."));
        assertEquals("Zakład Energetyczny;Anna Kowalska;", names("payee"));
    }

    @Test
    public void showsAPayeesDetailsFromItsMenu() {
        menu(R.id.lista_grup_kontrahentow_recycler, 1, R.id.grupa_menu, "Kontrahenci");
        menu(R.id.lista_kontrahentow_recycler, 0, R.id.kontrahent_menu, "Szczegóły");
        assertTrue(phone.show(), phone.show().contains("Anna Kowalska") && phone.show().contains("77 9999 0001 0000 0000 8765 4321"));
    }

    @Test
    public void renamesAGroupInItsDialog() {
        menu(R.id.lista_grup_kontrahentow_recycler, 1, R.id.grupa_menu, "Zmień nazwę");
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            View input = dialog.isShowing() ? dialog.findViewById(R.id.input) : null;
            if (input != null) {
                ((TextView) input).setText("Najbliżsi");
            }
        }
        phone.tap("OK");
        assertTrue(phone.show(), phone.show().contains("Nazwa grupy kontrahentów została zmieniona."));
        assertEquals("Opłaty;Najbliżsi;", names("payeeGroup"));
    }

    @Test
    public void deletesAGroupWithItsPayeesConfirmedWithThePin() {
        menu(R.id.lista_grup_kontrahentow_recycler, 0, R.id.grupa_menu, "Usuń");
        phone.tap("Tak");
        confirm(Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Grupa kontrahentów została usunięta."));
        assertEquals("Rodzina;", names("payeeGroup"));
        assertEquals("Anna Kowalska;", names("payee"));
    }

    @Test
    public void aWrongPinAtTheConfirmStepChangesNothing() {
        menu(R.id.lista_grup_kontrahentow_recycler, 1, R.id.grupa_menu, "Kontrahenci");
        menu(R.id.lista_kontrahentow_recycler, 0, R.id.kontrahent_menu, "Usuń");
        phone.tap("Tak");
        confirm("24680");
        assertTrue(phone.show(), phone.show().contains("Operacja nie może być zrealizowana."));
        assertEquals("Zakład Energetyczny;Anna Kowalska;", names("payee"));
    }

    @Test
    public void aGroupNeedsAName() {
        click(R.id.lista_grup_kontrahentow_button);
        click(R.id.zapisz_grupe_button);
        android.app.Dialog warning = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Podaj nazwę grupy.", ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertTrue(phone.show(), phone.show().contains("Nazwa grupy"));
        assertEquals("Opłaty;Rodzina;", names("payeeGroup"));
    }

    private void click(int id) {
        phone.screen.findViewById(id).performClick();
        Phone.settle();
    }

    private void type(int id, String text) {
        ((TextView) phone.screen.findViewById(id)).setText(text);
        Phone.settle();
    }

    private void confirm(String pin) {
        phone.enter(R.id.kontrahenci_dialer, R.id.kontrahenci_potwierdz_button, pin);
    }

    /** Opens the menu of the list's row at this position and taps its item. */
    private void menu(int list, int position, int button, String item) {
        row(list, position).findViewById(button).performClick();
        Phone.settle();
        phone.tap(item);
    }

    private View row(int list, int position) {
        androidx.recyclerview.widget.RecyclerView rows = phone.screen.findViewById(list);
        // the list comes from the bank: it may still be on its way (the payee screens' rows are of type 1)
        Phone.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > position
                && (list == R.id.contractor_group_recycler_view || rows.getAdapter().getItemViewType(position) == 1));
        // the rows that came after the last layout pass
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        return rows.getChildAt(position);
    }

    /** The names of the stand-in's payee groups or payees of the customer, each followed by ";". */
    private String names(String kind) {
        String names = "";
        for (Element element : elements(kind)) {
            names += element.getAttribute("name") + ";";
        }
        return names;
    }

    /** The stand-in's payee groups or payees of the customer (its bank.xml elements as changed). */
    private List<Element> elements(String kind) {
        List<?> customers = ReflectionHelpers.getField(phone.server.getBank(), "customers");
        Element customer = ReflectionHelpers.getField(customers.get(0), "xml");
        return ReflectionHelpers.callStaticMethod(phone.server.getBank().getClass(), "children",
                ReflectionHelpers.ClassParameter.from(Element.class, customer),
                ReflectionHelpers.ClassParameter.from(String.class, kind));
    }
}
