/*
 * Hosts the smart_wyplata navigation graph, starting at smartWyplataMainFragment, and passes push
 * updates to BaseActivity handlers the same way the other screens do. When isWhitelistedAccount()
 * is true it needs READ_PHONE_STATE. With that permission it builds a TelraNixCollector and runs
 * collect() on a background thread, storing the result for getTelraNixId. Without it, it either
 * shows a rationale dialog or asks directly, and a refusal leads to a dialog that closes the
 * screen. Both permission requests use request code 0, which onRequestPermissionsResult matches.
 */
package pl.alnedex.mobile2.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import com.telranix.android.TelraNixCollector;
import com.telranix.android.TelraNixException;

import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;

public class SmartWyplataActivity extends BaseActivity implements StringCallback {
    NavController navController;
    NavGraph navGrapf;
    /**
     * Lets the push observer skip the first emission, which LiveData delivers as soon as it is
     * attached, and react only to later ones.
     */
    private boolean firstResume = true;
    private final int initialValue = 0;

    /**
     * Holds the last collected identifier and starts as "". It is written from the "Collector"
     * thread.
     */
    private String telraNixId = "";
    private ConfirmDialogParams permissionDialog = null;
    private TelraNixCollector deviceCollector;

    /**
     * Finds the controller of the nav host fragment and inflates the graph without setting it, so
     * onCreate can choose the start destination first.
     */
    private void initNavigation() {
        navController = Navigation.findNavController(this, R.id.smart_wyplata_nav_host_fragment);
        navGrapf = navController.getNavInflater().inflate(R.navigation.smart_wyplata_graph);
    }

    /**
     * Observes service-manager updates for this activity's lifecycle and dispatches every emission
     * after the first through handlePush to BaseActivity actions.
     */
    private void observePushEvents() {
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long value) {
                if (!firstResume) {

                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnBlikRequest() {
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnAuthOrder() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus reports true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override
                        public void pushOnAuthOrderMac() {
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {
                        }

                        @Override
                        public void pushSwitchOperator() {
                            refreshAccounts();
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public void pushDisAuthOrder() {
                        }

                        @Override
                        public void refreshProd() {
                            // Sets the active item's level to 1.
                            App.component.app().findActiveItem().setLevel(1);
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            return SmartWyplataActivity.this;
                        }
                    });
                }
                firstResume = false;
            }
        });
    }

    private void setupDeviceCollector() {
        // With device insight disabled no collector is created, and getTelraNixId keeps returning
        // "".
        if (App.component.clock().isWhitelistedAccount()) {
            // Collection starts right away only when READ_PHONE_STATE is already granted.
            // Otherwise the permission flow decides, and onRequestPermissionsResult starts
            // collection once the user grants it.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPhonePermission();
            } else {
                deviceCollector = new TelraNixCollector(getApplicationContext());
                startDeviceCollection();
            }
        }

    }

    private void requestPhonePermission() {
        // The system reports that a rationale is due after an earlier refusal, so in that case the
        // explaining dialog is shown instead of the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            showPermissionRationale();
        } else {
            // Request code 0 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
        }

    }

    /**
     * Builds the rationale dialog parameters and stores them in permissionDialog. The positive
     * button asks for the permission again and the negative button closes the screen.
     */
    private ConfirmDialogParams createPermissionRationaleParams() {
        permissionDialog = new ConfirmDialogParams(this,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                getString(R.string.wymagane_zezwolenie_na_telefon),
                getString(R.string.zezwol),
                getString(R.string.zamknij),
                ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
                requestPermission();
            }

            @Override
            public void onNegativeClick() {
                finish();
            }

            @Override
            public void onNeutralClick() {
            }

            @Override
            public void onDismiss() {
            }
        });
        return permissionDialog;

    }

    private void showPermissionRationale() {
        // The dialog field comes from BaseActivity. A new dialog is built only when none is
        // showing, so repeated calls do not stack dialogs.
        if (dialog == null || !dialog.isShowing()) {
            dialog = AppUtils.createAlertDialog(createPermissionRationaleParams());
            styleDialog(dialog);
        }
    }

    private void showPermissionDeniedDialog() {
        if (dialog == null || !dialog.isShowing()) {
            dialog = AppUtils.createAlertDialog(createPermissionDeniedParams());
            styleDialog(dialog);
        }
    }

    /**
     * The denial dialog has only an OK action, which closes the screen, so refusing the permission
     * ends this flow.
     */
    private ConfirmDialogParams createPermissionDeniedParams() {
        permissionDialog = new ConfirmDialogParams(this,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                getString(R.string.zezwol_na_dostep_do_telefonu),
                getString(android.R.string.ok),
                "",
                ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
                finish();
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
        return this.permissionDialog;

    }

    @Override
    public void onText(String s) {
        handlePendingRequest(s);
    }

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    /**
     * The graph's start destination has to be set before setGraph, because setGraph navigates to
     * whatever start destination the graph holds at that moment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);

        setContentView(R.layout.activity_smart_wyplata);

        initNavigation();

        navGrapf.setStartDestination(R.id.smartWyplataMainFragment);
        navController.setGraph(navGrapf);

        observePushEvents();
        // Runs after the layout and navigation are ready, so a permission dialog appears over the
        // loaded screen.
        setupDeviceCollector();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request with code 0 and exactly one result is handled here. Any other code or
        // result count goes to the superclass.
        if (requestCode == 0 && grantResults.length == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDeniedDialog();
            } else {
                // Once the permission is granted the collector is created and collection starts,
                // the same as the already-granted path in setupDeviceCollector.
                deviceCollector = new TelraNixCollector(this);
                startDeviceCollection();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Asks for READ_PHONE_STATE again with request code 0. This runs when the rationale dialog's
     * positive button is pressed.
     */
    public void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
    }

    // Collects the device fingerprint off the main thread
    public void startDeviceCollection() {
        // telraNixId is written on this thread and keeps its previous value if collect
        // throws.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // collect() runs on this background thread, so the UI thread is not held while
                    // it works.
                    final String result = deviceCollector.collect();
                    telraNixId = result;
                } catch (TelraNixException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
        }, "Collector");
        // The thread is started and not joined, so onCreate returns before any identifier is
        // available.
        thread.start();
    }

    /**
     * Returns "" until a collect() call has finished successfully, so callers that read it early
     * get the empty value.
     */
    public String getTelraNixId() {
        return telraNixId;
    }
}
