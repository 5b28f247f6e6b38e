/*
 * Startup screen that decides where the app goes next. It reads the launching intent's extras to
 * hand a tapped push to the service manager and to remember a matching order, loads keys from the
 * native library, and then waits on connectivity. Each connectivity emission runs the device
 * checks (ADB, root) and then shows an error dialog, opens LogActivity when syncSession succeeds,
 * or opens RegisterDeviceActivity. At most one error dialog is shown at a time; it is held in
 * errorDialog and dismissed on pause, on stop or when login opens. onResume replays onNewIntent
 * with the launch intent, so the order match runs again each time the screen returns.
 */
package pl.alnedex.mobile2.activities;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;

import java.security.SecureRandom;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushNotificationHandler;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.CrashHandler;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.notifications.NotificationHelper;

public class SplashActivity extends BaseActivity {

    static {
        // Runs once when the class is initialised, before any instance exists; stringFromJNI below
        // is bound to this library, so a load failure stops the class from initialising.
        System.loadLibrary("native-lib");
    }

    /**
     * Trimmed value of the "arg2" extra; it stays null when the launch intent has no such extra.
     */
    private String targetKey;
    private ProgressBar progressBar;
    /**
     * The one error dialog this screen owns; showErrorDialog replaces it only when it is absent or
     * no longer showing.
     */
    private Dialog errorDialog;
    private String pendingRoute = "";
    private final Random random = new SecureRandom();
    private boolean firstLaunch = true;
    private int retryCount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is set
        // before setContentView so the first frame is already covered.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_splash);
        if (App.component.app().isSecureScreen()) {
            // The handler is process-wide and is installed only in secure-screen mode.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        final ConstraintLayout mainLayout = findViewById(R.id.splash_main);
        // Fires on every layout pass and is never removed, so the stored height follows later
        // layout changes, not just the first one.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                App.component.app().setMainLayoutHeight(mainLayout.getHeight());
            }
        });
        // When something else already sits below this activity in its task, the splash closes at
        // once and none of the startup logic below runs.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // showErrorDialog and onStop both use progressBar, so it must be assigned before
        // either of them can run, also before the setup below that can fail.
        progressBar = findViewById(R.id.loading_progress_bar);
        try {
            final Intent intent = getIntent();
            if ((intent != null) && (intent.getExtras() != null)) {
                final Bundle bundle = intent.getExtras();
                if (bundle.getString("arg2") != null) {
                    // requireNonNull cannot fail here because the extra was checked just above;
                    // the trim applies to every later comparison.
                    targetKey = Objects.requireNonNull(bundle.getString("arg2")).trim();
                }
                // A tapped notification of an authorization (1) or a message (2) push whose key names
                // a profile of the phone: the push the user chose, handed on as handled, so the login
                // opens it (LogActivity.onResume switches to that profile).
                if (targetKey != null && ("1".equals(bundle.getString("arg1")) || "2".equals(bundle.getString("arg1")))
                        && SortHelper.INSTANCE.findByKey(targetKey) != null) {
                    final PushNotificationHandler push = App.component.app().getServiceManager();
                    // Parsing cannot throw here, because the condition above lets through only "1"
                    // or "2".
                    push.setType(Integer.valueOf(bundle.getString("arg1")));
                    push.setOrderId(targetKey);
                    // A missing "arg3" becomes an empty operator id rather than null.
                    push.setOperatorId(bundle.getString("arg3", ""));
                    push.setHandled(true);
                }
                // Runs for any extras, not only for push taps; with a null targetKey the
                // comparison below simply never matches.
                final List<Order> orderList = App.component.session().getOrders();
                for (final Order order1 : orderList) {
                    // An order matches when its customerId followed by its label with "AM" removed
                    // equals targetKey ignoring case, and targetKey is not the current order's id;
                    // e.g. id "123" and label "AM45" give "12345". Each match writes targetKey
                    // under "3".
                    if (((order1.getCredentials().getCustomerId() + order1.getCredentials().getLabel().replace("AM", "")).equalsIgnoreCase(targetKey)) && (!targetKey.trim().equalsIgnoreCase(App.component.session().getCurrentOrder().getId()))) {
                        SecurePreferences.companion.getInstance().putString("3", targetKey);
                    }
                }
            }
            // An exception from the native call, like any other in this block, ends in the
            // bad-data dialog.
            App.component.app().setKeys(stringFromJNI());
            App.component.app().setAppStarted(true);
            NotificationHelper.Companion.getInstance().cancelAllNotifications();
            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Stores the screen height in density-independent pixels: 1920 px at density 3.0 gives
            // 640.
            App.component.app().setLevel((int) (metrics.heightPixels / metrics.density));
            // Bound to this activity's lifecycle and may fire again when connectivity changes, so
            // the branch below can run several times; showErrorDialog keeps that from stacking
            // dialogs.
            getConnectivityData().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isConnected) {
                    if ((isConnected != null) && isConnected) {
                        // ADB is checked first and gets its own message; the check below is
                        // reached only with ADB off, so a rooted device gets the not-verified
                        // message.
                        if (isAdbEnabled()) {
                            showErrorDialog(StatusCode.STATUS_ENABLED_ADB);
                        } else {
                            if ((isDeviceRooted()) || (isAdbEnabled()) || (isDeviceRooted())) {
                                showErrorDialog(StatusCode.STATUS_DEVICE_NOT_VERIFIED);
                            } else if (App.component.app().syncSession()) {
                                openLogin();
                            } else {
                                final Intent intent = new Intent(SplashActivity.this, RegisterDeviceActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    } else {
                        // Null and false both count as offline. The network dialog leaves the
                        // splash open, so a later connected emission can still move on.
                        showErrorDialog(StatusCode.STATUS_NETWORK_ERROR);
                    }
                }
            });
        } catch (final Exception e) {
            // Any failure while reading extras, loading keys or registering the observer lands
            // here; the bad-data dialog's OK clears app data and closes the screen.
            e.printStackTrace();
            showErrorDialog(StatusCode.STATUS_BAD_DATA);
        }
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    private native String[] stringFromJNI();

    private void showErrorDialog(final StatusCode code) {
        // The spinner is hidden in every case. A new dialog is built only when none is showing, so
        // while one is visible, later codes are dropped rather than queued.
        progressBar.setVisibility(View.INVISIBLE);
        if ((errorDialog == null) || (!errorDialog.isShowing())) {
            errorDialog = AppUtils.createAlertDialog(buildErrorDialog(code));
            errorDialog.show();
        }
    }

    /**
     * Maps a status code to dialog text. Every code shares the error title, an empty second button
     * and the accent colour for both colour slots; STATUS_DEVICE_VERIFIED and any unlisted code
     * get an empty message and button label.
     */
    private ConfirmDialogParams buildErrorDialog(final StatusCode code) {
        final String title;
        final String message;
        final String firstButton;
        final String secondButton = "";
        title = getString(R.string.error);
        final int color = ThemeColors.getInstance().getAccentColor();
        switch (code) {
            case STATUS_BAD_DATA:
                message = getString(R.string.bad_data_error);
                firstButton = getString(android.R.string.ok);
                break;
            case STATUS_NETWORK_ERROR:
                message = getString(R.string.no_network_connection);
                firstButton = getString(android.R.string.ok);
                break;
            case STATUS_ENABLED_ADB:
                message = getString(R.string.turn_off_usb_debugging_message);
                firstButton = getString(android.R.string.ok);
                break;
            case STATUS_SAFETYNET_NOT_VERIFIED:
                message = getString(R.string.device_safety_net_not_verified_message);
                firstButton = getString(android.R.string.ok);
                break;
            case STATUS_GOOGLE_PLAY_SERVICES_NOT_INSTALLED:
                message = getString(R.string.device_google_play_services_not_installed);
                firstButton = getString(android.R.string.ok);
                break;
            case STATUS_DEVICE_NOT_VERIFIED:
                message = getString(R.string.device_not_verified_message);
                firstButton = getString(android.R.string.ok);
                break;
            case STATUS_SERVER_CONNECTION_FAILURE:
                message = getString(R.string.server_communication_error);
                firstButton = getString(android.R.string.ok);
                break;
            case STATUS_DEVICE_VERIFIED:
            default:
                message = "";
                firstButton = "";
        }
        return new ConfirmDialogParams(SplashActivity.this, title, message, firstButton, secondButton, color, color, false, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
                // For bad data only, OK asks the system to clear the app's user data, which is
                // available from KitKat on.
                if (code == StatusCode.STATUS_BAD_DATA) {
                    if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
                    }
                }
                // Every code except the network error closes the splash on OK; after a network
                // error the screen stays and waits for the next connectivity emission.
                if (code != StatusCode.STATUS_NETWORK_ERROR) {
                    finish();
                }
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onDismiss() {

            }
        });
    }

    @Override
    public void onModel(PushMessage pushMessage) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void openLogin() {
        try {
            // Any showing dialog is dismissed before the activity finishes. The catch repeats the
            // launch, so a failure during the dismiss still reaches LogActivity with
            // device_verified set.
            if ((errorDialog != null) && (errorDialog.isShowing())) {
                errorDialog.dismiss();
            }
            final Intent loginIntent = new Intent(SplashActivity.this, LogActivity.class);
            loginIntent.putExtra("device_verified", true);
            startActivity(loginIntent);
            finish();
        } catch (Exception e) {
            final Intent loginIntent = new Intent(SplashActivity.this, LogActivity.class);
            loginIntent.putExtra("device_verified", true);
            startActivity(loginIntent);
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final Bundle bundle = intent.getExtras();
        if ((bundle != null) && (bundle.getString("arg2") != null)) {
            // Refreshes the session before reading orders, then applies the same match rule as
            // onCreate to this intent's "arg2"; each match writes the field targetKey under "3".
            App.component.app().syncSession();
            final List<Order> orderList = App.component.session().getOrders();
            for (final Order order1 : orderList) {
                if (((order1.getCredentials().getCustomerId() + order1.getCredentials().getLabel().replace("AM", "")).
                        equalsIgnoreCase(Objects.requireNonNull(bundle.getString("arg2")).trim())) && (!Objects.requireNonNull(bundle.getString("arg2")).trim().equalsIgnoreCase(App.component.session().getCurrentOrder().getId()))) {
                    SecurePreferences.companion.getInstance().putString("3", targetKey);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Dismissed here so no dialog stays attached to a window that is going to the background
        // or away.
        if ((errorDialog != null) && (errorDialog.isShowing())) {
            errorDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Replays the launch intent on every resume, so syncSession and the order match run again
        // each time the screen comes back.
        onNewIntent(getIntent());
        super.onResume();
    }

    @Override
    protected void onStop() {
        progressBar.setVisibility(View.INVISIBLE);
        // Dismissed again in case a dialog was shown after onPause.
        if ((errorDialog != null) && (errorDialog.isShowing())) {
            errorDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Outcomes passed to showErrorDialog; buildErrorDialog turns each one into its dialog text.
     */
    private enum StatusCode {
        STATUS_DEVICE_VERIFIED,
        STATUS_DEVICE_NOT_VERIFIED,
        STATUS_GOOGLE_PLAY_SERVICES_NOT_INSTALLED,
        STATUS_SERVER_CONNECTION_FAILURE,
        STATUS_ENABLED_ADB,
        STATUS_SAFETYNET_NOT_VERIFIED,
        STATUS_NETWORK_ERROR,
        STATUS_BAD_DATA
    }
}
