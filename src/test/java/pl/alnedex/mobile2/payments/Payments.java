package pl.alnedex.mobile2.payments;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;

/** The steps the payments tests share: the login, the Payments tab, the PIN of a confirm screen, the stand-in's books. */
final class Payments {

    private Payments() {
    }

    /** A registered phone after the PIN login, on the home screen. */
    static Phone loggedIn() throws Exception {
        Phone phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
        return phone;
    }

    static void openPaymentsTab(Phone phone) {
        phone.screen.findViewById(R.id.przelewy_bottom_menu).performClick();
        Phone.settle();
    }

    /** The stand-in's balance of the customer's account at this index (bank.xml order). */
    static String balance(Phone phone, int account) {
        return ReflectionHelpers.getField(account(phone, account), "balance").toString();
    }

    /** The title of the newest operation of the account in the stand-in's history. */
    static String lastTitle(Phone phone, int account) {
        List<?> operations = ReflectionHelpers.getField(account(phone, account), "operations");
        return ReflectionHelpers.getField(operations.get(0), "title");
    }

    private static Object account(Phone phone, int index) {
        List<?> customers = ReflectionHelpers.getField(phone.server.getBank(), "customers");
        List<?> accounts = ReflectionHelpers.getField(customers.get(0), "accounts");
        return accounts.get(index);
    }
}
