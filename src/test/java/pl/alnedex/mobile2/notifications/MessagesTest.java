package pl.alnedex.mobile2.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import standin.bank.NotificationProcedures;

/** Job 63: the bank's messages: the newest on the notifications screen, one read, all marked read. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private Phone phone;
    private NotificationProcedures bank;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        AuthorizationsTest.logIn(phone);
        bank = NotificationProcedures.of(phone.server.getBank());
        AuthorizationsTest.drawer(phone, R.id.left_drawer_layout_main_mobile_autorization_item);
        Phone.waitFor(() -> phone.show().contains("Przerwa techniczna"));
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void readsAMessage() {
        assertEquals("no", bank.messagesRead("jkowalski").get("1"));
        AuthorizationsTest.press(phone, "Nowy regulamin");
        Phone.waitFor(() -> "yes".equals(bank.messagesRead("jkowalski").get("1")));
        assertTrue(phone.show(), phone.show().contains("Nowy regulamin"));
        assertEquals("yes", bank.messagesRead("jkowalski").get("1"));
    }

    @Test
    public void marksAllRead() {
        phone.screen.findViewById(R.id.wiadomosc_wszystkie).performClick();
        Phone.settle();
        Phone.waitFor(() -> phone.show().contains("Przerwa techniczna"));
        phone.screen.findViewById(R.id.new_toolbar_menu).performClick();
        Phone.settle();
        phone.tap("Oznacz wszystkie jako przeczytane");
        Phone.waitFor(() -> !bank.messagesRead("jkowalski").containsValue("no"));
        assertEquals("{1=yes, 2=yes}", bank.messagesRead("jkowalski").toString());
    }
}
