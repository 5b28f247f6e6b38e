package pl.alnedex.mobile2.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MailActivity;
import standin.bank.NotificationProcedures;

/** Job 64: the secure mailbox: a message and the bank's reply read, deleted; a new one written. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

    private Phone phone;
    private NotificationProcedures bank;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        AuthorizationsTest.logIn(phone);
        bank = NotificationProcedures.of(phone.server.getBank());
        AuthorizationsTest.drawer(phone, R.id.left_drawer_layout_main_messages_item);
        assertTrue(phone.screen instanceof MailActivity);
        Phone.waitFor(() -> phone.show().contains("Pytanie o kartę"));
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void readsTheReplyAndDeletes() {
        AuthorizationsTest.press(phone, "Pytanie o kartę");
        Phone.waitFor(() -> phone.show().contains("Karta zostanie wysłana"));
        assertTrue(phone.show(), phone.show().contains("Karta zostanie wysłana w ciągu 7 dni."));
        phone.tap("Usuń");
        Phone.waitFor(() -> bank.mailTitles("jkowalski").isEmpty());
        assertEquals(Collections.emptyList(), bank.mailTitles("jkowalski"));
        assertTrue(phone.show(), !phone.show().contains("Pytanie o kartę"));
    }

    @Test
    public void writesAMessage() {
        phone.tap("Nowa wiadomość");
        ((EditText) phone.screen.findViewById(R.id.add_mail_title)).setText("Zmiana adresu");
        ((EditText) phone.screen.findViewById(R.id.add_mail_message)).setText("Proszę o zmianę adresu.");
        phone.tap("Wyślij");
        Phone.waitFor(() -> !phone.show().contains("Wyślij") && phone.show().contains("Zmiana adresu"));
        assertTrue(phone.show(), phone.show().contains("Zmiana adresu") && phone.show().contains("Nowa wiadomość"));
        assertEquals(Arrays.asList("Zmiana adresu", "Pytanie o kartę"), bank.mailTitles("jkowalski"));
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        phone.tap("Nowa wiadomość");
        ((EditText) phone.screen.findViewById(R.id.add_mail_title)).setText("Zmiana adresu");
        phone.tap("Wyślij");
        assertTrue(phone.show(), phone.show().contains("Treść wiadomości jest pusta"));
        assertEquals(Collections.singletonList("Pytanie o kartę"), bank.mailTitles("jkowalski"));
    }
}
