package pl.alnedex.mobile2.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ContractorActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.products.ProductsTest;

/** Jobs 35 and 17: the recipient of an operation in the history saved as a payee, from its details menu. */
@RunWith(RobolectricTestRunner.class)
public class AddContractorTest {

    private static final String ACCOUNT = "77999900010000000087654321";

    private Phone phone;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        phone = Payments.loggedIn();
        home = phone.screen;
        ((BottomNavigationView) phone.screen.findViewById(R.id.customBottomBar)).setSelectedItemId(R.id.historia_bottom_menu);
        Phone.settle();
        ProductsTest.tapRow(phone, "Przelew własny");
        click(R.id.new_toolbar_menu);
        phone.tap("Zapisz odbiorcę");
        assertTrue(phone.next() instanceof ContractorActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void savesTheRecipientInTheChosenGroup() throws Exception {
        String form = phone.show();
        assertTrue(form, form.contains("Opłaty") && form.contains("77 9999 0001 0000 0000 8765 4321") && form.contains("Jan Kowalski"));
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        phone.screen.findViewById(R.id.kontrahent_grupa_spinner).dispatchTouchEvent(up);
        Phone.settle();
        row(R.id.contractor_group_recycler_view, 1);
        assertTrue(phone.show(), phone.show().contains("Rodzina"));
        ((TextView) phone.screen.findViewById(R.id.kontrahent_opis_edit)).setText("Oszczędności");
        click(R.id.kontrahent_button);
        phone.enter(R.id.kontrahent_potwierdz_dialer, R.id.kontrahent_potwierdz_button, Phone.PIN);
        assertTrue(phone.show(), phone.show().contains("Dyspozycja została przyjęta"));
        assertTrue(payees(), payees().contains("Oszczędności/" + ACCOUNT + "/2/Jan Kowalski"));
        // the transfer form's payee picker lists it in its group
        click(R.id.new_toolbar_image);
        phone.screen = home;
        Payments.openPaymentsTab(phone);
        click(R.id.przelew_zwykly);
        assertTrue(phone.next() instanceof PrzelewyActivity);
        phone.screen.findViewById(R.id.przelew_dowolny_odbiorca_til)
                .findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Phone.settle();
        row(R.id.contractor_group_recycler_view, 1);
        assertTrue(phone.show(), phone.show().contains("Oszczędności"));
    }

    @Test
    public void refusesAPayeeWithoutADescription() {
        click(R.id.kontrahent_button);
        assertTrue(phone.show(), phone.dialogs().toString().contains("Podaj opis kontrahenta."));
        assertTrue(phone.screen.findViewById(R.id.kontrahent_button).isShown());
    }

    @Test
    public void aWrongPinSavesNothing() {
        ((TextView) phone.screen.findViewById(R.id.kontrahent_opis_edit)).setText("Oszczędności");
        click(R.id.kontrahent_button);
        phone.enter(R.id.kontrahent_potwierdz_dialer, R.id.kontrahent_potwierdz_button, "24680");
        assertTrue(phone.show(), phone.show().contains("Operacja nie może być zrealizowana."));
        assertEquals(2, payees().split(";").length);
    }

    private void click(int id) {
        phone.screen.findViewById(id).performClick();
        Phone.settle();
    }

    /** Taps the row at this position of the list. */
    private void row(int list, int position) {
        ViewGroup rows = phone.screen.findViewById(list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        rows.getChildAt(position).performClick();
        Phone.settle();
    }

    /** The stand-in's payees of the customer: name/account/group/address, separated by ";". */
    private String payees() {
        Object customer = ((List<?>) ReflectionHelpers.getField(phone.server.getBank(), "customers")).get(0);
        String payees = "";
        for (Element payee : ReflectionHelpers.<List<Element>>callStaticMethod(phone.server.getBank().getClass(), "children",
                ReflectionHelpers.ClassParameter.from(Element.class, ReflectionHelpers.getField(customer, "xml")),
                ReflectionHelpers.ClassParameter.from(String.class, "payee"))) {
            payees += payee.getAttribute("name") + "/" + payee.getAttribute("account") + "/" + payee.getAttribute("group")
                    + "/" + payee.getAttribute("address") + ";";
        }
        return payees;
    }
}
