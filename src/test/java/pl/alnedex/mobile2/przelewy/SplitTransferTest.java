package pl.alnedex.mobile2.przelewy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;

/** Job 26: a split payment (gross amount, VAT, the seller's NIP and invoice) from the Payments tab. */
@RunWith(RobolectricTestRunner.class)
public class SplitTransferTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Transfers.onPaymentsTab();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void paysTheInvoiceSplit() throws Exception {
        fillInvoice();
        click(R.id.przelew_podzielony_button);
        click(R.id.przelew_szczegoly_button);
        Transfers.confirm(phone, Phone.PIN);
        String result = phone.show();
        assertTrue(result, result.contains("Transakcja została przyjęta do realizacji."));
        Object account = Transfers.account(phone, 0);
        assertEquals(new BigDecimal("5107.45"), ReflectionHelpers.getField(account, "balance"));
    }

    /** Job 34 from the split form: the recipient being typed saved as a payee, with the transfer. */
    @Test
    public void savesTheRecipientAsAPayee() throws Exception {
        fillInvoice();
        ((android.widget.CompoundButton) phone.screen.findViewById(R.id.przelew_podzielony_switch)).setChecked(true);
        android.app.Activity form = phone.screen;
        click(R.id.przelew_podzielony_button);
        android.content.Intent request = org.robolectric.Shadows.shadowOf(form).peekNextStartedActivityForResult().intent;
        assertTrue(phone.next() instanceof pl.alnedex.mobile2.activities.AddContractorFromPaymentActivity);
        type(R.id.kontrahent_opis_edit, "Hurtownia - towar");
        click(R.id.kontrahent_button);
        org.robolectric.Shadows.shadowOf(form).receiveResult(request, org.robolectric.Shadows.shadowOf(phone.screen).getResultCode(),
                org.robolectric.Shadows.shadowOf(phone.screen).getResultIntent());
        phone.screen = form;
        Phone.settle();
        click(R.id.przelew_szczegoly_button);
        Transfers.confirm(phone, Phone.PIN);
        String payees = Transfers.payees(phone);
        assertTrue(payees, payees.contains("Hurtownia - towar/61109010140000071219812874"));
    }

    /** The Payments tab's split-payment tile, and the form filled with an invoice. */
    private void fillInvoice() throws Exception {
        click(R.id.przelew_split);
        assertTrue(phone.next() instanceof PrzelewyActivity);
        type(R.id.przelew_podzielony_odbiorca_edit, "Hurtownia Sp. z o.o.");
        type(R.id.przelew_podzielony_rachunek, "61109010140000071219812874");
        type(R.id.przelew_podzielony_kwota_brutto_edit, "123,00");
        type(R.id.przelew_podzielony_kwota_vat_edit, "23,00");
        type(R.id.przelew_podzielony_nip_edit, "5260250274");
        type(R.id.przelew_podzielony_faktura_edit, "FV/12/2026");
    }

    private void type(int id, String text) {
        Transfers.type(phone, id, text);
    }

    private void click(int id) {
        Transfers.click(phone, id);
    }
}
