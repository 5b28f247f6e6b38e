package pl.alnedex.mobile2.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import standin.bank.BankServer;

/**
 * The bank connection of the start and of access: the app's own BankOperations and ApiClient
 * against the stand-in server (stubs/bank-server), over HTTPS on the loopback address. Each test
 * starts a fresh server and registers this phone with the customer's QR activation code.
 */
@RunWith(RobolectricTestRunner.class)
public class BankConnectionTest {

    /** The QR text of the customer in stubs/bank-server/bank.xml: activation code and bank code. */
    private static final String QR = "88861488959573727419127477xBCbn99999";
    private static final String PIN = "2580";

    private BankServer server;

    @Before
    public void startServer() throws Exception {
        server = BankServer.start();
        PreferenceManager.getDefaultSharedPreferences(App.component.context()).edit()
                .putString("serverUrl", server.getBaseUrl())
                .putString("primaryUrl", server.getBaseUrl())
                .putString("fallbackUrl", server.getBaseUrl())
                .commit();
        Settings.Secure.putString(App.component.context().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5f3c9a1e7b2d4c60");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void registersTheDevice() {
        assertTrue(register().startsWith("OK#"));
        Order order = App.component.session().getCurrentOrder();
        assertFalse(order.getCredentials().getClientId().isEmpty());
        assertFalse(order.getCredentials().getServiceUrl().isEmpty());
        assertEquals(1, App.component.session().getOrders().size());
    }

    @Test
    public void logsInWithTheRightPin() {
        register();
        assertEquals("OK", login(PIN, new Host()));
        assertEquals("Jan Kowalski", App.component.app().findActiveItem().getNumber());
        assertEquals(16, App.component.app().getApiVersion());
    }

    @Test
    public void refusesAWrongPinWithTheAppsMessage() {
        register();
        Host host = new Host();
        host.activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertEquals("Bad Pin Error", login("1111", host));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(host.activity.getString(R.string.nieprawidlowy_pin),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void fetchesTheAccounts() {
        register();
        login(PIN, new Host());
        Host host = new Host();
        App.component.repository().loadProducts(host);
        assertEquals("OK", await(host));
        ArrayList<MedicalRecord> accounts = App.component.app().findActiveItem().getAccounts();
        assertEquals("38999900010000000012345678", accounts.get(0).getNumber());
        assertEquals("5230.45", accounts.get(0).getBalance());
        assertEquals("15000.00", accounts.get(1).getBalance());
    }

    @Test
    public void fetchesTheHistory() {
        register();
        login(PIN, new Host());
        Host host = new Host();
        host.account = new MedicalRecord();
        host.account.setNumber("38999900010000000012345678");
        App.component.repository().getHistory(new Date(), new Date(), 0, "", "", host);
        await(host);
        ArrayList<History> history = (ArrayList<History>) host.values.get(0);
        assertEquals(4, history.size());
        assertEquals("Zakupy kartą", history.get(0).getTytul1());
        assertEquals("120.50", history.get(0).getKwota());
    }

    @Test
    public void logsOut() {
        register();
        login(PIN, new Host());
        Host host = new Host();
        App.component.repository().endSession(true, host);
        assertEquals("OK", await(host));
        // the session is gone: the next request is refused with the session error
        Host after = new Host();
        App.component.repository().loadProducts(after);
        await(after);
        assertEquals("ERR_SES", App.component.session().getCurrentOrder().getLastResponse().getErrorCode());
    }

    /** Registers with the QR activation code, as the registration screens hand it over. */
    private String register() {
        RegisterData data = new RegisterData();
        data.setIdentifier(QR.substring(0, 24));
        data.setVerificationCode(QR.substring(24, 32));
        data.setBankCode(QR.substring(32));
        data.setIdent("jkowalski");
        data.setProfileName("Mój bank");
        Host host = new Host();
        App.component.repository().activate(data, PIN, data.getBankCode(), "", host);
        return await(host);
    }

    /** The PIN login of the key-store way, as the login screen runs it. */
    private String login(String pin, Host host) {
        new FingerprintAuthenticator(new LoginProcedure() {
            @Override
            public AppCompatActivity getActivity() {
                return host.activity;
            }

            @Override
            public void setLocked(boolean locked) {
            }

            @Override
            public void hideProgress() {
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void onKeyDecrypted(String key) {
                String[] parts = key.split("#");
                App.component.repository().login(parts[0], parts[1], "", host);
            }
        }).submitPin(pin, App.component.session().getCurrentOrder().getUserId());
        return await(host);
    }

    /** Runs the main looper until the task has handed the host its first result. */
    private static String await(Host host) {
        long end = System.currentTimeMillis() + 30000;
        while (host.values.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertFalse("no reply", host.values.isEmpty());
        return String.valueOf(host.values.get(0));
    }

    /** A screen that records what the tasks hand it. */
    private static class Host implements ScreenHost<Object> {
        final List<Object> values = new ArrayList<>();
        AppCompatActivity activity;
        MedicalRecord account;

        @Override
        public void setData(Object value) {
            values.add(value);
        }

        @Override
        public MutableLiveData<Customer> getUserLiveData() {
            return null;
        }

        @Override
        public MedicalRecord getCurrentPost() {
            return account;
        }

        @Override
        public Customer getUser() {
            return App.component.app().findActiveItem();
        }

        @Override
        public void refresh() {
        }

        @Override
        public ViewGroup getContainer() {
            return null;
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public AppCompatActivity getHostActivity() {
            return activity;
        }
    }
}
