/*
 * Hosts the device-registration flow inside a navigation host. onCreate applies the secure flag
 * and theme, reads the "fromLogin" extra, builds the device collector and wait dialog, then asks
 * for the camera permission (code 100) before resetting the nav graph. A registration callback
 * arrives as a VIEW intent whose "state" must match the held RegisterData state. Its Base64 "code"
 * is split into identifier, verification code and token, which are passed on to the account-name
 * screen. The phone-state permission (code 0) gates device collection, setRegistration and
 * getDeviceInfo expose the shared registration and collected data, and back presses walk the phase
 * screens backward.
 */
package pl.alnedex.mobile2.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.telranix.android.TelraNixCollector;
import com.telranix.android.TelraNixException;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;

public class RegisterDeviceActivity extends BaseActivity {
    /**
     * Created in onCreate with the application context, and replaced by one bound to this activity
     * when the phone-state permission is granted.
     */
    private TelraNixCollector deviceCollector;
    NavController navController;
    private Dialog progressDialog;
    private final int count = 0;
    /**
     * Registration in progress: onNewIntent ignores callback intents while this is null, and fills
     * identifier, verification code and token into it before navigating.
     */
    private RegisterData registration;

    /**
     * Last message dialog built by showMessage; each call replaces the reference, so onDestroy
     * dismisses only the latest one.
     */
    private Dialog alertDialog = null;
    private ConfirmDialogParams authDialog = null;

    private String lastResult = "";
    /**
     * When true, backing out of the first phase or the bank list returns to LogActivity instead of
     * the main registration screen.
     */
    private boolean openedFromLogin = false;
    private String pendingState = "";
    /**
     * Written by the collector thread and read through getDeviceInfo; it stays empty until a
     * collection succeeds.
     */
    private String deviceInfo = "";

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's locale wrapper, so resources in this activity
        // resolve in the app's chosen language.
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    public void setRegistration(RegisterData registration) {
        this.registration = registration;
    }

    @Override
    public void onModel(PushMessage event) {
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is set only when the app setting asks for it, and it keeps the window out of
        // screenshots and the recents preview.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_register_device);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // getBoolean returns false when the key is missing, so a plain launch counts as not
            // coming from login.
            openedFromLogin = extras.getBoolean("fromLogin");
        }

        deviceCollector = new TelraNixCollector(getApplicationContext());
        // This creates progressDialog, which collectDeviceInfo shows, so it must run before any
        // collection starts.
        createProgressDialog();
        // Request code 100 ties the answer to the camera branch of onRequestPermissionsResult; if
        // the permission is already held, ensurePermission sets the graph at once.
        ensurePermission(Manifest.permission.CAMERA, 100);
    }

    @Override
    protected void onDestroy() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only VIEW intents are handled, and only once a registration exists; onResume also passes
        // the launching intent here, and a non-VIEW intent has no effect.
        if (registration != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            String token = uri.getQueryParameter("code");
            String hash = uri.getQueryParameter("state");
            // The "state" parameter must match the registration's state, ignoring case; a missing
            // parameter fails both this and the "503" check and ends in the generic error.
            if (registration.getState().equalsIgnoreCase(hash)) {
                String decoded = "";
                try {
                    // A missing code becomes an empty string, which decodes to an empty result and
                    // so leads to the error message below.
                    if (token == null) token = "";
                    // The decoded bytes are turned back into text with the platform default
                    // charset.
                    decoded = new String(Base64.decode(token.getBytes(), Base64.DEFAULT));
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(R.string.dodanie_konta_err);
                }
                if (decoded.trim().equalsIgnoreCase("")) {
                    showMessage(R.string.dodanie_konta_err);
                } else {
                    try {
                        // decoded payload: 24-char identifier + 8-char code, then '#' and the token
                        String[] tokens = decoded.split("#");
                        navController = Navigation.findNavController(this, R.id.register_nav_host_fragment);
                        // Example: a 32-character first part gives characters 0–23 as the
                        // identifier and 24–31 as the verification code; a shorter part or a
                        // missing '#' throws, and the catch below shows the same error.
                        registration.setIdentifier(tokens[0].substring(0, 24));
                        registration.setVerificationCode(tokens[0].substring(24, 32));
                        registration.setToken(tokens[1]);
                        setRegistration(registration);
                        Bundle data = new Bundle();
                        data.putParcelable("register", registration);

                        // Only the bank list and main screens have an action to the account-name
                        // screen; from any other destination the parsed data is stored but no
                        // navigation happens.
                        if (navController.getCurrentDestination().getId() == R.id.registerBankListFragment) {
                            navController.navigate(R.id.action_registerBankListFragment_to_registerAccountNameFragment, data);
                        } else if (navController.getCurrentDestination().getId() == R.id.registerMainFragment) {
                            navController.navigate(R.id.action_registerMainFragment_to_registerAccountNameFragment, data);
                        }
                    } catch (Exception e) {
                        showMessage(R.string.dodanie_konta_err);
                    }
                }
            } else if ("503".equalsIgnoreCase(hash)) {
                try {
                    startActivity(new Intent(this, SplashActivity.class));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showMessage(R.string.dodanie_konta_err);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // An empty result array means the request was interrupted, and it is treated as a
            // denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showMessage(R.string.brak_dostepu_do_kamery);
            } else {
                try {
                    navController = Navigation.findNavController(this, R.id.register_nav_host_fragment);
                    // Setting the graph again restarts navigation at its start destination now
                    // that the camera is allowed; if the nav host is missing, the activity closes.
                    navController.setGraph(navController.getGraph());
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
        } else if ((requestCode == 0) && (grantResults.length == 1)) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPhoneStateRequired();
            } else {
                // Before collecting, the collector is rebuilt with this activity as its context.
                deviceCollector = new TelraNixCollector(this);
                collectDeviceInfo();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The launching intent goes through the same handling on each resume, so a callback that
        // started the activity is processed once a registration has been set.
        onNewIntent(getIntent());
    }

    public void collectDeviceInfo() {
        // progressDialog exists only after onCreate has run createProgressDialog.
        progressDialog.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Collection runs on the "Collector" worker thread. If it throws
                    // TelraNixException, deviceInfo keeps its previous value, initially
                    // empty.
                    String collected = deviceCollector.collect();
                    deviceCollector.getVersion();
                    deviceInfo = collected;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } catch (TelraNixException e) {
                    // collection failed; the wait dialog is still closed below
                } finally {
                    // Runs in finally, so the wait dialog closes after both success and failure
                    // unless the activity is already finishing.
                    if (progressDialog != null && !isFinishing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }, "Collector");
        thread.start();
    }

    public void askPhoneStatePermission() {
        // The rationale dialog is shown when the system says the user declined before; otherwise
        // the permission is requested directly with code 0.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            showPhoneStateRationale();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
        }
    }

    public void showPhoneStateRationale() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.wymagane_zezwolenie_na_telefon));
        builder.setPositiveButton(getString(R.string.zezwol), (dialogInterface, i) -> onAllowClick(dialogInterface, i));
        builder.setNegativeButton(getString(R.string.zabron), (dialogInterface, i) -> onDenyClick(dialogInterface, i));
        // The dialog cannot be cancelled, so the user must choose allow, which requests again, or
        // deny, which finishes the activity.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showPhoneStateRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.zezwol_na_dostep_do_telefonu));
        // After a phone-state denial, the only button here closes the activity, so registration
        // cannot continue without the permission.
        builder.setPositiveButton("OK", (dialogInterface, i) -> onCancelClick(dialogInterface, i));
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void requestPhoneStatePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
    }

    public RegisterData getRegistration() {
        return registration;
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        finish();
    }

    private void onDenyClick(DialogInterface dialog, int which) {
        finish();
    }

    private void onAllowClick(DialogInterface dialog, int which) {
        requestPhoneStatePermission();
    }

    /** A message of the registration (an error), with an OK button that closes it. */
    private void showMessage(int message) {
        // Empty title and negative label, accent colour for both buttons and empty callbacks, so
        // OK only closes the message.
        authDialog = new ConfirmDialogParams(this, "", getString(message), getString(android.R.string.ok), "",
                ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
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
        // The new dialog replaces alertDialog, so onDestroy dismisses the most recent message.
        alertDialog = AppUtils.createAlertDialog(authDialog);
        styleDialog(alertDialog);
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    private void createProgressDialog() {
        progressDialog = AppUtils.createWaitDialog(this, false);
    }

    private void handleBackPress() {
        navController = Navigation.findNavController(this, R.id.register_nav_host_fragment);
        // Phases 2–4 step back one phase. The first phase and the bank list go to the main
        // registration screen, or to LogActivity when opened from login. Any other screen closes
        // the activity.
        if (navController.getCurrentDestination().getId() == R.id.registerPhase2Fragment) {
            navController.navigate(R.id.action_registerPhase2Fragment_to_registerPhase1Fragment);
        } else if (navController.getCurrentDestination().getId() == R.id.registerPhase3Fragment) {
            navController.navigate(R.id.action_registerPhase3Fragment_to_registerPhase2Fragment);
        } else if (navController.getCurrentDestination().getId() == R.id.registerPhase4Fragment) {
            navController.navigate(R.id.action_registerPhase4Fragment_to_registerPhase3Fragment);
        } else {
            if (navController.getCurrentDestination().getId() == R.id.registerPhase1Fragment || navController.getCurrentDestination().getId() == R.id.registerBankListFragment) {
                if (openedFromLogin) {
                    startActivity(new Intent(RegisterDeviceActivity.this, LogActivity.class));
                    finish();
                } else if (navController.getCurrentDestination().getId() == R.id.registerPhase1Fragment) {
                    navController.navigate(R.id.action_registerPhase1Fragment_to_registerMainFragment);
                } else if (navController.getCurrentDestination().getId() == R.id.registerBankListFragment) {
                    navController.navigate(R.id.action_registerBankListFragment_to_registerMainFragment2);
                }
            } else {
                finish();
            }
        }
    }

    public void ensurePermission(String permission, int requestCode) {
        // A request is sent only when the check returns DENIED; the answer comes back in
        // onRequestPermissionsResult with the given code.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(RegisterDeviceActivity.this, new String[]{permission}, requestCode);
        } else {
            try {
                navController = Navigation.findNavController(this, R.id.register_nav_host_fragment);
                // Resetting the graph restarts at its start destination; if the nav host cannot be
                // found, the exception is logged and the activity closes.
                navController.setGraph(navController.getGraph());
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }
}
