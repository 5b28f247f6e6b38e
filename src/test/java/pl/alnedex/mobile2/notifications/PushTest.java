package pl.alnedex.mobile2.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.recyclerview.widget.RecyclerView;


import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.NotyfikacjeActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Credentials;
import pl.alnedex.mobile2.service.FirebasePushService;
import standin.bank.NotificationProcedures;

/** Job 66: push messages as the system delivers them, and the push token registered with the bank. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Phone phone;
    private NotificationProcedures bank;
    private FirebasePushService service;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        AuthorizationsTest.logIn(phone);
        bank = NotificationProcedures.of(phone.server.getBank());
        service = Robolectric.setupService(FirebasePushService.class);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** A new token, then a newer one: the bank keeps the device's newest. */
    @Test
    public void registersANewTokenWithTheBank() {
        service.onNewToken("token-7f3a");
        Phone.waitFor(() -> !bank.pushTokens("jkowalski").isEmpty());
        assertEquals(Collections.singletonList("token-7f3a"), bank.pushTokens("jkowalski"));
        service.onNewToken("token-9c1e");
        Phone.waitFor(() -> bank.pushTokens("jkowalski").contains("token-9c1e"));
        assertEquals(Collections.singletonList("token-9c1e"), bank.pushTokens("jkowalski"));
    }

    /** Logged out and the app left: the tapped notification of an authorization push leads through the login to it. */
    @Test
    public void tappingAnAuthorizationNotificationLeadsThroughTheLoginToIt() throws Exception {
        phone.logOut();
        phone.leave();
        bank.askForAuthorization("38999900010000000012345678", "99.00", "Sklep Internetowy", "", "Zamówienie 1234");
        // the key as the bank sends it: the profile's order id
        tapWhileLoggedOut(App.component.session().getCurrentOrder().getId());
        assertTrue(phone.next() instanceof NotyfikacjeActivity);
        Phone.waitFor(() -> phone.show().contains("Zamówienie 1234"));
        assertTrue(phone.show(), phone.show().contains("Zamówienie 1234"));
    }

    /** A key that names no profile of the phone (one since removed): the login leads home. */
    @Test
    public void aTappedPushOfNoProfileLeadsHome() throws Exception {
        phone.logOut();
        phone.leave();
        tapWhileLoggedOut("usuniety-profil");
        assertTrue(phone.next() instanceof MainActivity);
    }

    /** An authorization push with the key, its notification tapped, the PIN typed on the login in front. */
    private void tapWhileLoggedOut(String key) throws Exception {
        service.onMessageReceived(new RemoteMessage.Builder("bank").setData(bank.push("jkowalski", 1, key, "")).build());
        List<Notification> shown = shadowOf(phone.context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertTrue(phone.tap(shown.get(0)) instanceof SplashActivity);
        assertTrue(phone.next() instanceof LogActivity);
        Phone.waitFor(() -> phone.screen.findViewById(R.id.dialer_fragment_button) != null);
        // the login stays the screen in front (it restarted itself without end for a key of no profile)
        assertFalse(phone.show(), phone.screen.isFinishing());
        phone.typePin(Phone.PIN);
        Phone.waitFor(() -> shadowOf(phone.screen).peekNextStartedActivity() != null);
    }

    /** Logged in to the first of two profiles, an authorization push for the other: its dialog's button restarts the login with that profile. */
    @Test
    public void aPushForTheOtherProfileSwitchesTheLoginToIt() throws Exception {
        phone.logOut();
        phone.register("730019284756102938475610Qm9a2Xk19999", "annanowak", "Konto Anny", "24680");
        // the phone's push token, registered with both profiles' bank
        service.onNewToken("token-7f3a");
        phone.launch();
        phone.next();
        phone.screen.findViewById(R.id.login_screen_change_user).performClick();
        Phone.settle();
        ((RecyclerView) phone.screen.findViewById(R.id.banks_recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Phone.settle();
        phone.next();
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
        phone.stopScreensBehind();
        Credentials anna = App.component.session().getOrders().get(1).getCredentials();
        service.onMessageReceived(new RemoteMessage.Builder("bank").setData(bank.push("annanowak", 1,
                anna.getCustomerId() + anna.getLabel().replace("AM", ""), "")).build());
        Phone.waitFor(() -> !phone.dialogs().isEmpty());
        phone.tap(phone.context.getString(R.string.show));
        assertTrue(phone.next() instanceof SplashActivity);
        assertTrue(phone.next() instanceof LogActivity);
        // the login opens at that profile, not at the first one that then restarts itself
        assertFalse(phone.show(), phone.screen.isFinishing());
        assertEquals("Konto Anny", App.component.session().getCurrentOrder().getCredentials().getLabel());
    }

    /** An authorization push: the system notification, then in the app its dialog, which opens the authorization. */
    @Test
    public void anAuthorizationPushOpensIt() throws Exception {
        bank.askForAuthorization("38999900010000000012345678", "99.00", "Sklep Internetowy", "", "Zamówienie 1234");
        phone.stopScreensBehind();
        Credentials bankEntry = App.component.session().getCurrentOrder().getCredentials();
        service.onMessageReceived(new RemoteMessage.Builder("bank").setData(bank.push("jkowalski", 1,
                bankEntry.getCustomerId() + bankEntry.getLabel().replace("AM", ""), "")).build());
        List<Notification> shown = shadowOf(phone.context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Autoryzacja mobilna", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        Phone.waitFor(() -> !phone.dialogs().isEmpty());
        phone.tap(phone.context.getString(pl.alnedex.mobile2.R.string.show));
        assertTrue(phone.next() instanceof NotyfikacjeActivity);
        Phone.waitFor(() -> phone.show().contains("Zamówienie 1234"));
        assertTrue(phone.show(), phone.show().contains("Zamówienie 1234"));
    }
}
