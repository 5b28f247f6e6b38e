/*
 * Hosts a navigation graph of notification screens and handles push updates, turning on mobile
 * authorization with an SMS code, and back navigation. onCreate sets the graph with all three
 * refresh flags true and then subscribes to the service manager's update stream. After the first
 * emission, each update goes to handlePush with a callback that routes each push kind to
 * showNotificationsIfNeeded, navigateToMainFragment, handlePendingRequest, resetSession or
 * refreshAccounts. Confirming the mobile-authorization dialog opens an SMS input dialog and
 * requests a code; the typed code goes through enableMobileAuth to the repository, and the result
 * is shown as a toast. navController, firstLoad and the dialog field from BaseActivity are shared
 * by these paths.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.dialog.InputDialog;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

/**
 * As a StringCallback it sends text results to handlePendingRequest and PushMessage results to
 * openBlikOperation.
 */
public class NotyfikacjeActivity extends BaseActivity implements StringCallback {
    NavController navController;
    NavGraph navGraph;
    private ConstraintLayout rootLayout;
    /**
     * LiveData can hand an already-set value to a new observer straight away, so this flag keeps
     * that replayed value from being treated as a new push.
     */
    private boolean firstLoad = true;
    private ConfirmDialogParams mobileAuthDialog = null;
    private ConfirmDialogParams pendingDialog = null;
    /**
     * Holds the last InputDialog built by buildInputDialog; showSmsDialog then wraps it in the
     * dialog field.
     */
    private InputDialog smsDialog = null;

    /**
     * Asks the repository to send an SMS code for the given login and kind; the host passed along
     * supplies only this activity, with null user, post and container and isActive false.
     */
    private void sendAuthRequest(String content, String rodzaj) {
        App.component.repository().sendSmsCode(content, rodzaj, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String result) {
                // The session's last response must be OK, ignoring case, and the trimmed result
                // must be neither "error" nor "NOK", so a reply of " nok " fails the check.
                if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")
                        && !result.trim().equalsIgnoreCase("error")
                        && !result.trim().equalsIgnoreCase("NOK")) {
                    result.trim().equalsIgnoreCase("");
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {}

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
                return NotyfikacjeActivity.this;
            }
        });
    }

    /**
     * Builds the SMS input dialog and also stores it in smsDialog. The positive button reads the
     * code from R.id.input in the dialog field, not from the returned object, so it relies on
     * showSmsDialog having put the wrapper there.
     */
    private InputDialog buildInputDialog(String message) {
        return smsDialog = new InputDialog(this, "", message, "OK", getString(R.string.anuluj),
                ThemeColors.getInstance().getPrimaryColor(), ThemeColors.getInstance().getPrimaryColor(), false,
                new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
                // Hiding the keyboard is best effort: a window with no focused view returns null
                // from getCurrentFocus, and the exception is caught so the typed code is still
                // read.
                try {
                    ((InputMethodManager) NotyfikacjeActivity.this.getSystemService("input_method"))
                            .hideSoftInputFromWindow(NotyfikacjeActivity.this.dialog.getWindow().getCurrentFocus()
                            .getWindowToken(), 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EditText text = (EditText) NotyfikacjeActivity.this.dialog.findViewById(R.id.input);
                // An empty first argument sends the typed text down the SMS branch of
                // enableMobileAuth.
                NotyfikacjeActivity.this.enableMobileAuth("", text.getText().toString());
            }

            @Override
            public void onNegativeClick() {
                // Cancel only hides the keyboard; any failure while doing so is ignored.
                try {
                    ((InputMethodManager) NotyfikacjeActivity.this.getSystemService("input_method"))
                            .hideSoftInputFromWindow(NotyfikacjeActivity.this.dialog.getWindow().getCurrentFocus()
                            .getWindowToken(), 0);
                } catch (Exception e) {}
            }

            @Override
            public void onNeutralClick() {}

            @Override
            public void onDismiss() {}
        });
    }

    /**
     * Turns either a combined code or an SMS code into the two strings sent to enableAuth. With an
     * empty code, the result is "" and the SMS. Otherwise the code is split on '#' only when '#'
     * appears after the first character and the stored mode is at least 2; else the whole code
     * goes first and "" second. Example: "12#34" with mode 2 gives "12" and "34"; with mode 1 it
     * gives "12#34" and "".
     */
    private void enableMobileAuth(String code, String sms) {
        String[] parts = new String[2];
        if (!code.equalsIgnoreCase("")) {
            // per-user setting; 1 when missing or unreadable
            int mode = 1;
            try {
                mode = Integer.parseInt(SecurePreferences.getInstance()
                        .getString(App.component.session().getCurrentOrder().getUserId() + "15"));
            } catch (Exception e) {}
            try {
                // A leading '#' gives indexOf 0, so "#34" is passed on whole with an empty second
                // part.
                if (code.indexOf("#") > 0 && mode >= 2) {
                    // split replaces the two-slot array, so for "1#2#3" the call sends "1" and "2"
                    // and drops the rest.
                    parts = code.split("#");
                    try {
                        if (parts[0] == null) {
                            parts[0] = "";
                        }
                        if (parts[1] == null) {
                            parts[1] = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    parts[0] = code;
                    parts[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                parts[0] = "";
                parts[1] = "";
            }
        } else {
            parts[0] = "";
            parts[1] = sms;
        }
        // Unlike the host in sendAuthRequest, this one exposes the content view and reports itself
        // active.
        App.component.repository().enableAuth(parts[0], parts[1], new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String result) {
                Context applicationContext;
                NotyfikacjeActivity activity;
                int messageId;
                // Success needs both the returned string and the session's last response to equal
                // OK, ignoring case. Only then is the active item marked enabled; every other
                // outcome shows the error toast.
                if (result.equalsIgnoreCase("OK")
                        && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    App.component.app().findActiveItem().setEnabled(true);
                    applicationContext = NotyfikacjeActivity.this.getApplicationContext();
                    activity = NotyfikacjeActivity.this;
                    messageId = R.string.mobile_auth_turned_on;
                } else {
                    applicationContext = NotyfikacjeActivity.this.getApplicationContext();
                    activity = NotyfikacjeActivity.this;
                    messageId = R.string.mobile_auth_turn_on_error;
                }
                Toast.makeText(applicationContext, activity.getString(messageId), 1).show();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {}

            @Override
            public ViewGroup getContainer() {
                return NotyfikacjeActivity.this.getContentView();
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return NotyfikacjeActivity.this;
            }
        });
    }

    /**
     * Observes with this activity as lifecycle owner, so updates arrive only while it is started,
     * and the observer is removed when it is destroyed.
     */
    private void observePushes() {
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long value) {
                // the first emission only marks the initial load
                if (!NotyfikacjeActivity.this.firstLoad) {
                    // handlePush picks which callback method runs; pushDisAuthOrder,
                    // pushDisMessage and pushOnBlikAuthOrder do nothing in this activity.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushDisAuthOrder() {}

                        @Override
                        public void pushDisMessage() {}

                        @Override
                        public BaseActivity pushGetActivity() {
                            return NotyfikacjeActivity.this;
                        }

                        @Override
                        public void pushOnAuthOrder() {
                            NotyfikacjeActivity.this.showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac() {
                            NotyfikacjeActivity.this.navigateToMainFragment();
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {}

                        @Override
                        public void pushOnBlikRequest() {
                            // The request id is read from the service manager at the time the push
                            // is handled.
                            NotyfikacjeActivity.this.handlePendingRequest(
                                    App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnMessage() {
                            NotyfikacjeActivity.this.showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                NotyfikacjeActivity.this.resetSession();
                            }
                        }

                        @Override
                        public void pushSwitchOperator() {
                            NotyfikacjeActivity.this.refreshAccounts();
                        }

                        @Override
                        public void refreshProd() {
                            App.component.app().findActiveItem().setLevel(1);
                        }
                    });
                }
                // Cleared after every emission, including the skipped first one, so each update
                // from the second on reaches handlePush.
                NotyfikacjeActivity.this.firstLoad = false;
            }
        });
    }

    /**
     * From any of the five notification screens, or from the main screen itself, navigates to the
     * main screen with all three refresh flags true. On the main screen the self action reloads it
     * with these arguments.
     */
    private void navigateToMainFragment() {
        Bundle bundle;
        NavController controller;
        int actionId;
        if (navController.getCurrentDestination().getId() == R.id.notyfikacjeAutoryzacjeFragment) {
            bundle = new Bundle();
            bundle.putBoolean("odswiezWiadomosci", true);
            bundle.putBoolean("odswiezAutoryzacje", true);
            bundle.putBoolean("torefresh", true);
            controller = navController;
            actionId = R.id.action_notyfikacjeAutoryzacjeFragment_to_notyfikacjeMainFragment;
        } else if (navController.getCurrentDestination().getId() == R.id.notyfikacjeWiadomosciFragment) {
            bundle = new Bundle();
            bundle.putBoolean("odswiezWiadomosci", true);
            bundle.putBoolean("odswiezAutoryzacje", true);
            bundle.putBoolean("torefresh", true);
            controller = navController;
            actionId = R.id.action_notyfikacjeWiadomosciFragment_to_notyfikacjeMainFragment;
        } else if (navController.getCurrentDestination().getId() == R.id.notyfikacjeWiadomoscSzczegolyFragment) {
            bundle = new Bundle();
            bundle.putBoolean("odswiezWiadomosci", true);
            bundle.putBoolean("odswiezAutoryzacje", true);
            bundle.putBoolean("torefresh", true);
            controller = navController;
            actionId = R.id.action_notyfikacjeWiadomoscSzczegolyFragment_to_notyfikacjeMainFragment;
        } else if (navController.getCurrentDestination().getId() == R.id.notyfikacjeAutoryzacjaSzczegolyFragment) {
            bundle = new Bundle();
            bundle.putBoolean("odswiezWiadomosci", true);
            bundle.putBoolean("odswiezAutoryzacje", true);
            bundle.putBoolean("torefresh", true);
            controller = navController;
            actionId = R.id.action_notyfikacjeAutoryzacjaSzczegolyFragment_to_notyfikacjeMainFragment;
        } else if (navController.getCurrentDestination().getId() == R.id.notyfikacjaAutoryzacjaWynikFragment) {
            bundle = new Bundle();
            bundle.putBoolean("odswiezWiadomosci", true);
            bundle.putBoolean("odswiezAutoryzacje", true);
            bundle.putBoolean("torefresh", true);
            controller = navController;
            actionId = R.id.action_notyfikacjaAutoryzacjaWynikFragment_to_notyfikacjeMainFragment;
        } else {
            // Any destination outside these six is left as is, with no navigation.
            if (navController.getCurrentDestination().getId() != R.id.notyfikacjeMainFragment) {
                return;
            }
            bundle = new Bundle();
            bundle.putBoolean("odswiezWiadomosci", true);
            bundle.putBoolean("odswiezAutoryzacje", true);
            bundle.putBoolean("torefresh", true);
            controller = navController;
            actionId = R.id.action_notyfikacjeMainFragment_self;
        }
        controller.navigate(actionId, bundle);
    }

    /**
     * Creates and stores the mobile-authorization confirmation dialog in the primary theme color.
     * The labels go to ConfirmDialogParams as positive then negative, the reverse of this method's
     * parameter order.
     */
    public ConfirmDialogParams createMobileAuthDialog(String message, String negativeLabel, String positiveLabel) {
        int color = ThemeColors.getInstance().getPrimaryColor();
        return mobileAuthDialog = new ConfirmDialogParams(this, getString(R.string.autoryzacja_mobilna), message,
                positiveLabel, negativeLabel, color, color, true, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
                // Below API version 11, confirming does nothing. Otherwise the SMS input dialog is
                // shown first, then a code is requested for the current login with kind "mobAut".
                if (App.component.app().getApiVersion() >= 11) {
                    NotyfikacjeActivity activity = NotyfikacjeActivity.this;
                    activity.showSmsDialog(activity.getString(R.string.potwierdz_sms), 1);
                    NotyfikacjeActivity.this.sendAuthRequest(
                            App.component.session().getCurrentOrder().getCredentials().getLogin(), "mobAut");
                }
            }

            @Override
            public void onNegativeClick() {}

            @Override
            public void onNeutralClick() {}

            @Override
            public void onDismiss() {}
        });
    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    /**
     * Only one dialog shows at a time: a visible one is dismissed before the new input dialog
     * replaces the dialog field. rootLayout is assigned at the end of onCreate, so this works only
     * after onCreate has finished.
     */
    public void showSmsDialog(String message, int rodzaj) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = AppUtils.createInputDialog(buildInputDialog(message), rootLayout, getString(R.string.wprowadz_sms), rodzaj);
        styleDialog(dialog);
    }

    @Override
    public void onModel(PushMessage result) {
        openBlikOperation(result);
    }

    /**
     * Looks up navController again, then acts on the current destination. From the two list
     * screens it returns to the main screen with both refresh flags false. On the two detail
     * screens it hands the back action to the shown fragment; any other destination closes the
     * activity.
     */
    public void navigateBack(boolean odswiezWiadomosci, boolean odswiezAutoryzacje) {
        if ((navController = Navigation.findNavController(this, R.id.my_nav_host_notyfikacje))
                .getCurrentDestination().getId() != R.id.notyfikacjeWiadomoscSzczegolyFragment
                && navController.getCurrentDestination().getId() != R.id.notyfikacjeAutoryzacjaSzczegolyFragment) {
            Bundle bundle;
            NavController controller;
            int actionId;
            if (navController.getCurrentDestination().getId() == R.id.notyfikacjeWiadomosciFragment) {
                bundle = new Bundle();
                bundle.putBoolean("odswiezWiadomosci", false);
                bundle.putBoolean("odswiezAutoryzacje", false);
                controller = navController;
                actionId = R.id.action_notyfikacjeWiadomosciFragment_to_notyfikacjeMainFragment;
            } else {
                if (navController.getCurrentDestination().getId() != R.id.notyfikacjeAutoryzacjeFragment) {
                    // Any other destination, including the main screen, leaves this activity for
                    // MainActivity.
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    return;
                }
                bundle = new Bundle();
                bundle.putBoolean("odswiezWiadomosci", false);
                bundle.putBoolean("odswiezAutoryzacje", false);
                controller = navController;
                actionId = R.id.action_notyfikacjeAutoryzacjeFragment_to_notyfikacjeMainFragment;
            }
            controller.navigate(actionId, bundle);
        } else {
            // detail screens handle going back themselves
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.my_nav_host_notyfikacje)
                    .getChildFragmentManager().getFragments().get(0);
            if (fragment != null) {
                ((SimpleCallback) fragment).onAction();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources and strings then resolve through the context wrapped by App.localeWrapper.
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    @Override
    public void onBackPressed() {
        // System back always goes through navigateBack with both flags false.
        navigateBack(false, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays when the app
        // setting asks for it.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getPrimaryColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_notyfikacje);
        navController = Navigation.findNavController(this, R.id.my_nav_host_notyfikacje);
        // The graph is inflated and set by hand so that its start destination receives the refresh
        // arguments built below.
        navGraph = navController.getNavInflater().inflate(R.navigation.notyfikacje_graph);
        Bundle args = new Bundle();
        args.putBoolean("odswiezWiadomosci", true);
        args.putBoolean("odswiezAutoryzacje", true);
        args.putBoolean("torefresh", true);
        navController.setGraph(navGraph, args);
        // Pushes are observed only once navController is set, because push handlers navigate
        // with it.
        observePushes();
        // Assigned last, so nothing that uses rootLayout can run before onCreate finishes.
        rootLayout = findViewById(R.id.notyfikacje_activity_root);
    }
}
