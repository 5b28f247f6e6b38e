package pl.alnedex.mobile2.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NewClientActivity;
import pl.alnedex.mobile2.activities.QrRegistration;
import standin.bank.AccessProcedures;

/**
 * Job 4: a new phone applies to become a client: the registration's product button, the bank's
 * offer, a segment and an account kind, the contact data, the identity confirmed with the e-ID (in
 * its own app, outside this one), then the address, products, statements and consents.
 */
@RunWith(RobolectricTestRunner.class)
public class NewClientTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        QrRegistration.phoneCamera(phone.context);
        phone.launch();
        phone.next();
        phone.screen.findViewById(R.id.register_checkbox_checkbox).performClick();
        // the registration's product entry (hidden in this build's layout) asks the bank's offer
        phone.screen.findViewById(R.id.button3).performClick();
        Phone.settle();
        assertTrue(phone.next() instanceof NewClientActivity);
        String segments = phone.show();
        assertTrue(segments, segments.contains("Klient indywidualny"));
        item(R.id.new_client_segment_recycler_view).findViewById(R.id.edo_zloz_wniosek_button).performClick();
        Phone.settle();
        String accounts = phone.show();
        assertTrue(accounts, accounts.contains("Konto Premium") && accounts.contains("Karta i przelewy natychmiastowe bez opłat."));
        item(R.id.new_client_konto_recycler_view).findViewById(R.id.otworz_konto_button).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Administratorem Twoich danych osobowych jest Bank Przykładowy"));
        text(R.id.imie, "Ewa");
        text(R.id.nazwisko, "Zielińska");
        text(R.id.mail, "ewa@example.com");
    }

    @After
    public void tearDown() {
        // the screens' last requests end before the bank does, not in the next test
        Phone.settle();
        phone.stop();
    }

    @Test
    public void appliesWithTheIdentityOfTheEId() {
        text(R.id.telefon, "600100200");
        phone.screen.findViewById(R.id.identity_button).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.edo_item).performClick();
        Phone.settle();
        // the applicant confirms in the e-ID app and comes back
        leaveAndReturn(() -> assertTrue(AccessProcedures.confirmIdentity(phone.server.getBank(), "48600100200")));
        Phone.settle();
        assertEquals(R.id.newClient4Fragment, destination());
        String identity = phone.show();
        assertTrue(identity, identity.contains("Ewa, Drugie imię, Maria, Nazwisko, Zielińska"));
        assertTrue(identity, identity.contains("90041212345") && identity.contains("ABC123456"));

        phone.screen.findViewById(R.id.dane_next_button).performClick();
        Phone.settle();
        text(R.id.ulica, "Lipowa");
        phone.screen.findViewById(R.id.dane_adresowe_dalej_button).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Karta debetowa Visa"));
        phone.screen.findViewById(R.id.produkty_dalej_button).performClick();
        Phone.settle();
        assertTrue(phone.show(), phone.show().contains("Oświadczam, że działam we własnym imieniu."));
        phone.screen.findViewById(R.id.oswiadczenia_dalej_button).performClick();
        Phone.settle();
        assertEquals(R.id.newClient8Fragment, destination());
        String consents = phone.show();
        assertTrue(consents, consents.contains("Zgoda na kontakt telefoniczny.") && consents.contains("SMS"));
    }

    @Test
    public void theIdentityIsNotTakenBeforeTheEIdConfirmsIt() {
        text(R.id.telefon, "600100200");
        phone.screen.findViewById(R.id.identity_button).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.edo_item).performClick();
        Phone.settle();
        leaveAndReturn(() -> { });
        Phone.settle();
        assertEquals(R.id.newClientEdoFragment, destination());
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains(phone.context.getString(R.string.blad_2_2)));
    }

    @Test
    public void theBankRefusesAnApplicationWithoutPhone() {
        phone.screen.findViewById(R.id.identity_button).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.edo_item).performClick();
        Phone.settle();
        assertEquals(R.id.newClientEdoFragment, destination());
        assertTrue(phone.dialogs().toString(), phone.dialogs().toString().contains(phone.context.getString(R.string.blad_2)));
    }

    /** The applicant leaves the app for the e-ID app, does there what it does, and comes back. */
    private void leaveAndReturn(Runnable away) {
        ReflectionHelpers.callInstanceMethod(Activity.class, phone.screen, "performPause");
        away.run();
        ReflectionHelpers.callInstanceMethod(Activity.class, phone.screen, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        Phone.settle();
    }

    private View item(int list) {
        return ((RecyclerView) phone.screen.findViewById(list)).findViewHolderForAdapterPosition(0).itemView;
    }

    private void text(int field, String value) {
        ((TextView) phone.screen.findViewById(field)).setText(value);
    }

    private int destination() {
        return Navigation.findNavController(phone.screen, R.id.new_client_nav_host_fragment).getCurrentDestination().getId();
    }
}
