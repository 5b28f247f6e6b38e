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
        phone.register(Phone.PIN);
        phone.launch();
        phone.next();
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
        return phone;
    }

    static void openPaymentsTab(Phone phone) {
        phone.screen.findViewById(R.id.przelewy_bottom_menu).performClick();
        Phone.settle();
    }

    /** Types the PIN on the dialer of a confirm screen. */
    static void typePin(Phone phone, String pin) {
        int[] keys = {R.id.dialerButton11, R.id.dialerButton1, R.id.dialerButton2, R.id.dialerButton3,
                R.id.dialerButton4, R.id.dialerButton5, R.id.dialerButton6, R.id.dialerButton7,
                R.id.dialerButton8, R.id.dialerButton9};
        for (char digit : pin.toCharArray()) {
            phone.screen.findViewById(keys[digit - '0']).performClick();
        }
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

    static Object customer(Phone phone) {
        List<?> customers = ReflectionHelpers.getField(phone.server.getBank(), "customers");
        return customers.get(0);
    }

    private static Object account(Phone phone, int index) {
        List<?> accounts = ReflectionHelpers.getField(customer(phone), "accounts");
        return accounts.get(index);
    }
}
