/*
 * Holds app-wide state for the process and wires up its services at start: onCreate builds the
 * static Dagger component, fetches an array of keys from the native library and uses two of them
 * to open the bundled trust and client key stores for a mutual-TLS OkHttp client. Per-order
 * settings move between memory and SecurePreferences as Gson JSON, under the current order's id
 * plus a suffix, and syncSession picks the current order and loads both. A polling loop started by
 * restartTimer calls loginResponse every two seconds until the schedule expires. Each answer is
 * split into fields, turned into a PushMessage and handed to the current activity through
 * ModelCallback. Most other members are plain accessors that screens use to share lists and flags;
 * the component must be built before any method that goes through it, and keys must be set before
 * setupTls runs.
 */
package pl.alnedex.mobile2.di;

import support.UnimplementedException;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.adapter.ModelCallback;
import pl.alnedex.mobile2.di.component.AppComponent;
import pl.alnedex.mobile2.di.component.DaggerAppComponent;
import pl.alnedex.mobile2.di.module.AppModule;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.BankSettings;
import pl.alnedex.mobile2.model.BlikRequest;
import pl.alnedex.mobile2.model.BlikSession;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.HistoryItem;
import pl.alnedex.mobile2.model.ItemDetails;
import pl.alnedex.mobile2.model.Mail;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.model.NamedValue;
import pl.alnedex.mobile2.model.Notice;
import pl.alnedex.mobile2.model.Operation;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.Setting;
import pl.alnedex.mobile2.model.TaxContractor;
import pl.alnedex.mobile2.model.Transfer;
import pl.alnedex.mobile2.model.TransferDetails;
import pl.alnedex.mobile2.service.PushNotificationHandler;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.DateFormats;
import pl.alnedex.mobile2.utils.LocaleHelper;
import pl.alnedex.mobile2.utils.OperationFilter;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.notifications.NotificationHelper;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

/**
 * Registered with the process lifecycle in onCreate, so the two OnLifecycleEvent methods below
 * fire when the whole app goes to or returns from the background, not for each activity.
 */
public class App extends Application implements androidx.lifecycle.LifecycleObserver {
    static {
        // Runs once when the class loads, before attachBaseContext and onCreate, so the native
        // stringFromJNI is linked by the time onCreate calls it; if the library cannot be found,
        // class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Built at the start of onCreate and static, so other classes reach the object graph through
     * App.component; it is still null in attachBaseContext and in any code that runs before
     * onCreate.
     */
    public static AppComponent component;
    /**
     * Shared operation filter. initFilter replaces it with a new object at start and on each
     * resetFilter, so anyone holding the old object keeps the old settings.
     */
    public static OperationFilter filter;
    /**
     * Created in attachBaseContext and reused by onConfigurationChanged to apply the saved
     * language again.
     */
    public static LocaleHelper localeWrapper;

    /**
     * Receiver of parsed PushMessage objects; whenever it is set, it is the current activity cast
     * to ModelCallback, so any activity passed to setActivity must implement that interface or the
     * cast throws ClassCastException.
     */
    ModelCallback mainView;

    /**
     * Implemented in native-lib. onCreate stores its result as keys, and setupTls reads indexes 4
     * and 7, so the array needs at least eight entries for the TLS client to be built.
     */
    private native String[] stringFromJNI();

    private String userId = "";
    private boolean debugMode = true;
    private BankSettings settings = new BankSettings();
    private int level = 0;
    private Activity currentActivity;
    /**
     * Last PushMessage built by loginResponse; its operation id decides whether a new answer is a
     * new message or a repeat of this one.
     */
    private PushMessage session = null;
    /**
     * Input of the polling loop: its expiry bounds the loop, and its id, name and key become
     * loginResponse's three arguments. stopTimer sets it back to null.
     */
    private BlikSession schedule = null;
    private Calendar calendar;
    /**
     * Together with handler and refreshTask this forms the polling loop: the Timer ticks on its
     * own background thread and posts refreshTask through the Handler, which runs it on the thread
     * that called restartTimer.
     */
    Timer timer;
    Handler handler;
    Runnable refreshTask;
    private String[] keys;
    /**
     * Built by setupTls; stays null if any step there fails, since that method catches the
     * exception and only prints it.
     */
    private OkHttpClient httpClient;
    /**
     * Final and created with the app, so getActivityStack returns the same tracker for the whole
     * process.
     */
    private final ActivityStack activityStack = new ActivityStack();
    private PushNotificationHandler serviceManager = null;
    /**
     * The list getters below return these fields themselves, not copies, so a screen that edits a
     * returned list edits the app's shared state; the setters replace the list reference.
     */
    private ArrayList<Bill> bills = new ArrayList<>();
    private boolean available = true;
    private ArrayList<MenuSection> menuSections = new ArrayList<>();
    private ArrayList<ItemDetails> itemDetails = new ArrayList<>();
    /** Read by the tax form screen (TaxFormFragment). */
    private boolean searchEnabled = true;
    private ArrayList<TaxContractor> taxContractors = new ArrayList<>();
    private ArrayList<Contractor2> contractors = new ArrayList<>();
    private ArrayList<Transfer> transfers = new ArrayList<>();
    private ArrayList<Payment2> otherPayments = new ArrayList<>();
    private ArrayList<Payment> payments = new ArrayList<>();
    private boolean firstRun = true;
    private int timeoutMs = 200;
    private int retryCount = 0;
    private int errorCount = 0;
    private ArrayList<NamedValue> namedValues = new ArrayList<>();
    private ArrayList<Order2> orders = new ArrayList<>();
    private ArrayList<TransferDetails> transferDetails = new ArrayList<>();
    private ArrayList<Mail> mails = new ArrayList<>();
    private ArrayList<BlikRequest> blikRequests = new ArrayList<>();
    /**
     * Boxed Boolean: getLoggedIn returns null after setLoggedIn(null), and unboxing that in a
     * condition throws NullPointerException.
     */
    private Boolean loggedIn = false;
    /**
     * Parses the schedule's expiry in restartTimer in the device's default time zone, while
     * loginResponse parses creation times in the Europe/Warsaw zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private boolean visible = true;
    private boolean flagO = true;
    private boolean flagP = false;
    private boolean flagQ = false;
    private boolean flagR = false;
    private String sessionToken = "";
    private String login = "";
    private String branch = "";
    private boolean flagV = false;
    private boolean flagW = false;
    private ArrayList<Setting> settingItems = new ArrayList<>();
    private boolean flagY = false;
    private boolean flagZ = false;
    /**
     * Subtracted from System.currentTimeMillis in restartTimer and loginResponse before comparing
     * with server times, so it acts as a clock correction in milliseconds: with 5000, a device
     * clock reading 12:00:05 counts as 12:00:00.
     */
    private long lastSyncTime = 0L;
    private String syncNote = "";
    private boolean flagAc = false;
    private boolean flagAd = false;
    private ArrayList<Favorite> primaryFavorites = new ArrayList<>();
    private ArrayList<Favorite> secondaryFavorites = new ArrayList<>();
    private ArrayList<Favorite> tertiaryFavorites = new ArrayList<>();
    private boolean ready = true;
    private String label = "";
    private String status = "brak";
    /**
     * Fallback for getBaseUrl; setBaseUrl updates it together with the stored preference.
     */
    private String serverUrl = "https://mobile.service.example";
    private String caption = "";
    private String hint = "";
    private boolean appStarted = true;
    private String marker = "";
    private String tag = "";
    private String extra = "";
    /**
     * Windows get FLAG_SECURE while this is on, and the splash installs the crash handler.
     */
    private boolean secureScreen = true;
    /**
     * The bank server's protocol version; screens offer each feature from the version that brings
     * it.
     */
    private int apiVersion = 0;
    /**
     * How a registration keeps the device's private key: in the key-store way, version 4, it is
     * encrypted under the order id with its salt beside it, and the bank checks the PIN.
     */
    private boolean keystoreEnabled = true;
    private int keystoreVersion = 4;
    /**
     * The splash's main layout height in px. 9999 means it has not been measured yet.
     */
    private int mainLayoutHeight = 9999;
    private boolean dataLoaded = false;
    private boolean reloadNeeded = false;
    private boolean sessionActive = false;
    private boolean transfersLoaded = false;
    private boolean blikEnabled = false;
    private boolean blikRegistered = false;
    private String displayName = "";
    private String phoneNumber = "";
    private String email = "";
    private String deviceId = "";
    private String pushToken = "";
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();
    private ArrayList<Operation> incomingOperations = new ArrayList<>();
    private ArrayList<Operation> outgoingOperations = new ArrayList<>();
    private ArrayList<Operation> plannedOperations = new ArrayList<>();
    private ArrayList<Notice> notices = new ArrayList<>();
    /**
     * Feature switches and limits filled in through their setters; until then each of them is 0 or
     * false.
     */
    private int smartTransferLimit = 0;
    private boolean foreignTransferEnabledForPersonal = false;
    private boolean foreignTransferEnabledForBusiness = false;
    private boolean phoneTransferEnabled = false;
    private boolean ownAccountPaymentEnabled = false;
    private boolean otherAccountPaymentEnabled = false;
    private boolean mailEnabled = false;
    private boolean complaintEnabled = false;
    private boolean mailConfirmationEnabled = false;
    private boolean dialerLoginEnabled = false;
    private boolean cards = false;
    private boolean allLoaded = true;
    private String regulation1 = "";
    private String regulation2 = "";
    private String blikTerms = "";
    private String termsText = "";
    private String termsUrl = "";
    private String juniorName = "";
    private String juniorTitle = "";
    private String insuranceUrl = "";
    private String insuranceConsent = "";
    private String exchangeLogin = "";
    private String exchangeToken = "";
    private String widgetAccount = "";

    public boolean isDebugMode() {
        return debugMode;
    }

    public ArrayList<Order2> getOrders() {
        return orders;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public ArrayList<Favorite> getTertiaryFavorites() {
        return tertiaryFavorites;
    }

    public void setMenuSections(ArrayList<MenuSection> menuSections) {
        this.menuSections = menuSections;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public String getTag() {
        return tag;
    }

    // Checks the certificate against the fixed server host, whatever host was requested
    private static boolean verifyHost(String host, SSLSession session) {
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return hostnameVerifier.verify("mobile.service.example", session);
    }

    /**
     * Builds the client for the bank server with mutual TLS: the bundled server1 store decides
     * which server certificates are trusted, and the bundled client store supplies the certificate
     * this app presents. Both stores are in BKS format. The method needs component for the
     * resources and keys for the passwords, so onCreate calls it after both are ready.
     */
    private void setupTls() {
        try {
            Resources resources = component.context().getResources();
            InputStream trust = resources.openRawResource(pl.alnedex.mobile2.R.raw.server1);
            KeyStore trustStore = KeyStore.getInstance("BKS");
            // keys[4] is the trust store's password; a null or too short keys array throws here,
            // and the catch at the end leaves httpClient unset.
            trustStore.load(trust, keys[4].toCharArray());
            String alg = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(alg);
            tmf.init(trustStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            X509TrustManager x509TrustManager;
            // OkHttp's sslSocketFactory overload needs the X509TrustManager behind the factory, so
            // setup goes on only when the factory yields exactly one such manager; otherwise it
            // returns without building a client.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                return;
            } else {
                x509TrustManager = (X509TrustManager) trustManagers[0];
            }

            // The client store is opened with keys[7], used both as the store password and as the
            // key password in KeyManagerFactory.init; its key managers let the server check this
            // app's certificate during the handshake.
            InputStream key = component.context().getResources().openRawResource(pl.alnedex.mobile2.R.raw.client);
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(key, keys[7].toCharArray());
            String alg2 = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(alg2);
            kmf.init(keyStore, keys[7].toCharArray());

            // Requests a TLSv1.2 context; init with a null SecureRandom uses the default random
            // source.
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            // A connection must be set up within 5 s, and each read or write must finish within 30
            // s; every connection goes through verifyHost and the trust manager built from server1
            // above.
            httpClient = new OkHttpClient.Builder().hostnameVerifier((hostname, session) -> App.verifyHost(hostname, session)).sslSocketFactory(ctx.getSocketFactory(), x509TrustManager).connectTimeout(5L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).eventListener(new EventListener() {
                @Override
                public void callStart(Call call) {
                    super.callStart(call);
                }

                @Override
                public void callFailed(Call call, IOException ioe) {
                    super.callFailed(call, ioe);
                }

                @Override
                public void callEnd(Call call) {
                }
            }).build();
            setHttpClient(httpClient);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSettings(BankSettings settings) {
        this.settings = settings;
    }

    public BankSettings getSettings() {
        return settings;
    }

    public int getLevel() {
        return level;
    }

    public String getUserIdentifier() {
        return userId;
    }

    public PushMessage getSession() {
        return session;
    }

    public void setSession(PushMessage session) {
        this.session = session;
    }

    public BlikSession getSchedule() {
        return schedule;
    }

    public void setSchedule(BlikSession schedule) {
        this.schedule = schedule;
    }

    public boolean isFlagO() {
        return flagO;
    }

    public boolean isFlagP() {
        return flagP;
    }

    public boolean isFlagQ() {
        return flagQ;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public ArrayList<Setting> getSettingItems() {
        return this.settingItems;
    }

    public boolean isFlagR() {
        return flagR;
    }

    public String getLogin() {
        return login;
    }

    public ArrayList<Favorite> getSecondaryFavorites() {
        return secondaryFavorites;
    }

    public String getBranch() {
        return branch;
    }

    public boolean isFlagV() {
        return flagV;
    }

    public boolean isFlagW() {
        return flagW;
    }

    public boolean isFlagY() {
        return flagY;
    }

    public boolean isFlagZ() {
        return flagZ;
    }

    public String getSyncNote() {
        return syncNote;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public ArrayList<Mail> getMails() {
        return mails;
    }

    public boolean isFlagAc() {
        return flagAc;
    }

    public boolean isFlagAd() {
        return flagAd;
    }

    public ArrayList<Favorite> getPrimaryFavorites() {
        return primaryFavorites;
    }

    public ArrayList<BlikRequest> getBlikRequests() {
        return blikRequests;
    }

    public Activity getActivity() {
        return currentActivity;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * A null activity clears currentActivity but leaves mainView pointing at the previous one.
     */
    public void setActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
        if (currentActivity != null)
            this.mainView = (ModelCallback) currentActivity;
    }

    public void setLoggedIn(Boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Loads the BankSettings stored for the order id in data under the key data + "16" (for id A1,
     * "A116"), the key saveSettings writes. Blank stored text, or any exception while reading or
     * parsing, ends in a fresh BankSettings with bankId set to data and an empty bank list.
     */
    public void loadSettings(String data) {
        BankSettings set = new BankSettings();
        set.setBankId(data);
        try {
            SecurePreferences.Companion companion = SecurePreferences.companion;
            String result = companion.getInstance().getString(data + "16");
            if (result.trim().isEmpty()) {
                set.setBanks(new ArrayList<Bank>());
                component.app().setSettings(set);
            } else {
                com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
                // Lenient Gson accepts loosely formed JSON; the parsed object replaces the fresh
                // one whole, so bankId then comes from the stored text, not from data.
                set = builder.setLenient().create().fromJson(result, BankSettings.class);
                component.app().setSettings(set);
            }
        } catch (Exception ex) {
            set.setBanks(new ArrayList<Bank>());
            component.app().setSettings(set);
        }
    }

    /**
     * Changes only the first setting whose name matches ignoring case; an unknown name adds
     * nothing, and the change stays in memory until saveSettingItems stores it.
     */
    public void updateSettingItem(String name, String val) {
        for (Setting setting : component.app().getSettingItems()) {
            if (setting.getName().equalsIgnoreCase(name)) {
                setting.setValue(val);
                break;
            }
        }
    }

    /**
     * Sets the shared filter to the last 14 days ending now, all operation types, amounts from 0
     * to 1e9 and no search text. It is static and uses no component, so onCreate can run it before
     * the component exists.
     */
    private static void initFilter() {
        Calendar cal = Calendar.getInstance();
        Date from, to;

        to = cal.getTime();
        Date from2;

        from = DateFormats.addDays(to, -30);
        from2 = DateFormats.addDays(to, -90);

        Date from3 = DateFormats.addDays(to, -14);

        filter = new OperationFilter.FilterBuilder().setRange(OperationFilter.DateRange.LAST_14_DAYS).setCustomFrom(from3).setCustomTo(to).setOperationType(OperationFilter.OperationType.ALL).setMinAmount(0.0F).setMaxAmount(1E09F).setText("").build();
    }

    /**
     * Asks the repository for the pending authorization for user, pass and sessionId, then turns
     * the answer into a PushMessage for the current activity. The repository answers through
     * setData of the anonymous ScreenHost, whose other members return null or false. The polling
     * loop from restartTimer calls this every two seconds, and a complete answer stops that loop.
     */
    public void loginResponse(String user, String pass, String sessionId) {
        component.repository().fetchBlikAuth(user, pass, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String content) {
                // Handles the answer only when the current order's last response result is OK,
                // ignoring case, and the text is neither error, NOK nor blank. This check sits
                // outside the try, so an exception here is not caught by this method.
                if (component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && !content.trim().equalsIgnoreCase("error") && !content.trim().equalsIgnoreCase("NOK") && !content.trim().equalsIgnoreCase("")) {
                    try {
                        // Response fields are separated by control character 25
                        String spl[] = content.split(String.valueOf((char) 25));
                        // An answer made only of separators and spaces counts as empty and is
                        // dropped without stopping the poll.
                        String replaced = content.replaceAll(Character.toString((char) 25), "");
                        if (replaced.trim().equalsIgnoreCase(""))
                            return;
                        // At least 11 fields are needed; fewer leaves the poll running so a later
                        // tick can try again. A complete answer stops the timer first, whichever
                        // branch follows.
                        if (spl.length >= 11) {
                            stopTimer();
                            // No earlier message: fields map as 0 kind, 1 operation id, 2 title, 3
                            // text, 4 sender, 5 reference, 6 details, 7 category, 8 description, 9
                            // timeout seconds, 10 creation time, while 11 note and 12 extra are
                            // optional and default to empty.
                            if (component.app().getSession() == null) {
                                session = new PushMessage();
                                session.setKind(spl[0]);
                                session.setText(spl[3]);
                                session.setOperationId(spl[1]);
                                session.setSender(spl[4]);
                                session.setDetails(spl[6]);
                                session.setTitle(spl[2]);
                                session.setReference(spl[5]);
                                session.setCategory(spl[7]);
                                session.setDescription(spl[8]);
                                session.setTimeoutSeconds(spl[9]);
                                session.setCreatedAt(spl[10]);
                                session.setSessionId(sessionId);
                                session.setUser(user);
                                if (spl.length >= 12) {
                                    session.setNote(spl[11]);
                                } else {
                                    session.setNote("");
                                }
                                if (spl.length >= 13) {
                                    session.setExtra(spl[12]);
                                }
                                else{
                                    session.setExtra("");
                                }
                                component.app().setSession(session);
                                // With no activity attached, the message is only stored.
                                if (currentActivity != null) {
                                    mainView = (ModelCallback) currentActivity;
                                    mainView.onModel(component.app().getSession());
                                }
                            } else {
                                // A different operation id, compared trimmed and ignoring case,
                                // means a new message, built with the same field order as above.
                                // This branch uses the current activity without a null check, so
                                // with none attached the call throws and the catch below takes
                                // over.
                                if (!component.app().getSession().getOperationId().trim().equalsIgnoreCase(spl[1].toString().trim())) {
                                    session = new PushMessage();
                                    session.setKind(spl[0]);
                                    session.setText(spl[3]);
                                    session.setOperationId(spl[1]);
                                    session.setSender(spl[4]);
                                    session.setDetails(spl[6]);
                                    session.setTitle(spl[2]);
                                    session.setReference(spl[5]);
                                    session.setCategory(spl[7]);
                                    session.setDescription(spl[8]);
                                    session.setTimeoutSeconds(spl[9]);
                                    session.setCreatedAt(spl[10]);
                                    session.setSessionId(sessionId);
                                    session.setUser(user);
                                    if (spl.length >= 12) {
                                        session.setNote(spl[11]);
                                    } else {
                                        session.setNote("");
                                    }
                                    if (spl.length >= 13) {
                                        session.setExtra(spl[12]);
                                    }
                                    else{
                                        session.setExtra("");
                                    }
                                    component.app().setSession(session);
                                    mainView = (ModelCallback) currentActivity;
                                    mainView.onModel(component.app().getSession());
                                } else {
                                    // Same operation again: work out how much of its lifetime is
                                    // left. The starting value, timeout × 1000, is kept only if
                                    // the creation time cannot be parsed; a timeout that is not a
                                    // number throws here into the outer catch.
                                    int diffSeconds = Integer.parseInt(component.app().getSession().getTimeoutSeconds()) * 1000;

                                    try {
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
                                        Date dateJoined = formatter.parse(component.app().getSession().getCreatedAt());
                                        // Remaining seconds = (creation time read in the Warsaw
                                        // zone + timeout − corrected now) / 1000, with the int
                                        // cast applied to the millisecond difference before
                                        // dividing. Example: created 12:00:00, timeout 120,
                                        // corrected now 12:01:00 gives 60000 ms, so 60.
                                        diffSeconds = (int) (dateJoined.getTime() + (Integer.parseInt(component.app().getSession().getTimeoutSeconds()) * 1000) - (System.currentTimeMillis() - component.app().getLastSyncTime())) / 1000;
                                    }
                                    catch(Exception ex){}

                                    // An expired message is left alone; a live one is shown again
                                    // only while its state is 0.
                                    if (diffSeconds <= 0) {
                                        ;
                                    } else {
                                        if (component.app().getSession().getState() == 0) {
                                            mainView = (ModelCallback) currentActivity;
                                            mainView.onModel(component.app().getSession());
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        sendEvent(ex.getMessage());
                        if (currentActivity != null) {
                            mainView = (ModelCallback) currentActivity;
                            mainView.onModel(new PushMessage());
                        }
                        stopTimer();
                    }
                }
            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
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
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return null;
            }
        });
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    public void setBills(ArrayList<Bill> bills) {
        this.bills = bills;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Rebuilds the shared filter with initFilter's defaults, so the 14-day range ends at the
     * moment of this call.
     */
    public void resetFilter() {
        initFilter();
    }

    public String getLabel() {
        return label;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The bank server's address is a setting of the app (key "serverUrl" of the default
     * preferences), so a start or a test can point it at another server; the field is its default.
     */
    public String getBaseUrl() {
        return component.sharedPreferences().getString("serverUrl", serverUrl);
    }

    public String getCaption() {
        return caption;
    }

    public String getHint() {
        return hint;
    }

    public boolean isAppStarted() {
        return appStarted;
    }

    public String getMarker() {
        return marker;
    }

    public String getExtra() {
        return extra;
    }

    public ActivityStack getActivityStack() {
        return activityStack;
    }

    /**
     * Runs before onCreate: the base context is swapped for one wrapped with the saved language,
     * and the helper is kept in localeWrapper. component is not built yet at this point.
     */
    @Override
    protected void attachBaseContext ( Context base){
        super.attachBaseContext((localeWrapper = new LocaleHelper(base)).wrapWithSavedLanguage(base));
    }

    /**
     * Starts, or restarts, the poll that calls loginResponse with the schedule's id, name and key
     * until the schedule expires. Any previous timer and pending task are cancelled first, so only
     * one loop runs through these fields; with no schedule, nothing new starts.
     */
    public void restartTimer() {
        if (timer != null)
            timer.cancel();
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
        try {
            if (schedule != null) {
                long threshold = 0;
                try {
                    // An expiry that cannot be parsed leaves the limit at 0, so the first tick
                    // finds the time past it and stops the poll.
                    threshold = dateFormat.parse(schedule.getExpiresAt()).getTime();
                } catch (Exception ex) {
                }
                final long limit = threshold;

                // new Handler() binds to the calling thread's Looper, so this must be called from
                // a thread that has one, normally the main thread; without one the constructor
                // throws, the outer catch swallows it and no poll starts.
                handler = new Handler();
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // schedule is read when the task runs, not when it was posted; if
                            // stopTimer has cleared it by then, the NullPointerException is
                            // swallowed here.
                            loginResponse(schedule.getId(), schedule.getName(), schedule.getKey());
                        }
                        catch(Exception ex)
                        {

                        }
                    }
                };
                timer = new Timer();
                // First tick after 100 ms, then one every 2000 ms on the Timer's own thread.
                // Example: an expiry two minutes after the corrected now gives about 60 requests
                // before a tick finds the limit passed and calls stopTimer.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getDefault());
                        Date date = null;
                        long tm = 0;
                        try {
                            // Corrected now in milliseconds: device time minus lastSyncTime,
                            // comparable with the parsed expiry.
                            date = new Date((System.currentTimeMillis() - component.app().getLastSyncTime()));
                            tm = date.getTime();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (tm < limit)
                            handler.post(refreshTask);
                        else {
                            stopTimer();
                        }
                    }
                }, 100, 2000);
            }
        } catch (Exception ex) {

        }
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Loads the setting list stored for order id data under data + "17", the key saveSettingItems
     * writes. Blank text or any error leaves settingItems as it was, so items from the order
     * loaded before stay in place.
     */
    public void loadSettingItems(String data) {
        ArrayList<Setting> newItems = new ArrayList<>();
        try {
            SecurePreferences.Companion companion = SecurePreferences.companion;
            String result = companion.getInstance().getString(data + "17");
            if (!result.trim().isEmpty()) {
                com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
                // Arrays.asList gives a fixed-size view over the array, so it is copied into a new
                // ArrayList that callers can add to.
                List<Setting> newItems2 = Arrays.asList((Setting[]) builder.setLenient().create().fromJson(result, Setting[].class));
                newItems = new ArrayList<Setting>(newItems2);
                component.app().setSettingItems(newItems);
            }
        } catch (Exception ex) {
        }
    }

    public void setMenuSectionsList(ArrayList<MenuSection> menuSections) {
        this.menuSections = menuSections;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Returns the value of the first setting whose name matches ignoring case, or "" when none
     * matches or the scan throws. A stored empty value looks the same as a missing one, so use
     * hasSetting to tell them apart.
     */
    public String getSettingValue(String name) {
        String result = "";
        try {
            for (Setting setting : component.app().getSettingItems()) {
                if (setting.getName().equalsIgnoreCase(name)) {
                    result = setting.getValue();
                    break;
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Cancels future ticks and any refreshTask posted but not yet run, and clears schedule, so
     * restartTimer starts nothing until a new schedule is set. Timer.cancel does not interrupt a
     * tick that is already running.
     */
    public void stopTimer() {
        if (timer != null)
            timer.cancel();
        if (handler != null)
            handler.removeCallbacks(refreshTask);
        schedule = null;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setItemDetails(ArrayList<ItemDetails> itemDetails) {
        this.itemDetails = itemDetails;
    }

    public void setFlagO(boolean flagO) {
        this.flagO = flagO;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setTransfers(ArrayList<Transfer> transfers) {
        this.transfers = transfers;
    }

    public void setFlagP(boolean flagP) {
        this.flagP = flagP;
    }

    /**
     * True at the first name that matches ignoring case; false when none does or the scan throws.
     */
    public boolean hasSetting(String name) {
        try {
            for (Setting setting : component.app().getSettingItems()) {
                String val = setting.getName();
                if (val.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public String[] getKeys() {
        return keys;
    }

    /**
     * Returns the first customer of the current order whose isBlocked() is true, or null when
     * there is none; a missing current order throws, since nothing here catches it.
     */
    public Customer findActiveItem() {
        Order order = component.session().getCurrentOrder();
        for (Customer push : order.getCustomers()) {
            boolean isActive = push.isBlocked();
            if (isActive == true) {
                return push;
            }
        }
        return null;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTaxContractors(ArrayList<TaxContractor> taxContractors) {
        this.taxContractors = taxContractors;
    }

    public void setFlagQ(boolean flagQ) {
        this.flagQ = flagQ;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setContractors(ArrayList<Contractor2> contractors) {
        this.contractors = contractors;
    }

    public void setFlagR(boolean flagR) {
        this.flagR = flagR;
    }

    /**
     * Restores the order list saved under key "1" and chooses the current order. Every order is
     * deselected, and each customer's state is reset to its default, before the list goes into the
     * session. The order whose id is saved under key "3" becomes current; if none matches, the
     * first order does and its id is saved under "3". Returns false for no saved data, an empty
     * list or any exception, and true otherwise.
     */
    public boolean syncSession() {
        try {
            String data = SecurePreferences.companion.getInstance().getString("1");
            if (!data.isEmpty()) {
                ArrayList<Order> items = component.clock().parseHistoryList(data);
                for (Order order : items) {
                    order.setSelected(false);
                    for (Customer sub : order.getCustomers()) {
                        sub.setState(sub.getDefaultState());
                    }
                }
                component.session().setOrders(items);
                // An empty list still replaces the session's orders before the method returns
                // false.
                if (items.size() == 0)
                    return false;

                String tmpData = SecurePreferences.companion.getInstance().getString("3");
                Order index = SortHelper.INSTANCE.findByKey(tmpData);
                if (index != null) {
                    component.session().setCurrentOrder(index);
                    // The chosen order's accent color, settings and setting items are applied
                    // together, the same way in both branches.
                    ThemeColors.getInstance().setAccentColor(index.getCredentials().getAccentColor());
                    loadSettings(index.getId());
                    loadSettingItems(index.getId());
                } else {
                    SecurePreferences.companion.getInstance().putString("3", items.get(0).getId());
                    component.session().setCurrentOrder(items.get(0));
                    ThemeColors.getInstance().setAccentColor(items.get(0).getCredentials().getAccentColor());
                    loadSettings(items.get(0).getId());
                    loadSettingItems(items.get(0).getId());
                }
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the settings as JSON under the current order id plus "16", the key loadSettings reads
     * back; any error, such as no current order, is ignored and nothing is written.
     */
    public void saveSettings() {
        try {
            String data = new Gson().toJson(component.app().getSettings());
            SecurePreferences.companion.getInstance().putString(component.session().getCurrentOrder().getId() + "16", data);
        } catch (Exception ex) {

        }
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setOrders(ArrayList<Order2> orders) {
        this.orders = orders;
    }

    public void setFlagV(boolean flagV) {
        this.flagV = flagV;
    }

    /**
     * Writes the setting list under the current order id plus "17" only when it has items, so an
     * empty list never overwrites what is stored; errors are printed and nothing is written.
     */
    public void saveSettingItems() {
        try {
            if (component.app().getSettingItems().size() > 0) {
                String data = new Gson().toJson(component.app().getSettingItems());
                SecurePreferences.companion.getInstance().putString(component.session().getCurrentOrder().getId() + "17", data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setTransferDetails(ArrayList<TransferDetails> transferDetails) {
        this.transferDetails = transferDetails;
    }

    public void setFlagW(boolean flagW) {
        this.flagW = flagW;
    }

    public ArrayList<Bill> getBills() {
        return bills;
    }

    public void setSyncNote(String syncNote) {
        this.syncNote = syncNote;
    }

    public void setNamedValues(ArrayList<NamedValue> namedValues) {
        this.namedValues = namedValues;
    }

    public void setFlagY(boolean flagY) {
        this.flagY = flagY;
    }

    public ArrayList<MenuSection> getMenuSections() {
        return menuSections;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPayments(ArrayList<Payment> payments) {
        this.payments = payments;
    }

    public void setFlagZ(boolean flagZ) {
        this.flagZ = flagZ;
    }

    public boolean isAvailable() {
        return available;
    }

    public ArrayList<ItemDetails> getItemDetails() {
        return itemDetails;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * the next getBaseUrl already returns the new address.
     */
    public void setBaseUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        component.sharedPreferences().edit().putString("serverUrl", serverUrl).apply();
    }

    public void setMails(ArrayList<Mail> mails) {
        this.mails = mails;
    }

    public void setFlagAd(boolean flagAd) {
        this.flagAd = flagAd;
    }

    public ArrayList<TaxContractor> getTaxContractors() {
        return taxContractors;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setPrimaryFavorites(ArrayList<Favorite> primaryFavorites) {
        this.primaryFavorites = primaryFavorites;
    }

    public void setAppStarted(boolean appStarted) {
        this.appStarted = appStarted;
    }

    public ArrayList<Transfer> getTransfers() {
        return transfers;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setBlikRequests(ArrayList<BlikRequest> blikRequests) {
        this.blikRequests = blikRequests;
    }

    public ArrayList<Contractor2> getContractors() {
        return contractors;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public void setSecondaryFavorites(ArrayList<Favorite> secondaryFavorites) {
        this.secondaryFavorites = secondaryFavorites;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTertiaryFavorites(ArrayList<Favorite> tertiaryFavorites) {
        this.tertiaryFavorites = tertiaryFavorites;
    }

    public ArrayList<TransferDetails> getTransferDetails() {
        return transferDetails;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setSettingItems(ArrayList<Setting> settingItems) {
        this.settingItems = settingItems;
    }

    public void setFlagAc(boolean flagAc) {
        this.flagAc = flagAc;
    }

    public PushNotificationHandler getServiceManager() {
        return serviceManager;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public ArrayList<NamedValue> getNamedValues() {
        return namedValues;
    }

    public Boolean getLoggedIn() {
        return loggedIn;
    }

    public ArrayList<Payment> getPayments() {
        return payments;
    }

    public boolean isSecureScreen() {
        return secureScreen;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public boolean isKeystoreEnabled() {
        return keystoreEnabled;
    }

    public int getKeystoreVersion() {
        return keystoreVersion;
    }

    public void setSmartTransferLimit(int smartTransferLimit) {
        this.smartTransferLimit = smartTransferLimit;
    }

    public void setForeignTransferEnabledForPersonal(boolean foreignTransferEnabledForPersonal) {
        this.foreignTransferEnabledForPersonal = foreignTransferEnabledForPersonal;
    }

    public void setForeignTransferEnabledForBusiness(boolean foreignTransferEnabledForBusiness) {
        this.foreignTransferEnabledForBusiness = foreignTransferEnabledForBusiness;
    }

    public void setPhoneTransferEnabled(boolean phoneTransferEnabled) {
        this.phoneTransferEnabled = phoneTransferEnabled;
    }

    public void setOwnAccountPaymentEnabled(boolean ownAccountPaymentEnabled) {
        this.ownAccountPaymentEnabled = ownAccountPaymentEnabled;
    }

    public void setOtherAccountPaymentEnabled(boolean otherAccountPaymentEnabled) {
        this.otherAccountPaymentEnabled = otherAccountPaymentEnabled;
    }

    public void setMailEnabled(boolean mailEnabled) {
        this.mailEnabled = mailEnabled;
    }

    public void setComplaintEnabled(boolean complaintEnabled) {
        this.complaintEnabled = complaintEnabled;
    }

    public void setMailConfirmationEnabled(boolean mailConfirmationEnabled) {
        this.mailConfirmationEnabled = mailConfirmationEnabled;
    }

    public void setCards(boolean cards) {
        this.cards = cards;
    }

    public int getMainLayoutHeight() {
        return mainLayoutHeight;
    }

    public void setMainLayoutHeight(int mainLayoutHeight) {
        this.mainLayoutHeight = mainLayoutHeight;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    public void setReloadNeeded(boolean reloadNeeded) {
        this.reloadNeeded = reloadNeeded;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public void setTransfersLoaded(boolean transfersLoaded) {
        this.transfersLoaded = transfersLoaded;
    }

    public void setBlikEnabled(boolean blikEnabled) {
        this.blikEnabled = blikEnabled;
    }

    public void setBlikRegistered(boolean blikRegistered) {
        this.blikRegistered = blikRegistered;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setHistoryItems(ArrayList<HistoryItem> historyItems) {
        this.historyItems = historyItems;
    }

    public void setIncomingOperations(ArrayList<Operation> incomingOperations) {
        this.incomingOperations = incomingOperations;
    }

    public void setOutgoingOperations(ArrayList<Operation> outgoingOperations) {
        this.outgoingOperations = outgoingOperations;
    }

    public void setPlannedOperations(ArrayList<Operation> plannedOperations) {
        this.plannedOperations = plannedOperations;
    }

    public void setNotices(ArrayList<Notice> notices) {
        this.notices = notices;
    }

    public int getSmartTransferLimit() {
        return smartTransferLimit;
    }

    public boolean isForeignTransferEnabledForPersonal() {
        return foreignTransferEnabledForPersonal;
    }

    public boolean isForeignTransferEnabledForBusiness() {
        return foreignTransferEnabledForBusiness;
    }

    public boolean isPhoneTransferEnabled() {
        return phoneTransferEnabled;
    }

    public boolean isOwnAccountPaymentEnabled() {
        return ownAccountPaymentEnabled;
    }

    public boolean isOtherAccountPaymentEnabled() {
        return otherAccountPaymentEnabled;
    }

    public boolean isMailEnabled() {
        return mailEnabled;
    }

    public boolean isComplaintEnabled() {
        return complaintEnabled;
    }

    public boolean isMailConfirmationEnabled() {
        return mailConfirmationEnabled;
    }

    public boolean isDialerLoginEnabled() {
        return dialerLoginEnabled;
    }

    public boolean hasCards() {
        return cards;
    }

    public boolean isAllLoaded() {
        return allLoaded;
    }

    public String getRegulation1() {
        return regulation1;
    }

    public String getRegulation2() {
        return regulation2;
    }

    public String getBlikTerms() {
        return blikTerms;
    }

    public String getTermsText() {
        return termsText;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public String getJuniorName() {
        return juniorName;
    }

    public String getJuniorTitle() {
        return juniorTitle;
    }

    public void setJuniorName(String juniorName) {
        this.juniorName = juniorName;
    }

    public void setInsuranceUrl(String insuranceUrl) {
        this.insuranceUrl = insuranceUrl;
    }

    public void setInsuranceConsent(String insuranceConsent) {
        this.insuranceConsent = insuranceConsent;
    }

    public String getInsuranceUrl() {
        return insuranceUrl;
    }

    public String getInsuranceConsent() {
        return insuranceConsent;
    }

    public String getExchangeLogin() {
        return exchangeLogin;
    }

    public String getExchangeToken() {
        return exchangeToken;
    }

    public String getWidgetAccount() {
        return widgetAccount;
    }

    /**
     * Passes event to the repository's writeLog with a callback whose setData ignores the reply.
     * Its getUser, getUserLiveData and getCurrentPost throw UnimplementedException, so writeLog
     * must not call them.
     */
    private void sendEvent(String event) {
        ScreenHost<String> repositoryCallback = new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                throw new UnimplementedException();
            }

            @Override
            public void setData(String content) {

            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
                throw new UnimplementedException();
            }

            @Override
            public MedicalRecord getCurrentPost() {
                throw new UnimplementedException();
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
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return null;
            }
        };
        component.repository().writeLog(event, repositoryCallback);
    }

    /**
     * Tracks open activities so that finishAll can close them together. push ignores an activity
     * it already holds, and finishAll calls finish on each held activity without emptying the
     * list, so entries leave only through remove. As an inner class, it keeps a reference to the
     * App.
     */
    public class ActivityStack {
        private final ArrayList<Activity> activities = new ArrayList<>();

        public void finishAll() {
            for (Activity activity : activities) {
                if (activity != null)
                    activity.finish();
            }
        }

        public void push(Activity activity) {
            if (!activities.contains(activity))
                activities.add(activity);
        }

        public void remove(Activity activity) {
            activities.remove(activity);
        }
    }

    @androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // ProcessLifecycleOwner delivers ON_STOP once for the whole app, after its last activity
        // stops, not once for each activity; the event text goes to the repository log through
        // sendEvent.
        sendEvent("Przejście aplikacji mobilnej w tło.");
    }

    @androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        // ON_START arrives when the app's first activity starts again after the app was in the
        // background.
        sendEvent("Powrót aplikacji mobilnej z tła.");
    }

    /**
     * Applies the saved language again after a configuration change; the context the helper
     * returns is not used here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        localeWrapper.wrapWithSavedLanguage(this);
    }

    /**
     * Order matters here: component must exist before anything reaches it, and keys must be set
     * before setupTls, which reads keys[4] and keys[7] and loads the resources through
     * component.context().
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setAppStarted(true);

        // initFilter is static and uses no component, so it can run before the component is built.
        initFilter();
        component = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
        component.inject(this);
        NotificationHelper.Companion.getInstance().createNotificationChannels();
        // The push handler starts inactive.
        serviceManager = new PushNotificationHandler.Builder(this).setActive(false).build();
        component.app().setKeys(stringFromJNI());
        setupTls();

        // level holds the screen height in dp at start, for example 640 on a screen 640 dp tall;
        // onConfigurationChanged does not update it.
        setLevel(getResources().getConfiguration().screenHeightDp);

        // Registers the ON_START and ON_STOP methods above with the process lifecycle.
        androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        if (currentActivity != null)
            this.mainView = (ModelCallback) currentActivity;
    }
}
