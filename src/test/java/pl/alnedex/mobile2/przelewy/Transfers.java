package pl.alnedex.mobile2.przelewy;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;

/** The steps the transfer tests share: the login to the Payments tab, the form's fields, the PIN, the stand-in's books. */
final class Transfers {

    private Transfers() {
    }

    /** A registered phone after the PIN login, on the Payments tab. */
    static Phone onPaymentsTab() throws Exception {
        Phone phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
        click(phone, R.id.przelewy_bottom_menu);
        return phone;
    }

    static void type(Phone phone, int id, String text) {
        ((TextView) phone.screen.findViewById(id)).setText(text);
        Phone.settle();
    }

    static void click(Phone phone, int id) {
        phone.screen.findViewById(id).performClick();
        Phone.settle();
    }

    /** Confirms the transfer with the PIN on the confirm screen's dialer. */
    static void confirm(Phone phone, String pin) {
        phone.enter(R.id.przelew_dialer, R.id.przelew_potwierdz_button, pin);
    }

    static Object customer(Phone phone) {
        return ((List<?>) ReflectionHelpers.getField(phone.server.getBank(), "customers")).get(0);
    }

    /** The stand-in's account of the customer at this index (bank.xml order). */
    static Object account(Phone phone, int index) {
        return ((List<?>) ReflectionHelpers.getField(customer(phone), "accounts")).get(index);
    }

    /** The customer's payees at the stand-in (its payee elements), each as "name/account;". */
    static String payees(Phone phone) {
        String payees = "";
        for (org.w3c.dom.Element payee : ReflectionHelpers.<List<org.w3c.dom.Element>>callStaticMethod(
                phone.server.getBank().getClass(), "children",
                ReflectionHelpers.ClassParameter.from(org.w3c.dom.Element.class, ReflectionHelpers.getField(customer(phone), "xml")),
                ReflectionHelpers.ClassParameter.from(String.class, "payee"))) {
            payees += payee.getAttribute("name") + "/" + payee.getAttribute("account") + ";";
        }
        return payees;
    }

    /** What the stand-in's transfer procedures keep for the customer (TransferProcedures.State). */
    static Object state(Phone phone) {
        for (Object part : (Object[]) ReflectionHelpers.getStaticField(phone.server.getBank().getClass(), "PARTS")) {
            if (part.getClass().getSimpleName().equals("TransferProcedures")) {
                return ((Map<?, ?>) ReflectionHelpers.getField(part, "states")).get(customer(phone));
            }
        }
        return null;
    }
}
