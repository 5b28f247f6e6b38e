package pl.alnedex.mobile2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowView;

import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import standin.bank.BankServer;

/**
 * The simulated phone of the start and the tests: an ordinary phone (release-keys build, ADB off,
 * network on, its own ANDROID_ID) whose bank is the stand-in server (stubs/bank-server). It
 * launches the app as the launcher does, follows the screens the app starts and reads them.
 */
public class Phone {

    /** The QR text of the customer in stubs/bank-server/bank.xml: activation code and bank code. */
    public static final String QR = "88861488959573727419127477xBCbn99999";
    /** The PIN chosen at registration (5 to 20 digits). */
    public static final String PIN = "13579";

    public final Context context = RuntimeEnvironment.getApplication();
    public final BankServer server;
    /** The screen in front. */
    public Activity screen;
    /** The activities created since the phone was set up. */
    private final List<Activity> opened = new ArrayList<>();

    /** Sets up the phone and starts the stand-in server; Robolectric has created the app's Application. */
    public Phone() throws Exception {
        // a fresh install: no secure preferences kept by an earlier test of the same JVM
        SecurePreferences.setInstance(null);
        // nor the FileProvider's roots, which name an earlier test's data folder
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // view animations run as the framework runs them (an endless pulse would otherwise move the clock on)
        ShadowView.setUseRealViewAnimations(true);
        server = BankServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverUrl", server.getBaseUrl())
                .putString("primaryUrl", server.getBaseUrl())
                .putString("fallbackUrl", server.getBaseUrl())
                .commit();
        ShadowBuild.setTags("release-keys");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
        Settings.Secure.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        // the system's sticky broadcast of the network state
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ((android.app.Application) context).registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, android.os.Bundle state) { opened.add(activity); }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** Stops the screens behind the one in front, as the system stops them (a push then meets the app in the background's state). */
    public void stopScreensBehind() {
        stopScreensBut(screen);
    }

    /** The user leaves the app: every screen stopped, as the system stops them. */
    public void leave() {
        stopScreensBut(null);
    }

    private void stopScreensBut(Activity kept) {
        for (Activity opened : opened) {
            if (opened != kept) {
                ((androidx.lifecycle.LifecycleRegistry) ((androidx.activity.ComponentActivity) opened).getLifecycle())
                        .setCurrentState(androidx.lifecycle.Lifecycle.State.CREATED);
            }
        }
    }

    /**
     * Taps the button that sends to the bank and turns the phone while the bank answers: the
     * stand-in holds its answer until the screen is made anew.
     */
    public void turnWhileTheBankAnswers(int button) {
        synchronized (server.getBank()) {
            screen.findViewById(button).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof pl.alnedex.mobile2.view.WaitDialog);
            screen.recreate();
            waitFor(screen::isDestroyed);
        }
        settle();
    }

    /** Taps a notification the app posted: the screen its intent starts. */
    public Activity tap(android.app.Notification notification) throws Exception {
        return open(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /** Taps the app's icon: the launcher intent, resolved through the package manager. */
    public Activity launch() throws Exception {
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Follows the app's screen that the one in front started; null when it started none (or another app's). */
    public Activity next() throws Exception {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        if (intent != null && intent.getComponent() == null) {
            System.out.println("  (started outside the app: " + intent.getAction() + ")");
            return null;
        }
        return intent == null ? null : open(intent);
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return screen;
    }

    /** The dialer's keys 0 to 9. */
    public static final int[] DIGITS = {R.id.dialerButton11, R.id.dialerButton1, R.id.dialerButton2, R.id.dialerButton3,
            R.id.dialerButton4, R.id.dialerButton5, R.id.dialerButton6, R.id.dialerButton7,
            R.id.dialerButton8, R.id.dialerButton9};

    /** A phone registered before, the app launched and the PIN typed: the screen the login opens (home). */
    public Activity logIn() throws Exception {
        register(PIN);
        launch();
        next();
        typePin(PIN);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return next();
    }

    /** From the home screen: the drawer's settings item, then the given item of the settings screen: the screen it opens. */
    public Activity settings(int item) throws Exception {
        ((pl.alnedex.mobile2.activities.MainActivity) screen).toggleDrawer();
        screen.findViewById(R.id.left_drawer_layout_main_settings_item).performClick();
        settle();
        if (!(next() instanceof pl.alnedex.mobile2.activities.UstawieniaActivity)) {
            throw new AssertionError(show());
        }
        screen.findViewById(item).performClick();
        settle();
        return next();
    }

    /** From the home screen: the drawer's log-out, confirmed; the app goes through Splash to the login screen. */
    public void logOut() throws Exception {
        ((pl.alnedex.mobile2.activities.MainActivity) screen).toggleDrawer();
        screen.findViewById(R.id.left_drawer_layout_main_logout_item).performClick();
        waitFor(() -> !dialogs().isEmpty());
        tap(context.getString(R.string.tak));
        if (!(next() instanceof pl.alnedex.mobile2.activities.SplashActivity)
                || !(next() instanceof pl.alnedex.mobile2.activities.LogActivity)) {
            throw new AssertionError(show());
        }
    }

    /** Types the PIN on the login screen's dialer and presses its login button. */
    public void typePin(String pin) {
        for (char digit : pin.toCharArray()) {
            screen.findViewById(DIGITS[digit - '0']).performClick();
        }
        screen.findViewById(R.id.dialer_fragment_button).performClick();
        settle();
    }

    /** Types the PIN on the dialer of a confirm screen (its own ids) and presses its confirm button. */
    public void enter(int dialer, int button, String pin) {
        View pad = screen.findViewById(dialer);
        for (char digit : pin.toCharArray()) {
            pad.findViewById(DIGITS[digit - '0']).performClick();
        }
        screen.findViewById(button).performClick();
        settle();
    }

    /** Taps the visible view with the text, in the open dialogs of the screen in front first. */
    public void tap(String text) {
        List<View> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && owner(dialog.getContext()) == screen) {
                find(dialog.getWindow().getDecorView(), text, found);
            }
        }
        find(screen.getWindow().getDecorView(), text, found);
        found.get(0).performClick();
        settle();
    }

    private static void find(View view, String text, List<View> found) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView
                && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** Runs the phone (main looper, its clock and the background tasks) until the condition holds, 30 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the phone until the background tasks are done and the main looper is idle. */
    public static void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        long end = System.currentTimeMillis() + 30000;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            step();
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What the screen in front shows: its class and the texts of its visible views, then its open dialogs'. */
    public String show() {
        StringBuilder out = new StringBuilder(screen.getClass().getSimpleName() + ": " + texts(screen.getWindow()));
        for (String dialog : dialogs()) {
            out.append("\n  dialog: ").append(dialog);
        }
        return out.toString();
    }

    /** The texts of the open dialogs of the screen in front. */
    public List<String> dialogs() {
        List<String> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && owner(dialog.getContext()) == screen) {
                dialogs.add(texts(dialog.getWindow()));
            }
        }
        return dialogs;
    }

    private static String texts(Window window) {
        List<String> texts = new ArrayList<>();
        collect(window.getDecorView(), texts);
        return texts.toString();
    }

    private static Context owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().replaceAll("\\p{Zs}", " ").trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * A phone registered before: registered with the customer's QR activation code through the
     * app's own registration task (the one the registration screens run; see QrRegistration for
     * the screens themselves).
     */
    public void register(String pin) {
        register(QR, "jkowalski", "Mój bank", pin);
    }

    /** The same with another QR text, internet-banking login and profile name. */
    public void register(String qr, String login, String profileName, String pin) {
        RegisterData data = new RegisterData();
        data.setIdentifier(qr.substring(0, 24));
        data.setVerificationCode(qr.substring(24, 32));
        data.setBankCode(qr.substring(32));
        data.setIdent(login);
        data.setProfileName(profileName);
        App.component.repository().activate(data, pin, data.getBankCode(), "", new ScreenHost<String>() {
            public void setData(String value) { }
            public MutableLiveData<Customer> getUserLiveData() { return null; }
            public MedicalRecord getCurrentPost() { return null; }
            public Customer getUser() { return null; }
            public void refresh() { }
            public ViewGroup getContainer() { return null; }
            public boolean isActive() { return false; }
            public AppCompatActivity getHostActivity() { return null; }
        });
        settle();
    }

    /** Switches the phone off: the app's process ends with its BLIK polling, then the stand-in stops. */
    public void stop() {
        ((App) context).stopTimer();
        // the requests still running finish against this test's server, not in the next test
        settle();
        server.stop();
    }
}
