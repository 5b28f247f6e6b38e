package pl.alnedex.mobile2.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.NotyfikacjeActivity;
import pl.alnedex.mobile2.di.App;
import standin.bank.NotificationProcedures;

/** Job 62: a transfer made in internet banking waits for the phone; approved or rejected there. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationsTest {

    private Phone phone;
    private NotificationProcedures bank;
    private String order;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        AuthorizationsTest.logIn(phone);
        bank = NotificationProcedures.of(phone.server.getBank());
        order = bank.askForAuthorization("38999900010000000012345678", "250.00", "Anna Nowak",
                "61109010140000071219812874", "Czynsz za maj");
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** The drawer item, the waiting authorization opens at once, Zatwierdź, the PIN: approved and booked. */
    @Test
    public void approvesWithThePin() throws Exception {
        openFromTheDrawer();
        String screen = phone.show();
        assertTrue(screen, screen.contains("Czynsz za maj") && screen.contains("Anna Nowak"));
        press(phone, "Zatwierdź");
        confirmWithPin(Phone.PIN);
        Phone.waitFor(() -> phone.show().contains("Autoryzacja została zaakceptowana"));
        assertTrue(phone.show(), phone.show().contains("Autoryzacja została zaakceptowana"));
        assertEquals("1", bank.authorizationState(order));
    }

    /** Rejected with the PIN; the list then shows the authorization's row with its description. */
    @Test
    public void rejects() throws Exception {
        openFromTheDrawer();
        press(phone, "Odrzuć");
        confirmWithPin(Phone.PIN);
        Phone.waitFor(() -> phone.show().contains("Autoryzacja została odrzucona"));
        assertTrue(phone.show(), phone.show().contains("Autoryzacja została odrzucona"));
        assertEquals("-1", bank.authorizationState(order));
        // back home, then the list again: the settled authorization's row shows its description
        phone.screen.findViewById(R.id.autoryzacja_wynik_button).performClick();
        assertTrue(phone.next() instanceof MainActivity);
        drawer(phone, R.id.left_drawer_layout_main_mobile_autorization_item);
        Phone.waitFor(() -> phone.show().contains("Przelew do Anna Nowak: Czynsz za maj"));
        assertTrue(phone.show(), phone.show().contains("Przelew do Anna Nowak: Czynsz za maj") && !phone.show().contains("\u0019"));
    }

    @Test
    public void aWrongPinLeavesItWaiting() throws Exception {
        openFromTheDrawer();
        press(phone, "Zatwierdź");
        confirmWithPin("97531");
        assertEquals("pending", bank.authorizationState(order));
    }

    private void openFromTheDrawer() throws Exception {
        drawer(phone, R.id.left_drawer_layout_main_mobile_autorization_item);
        assertTrue(phone.screen instanceof NotyfikacjeActivity);
        Phone.waitFor(() -> phone.show().contains("Czynsz za maj"));
    }

    /** A registered phone: the app started, the PIN typed, the home screen in front. */
    static void logIn(Phone phone) throws Exception {
        phone.register(Phone.PIN);
        Phone.waitFor(() -> !App.component.session().getOrders().isEmpty());
        phone.launch();
        phone.next();
        Phone.waitFor(() -> phone.screen.findViewById(R.id.dialer_fragment_button) != null);
        assertTrue(phone.show(), phone.screen.findViewById(R.id.dialer_fragment_button) != null);
        phone.typePin(Phone.PIN);
        Phone.waitFor(() -> shadowOf(phone.screen).peekNextStartedActivity() != null);
        assertTrue(phone.next() instanceof MainActivity);
    }

    /** Taps the row or button that shows the text: the nearest clickable view holding it. */
    static void press(Phone phone, String text) {
        View view = find(phone.screen.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Phone.settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the drawer of the home screen and taps one of its items. */
    static void drawer(Phone phone, int item) throws Exception {
        ((MainActivity) phone.screen).toggleDrawer();
        phone.screen.findViewById(item).performClick();
        phone.next();
    }

    /** Types the PIN on the confirm screen's dialer and confirms. */
    private void confirmWithPin(String pin) {
        phone.enter(R.id.notyfikacja_potwierdz_dialer, R.id.notyfikacja_potwierdz_button, pin);
    }
}
