package pl.alnedex.mobile2.przelewy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillDefinedActivity;
import pl.alnedex.mobile2.activities.DefinedActivity;
import pl.alnedex.mobile2.activities.DefinedPaymentActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PaymentActivity;
import pl.alnedex.mobile2.activities.PendingTransferActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.defined3.DefinedTransferFragment;
import pl.alnedex.mobile2.fragment.defined3.OneTimeTransferFragment;
import pl.alnedex.mobile2.fragment.defined3.PendingTransferFragment;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Transfer;

/**
 * The legacy transfer panel and the defined-transfer screens, which nothing in the app reaches:
 * after the login each is started by hand (its fragments over the home screen, the host their
 * casts name) and shows what it loads from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyPanelTest {

    private Phone phone;
    private MedicalRecord account;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
        account = App.component.app().findActiveItem().getAccounts().get(0);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Starts the screen by its intent from the one in front and follows it. */
    private String open(Intent intent) throws Exception {
        phone.screen.startActivity(intent);
        phone.next();
        return phone.show();
    }

    private View host(Fragment fragment) {
        ((FragmentActivity) phone.screen).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        Phone.settle();
        return fragment.requireView();
    }

    /** Takes the panel's fragments off the home screen again (the pending list reloads while it is shown). */
    private void close(Fragment... fragments) {
        androidx.fragment.app.FragmentTransaction transaction = ((FragmentActivity) phone.screen).getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            transaction.remove(fragment);
        }
        transaction.commitNow();
        Phone.settle();
    }

    /** DefinedActivity on the form of a defined transfer made from the account's operation at this index. */
    private String definedForm(int operation) throws Exception {
        return open(new Intent(phone.screen, DefinedActivity.class).putExtra("product", account)
                .putExtra("history", account.getHistory().get(operation)).putExtra("isNew", false));
    }

    @Test
    public void opensThePanelAndTheScreensItStarts() throws Exception {
        OneTimeTransferFragment panel = new OneTimeTransferFragment();
        DefinedTransferFragment definedList = new DefinedTransferFragment();
        PendingTransferFragment pendingList = new PendingTransferFragment();
        View tiles = host(panel);
        assertEquals(View.VISIBLE, tiles.findViewById(R.id.any_transfer).getVisibility());
        assertEquals(View.VISIBLE, tiles.findViewById(R.id.own_transfer).getVisibility());
        assertEquals(View.GONE, tiles.findViewById(R.id.zus_transfer).getVisibility());

        // the one defined transfer of bank.xml (pobierzZdefiniowane), a row of its own kind
        RecyclerView defined = host(definedList).findViewById(R.id.defined_recycler_view);
        assertEquals(1, defined.getAdapter().getItemCount());
        assertEquals(1, defined.getAdapter().getItemViewType(0));

        // no transfer is dated ahead (pobierzOczekujace): the account and the empty row
        View pending = host(pendingList);
        assertTrue(phone.show(), phone.show().endsWith("Brak przelewów oczekujących]"));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.pending_billItem).getVisibility());
        close(panel, definedList, pendingList);

        String form = open(new Intent(phone.screen, PaymentActivity.class).putExtra("type", "any").putExtra("title", "Przelew dowolny"));
        assertTrue(form, form.contains("Przelew dowolny") && form.contains("Express Elixir"));
        String accounts = open(new Intent(phone.screen, ChooseBillDefinedActivity.class));
        assertTrue(accounts, accounts.contains("Konto osobiste, 38999900010000000012345678, Konto oszczędnościowe"));
        String payee = open(new Intent(phone.screen, DefinedActivity.class).putExtra("product", account)
                .putExtra("history", account.getHistory().get(1)).putExtra("isNew", true));
        assertTrue(payee, payee.contains("Dodawanie przelewu zdefiniowanego, Kontrahent"));
        String operation = definedForm(1);
        assertTrue(operation, operation.contains("61 1090 1014 0000 0712 1981 2874, Pracodawca Sp. z o.o., Tytuł, Wynagrodzenie"));
    }

    @Test
    public void savesAnOperationAsADefinedTransfer() throws Exception {
        definedForm(1);
        Transfers.type(phone, R.id.add_defined_name1, "Pensja");
        Transfers.click(phone, R.id.operation_add_contractor_button);
        Transfers.click(phone, R.id.add_defined_details_button);
        phone.enter(R.id.my_custom_dialer, R.id.apply_button, Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Dyspozycja została przyjęta"));
        List<Map<String, String>> saved = ReflectionHelpers.getField(Transfers.state(phone), "defined");
        assertEquals("Pensja", saved.get(saved.size() - 1).get("nazwa"));
        assertEquals("61109010140000071219812874", saved.get(saved.size() - 1).get("rachOdb"));
    }

    @Test
    public void deletesAPendingTransferFromItsScreen() throws Exception {
        Transfers.click(phone, R.id.przelewy_bottom_menu);
        Transfers.datedAhead(phone);
        // the pending list that the Payments tab opens loads it (pobierzOczekujace)
        Transfers.click(phone, R.id.oczekujace_card);
        phone.next();
        Transfer pending = App.component.session().getPendingTransfers().get(0);
        String details = open(new Intent(phone.screen, PendingTransferActivity.class).putExtra("pending", pending));
        assertTrue(details, details.contains("Konto osobiste, 38999900010000000012345678, 61 1090 1014 0000 0712 1981 2874, Anna Nowak, Czynsz, 250.00 PLN"));
        // its change opens the defined-payment form with the transfer
        android.app.Activity shown = phone.screen;
        Transfers.click(phone, R.id.editPendingButton);
        assertTrue(phone.next() instanceof DefinedPaymentActivity);
        assertTrue(phone.show(), phone.show().contains("Modyfikacja przelewu, 61 1090 1014 0000 0712 1981 2874, Anna Nowak"));
        phone.screen = shown;
        Transfers.click(phone, R.id.deletePendingButton);
        phone.enter(R.id.my_custom_dialer, R.id.apply_button, Phone.PIN);
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(Transfers.state(phone), "pending")).size());
    }

    @Test
    public void refusesADefinedTransferWithoutAName() throws Exception {
        definedForm(1);
        Transfers.click(phone, R.id.operation_add_contractor_button);
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains("nazw"));
        // still on the form
        assertNull(phone.screen.findViewById(R.id.add_defined_details_button));
    }
}
