/*
 * Hosts koszyk_graph starting at koszykMainFragment, sends back presses to the current fragment or
 * closes, and turns on mobile authorization with an SMS code. onCreate must set the content view
 * before initNavigation looks up the nav host, and initNavigation must run before the start
 * destination is set and the graph is installed. Push updates from the service manager's LiveData
 * go to handlePush with a callback bound to this activity. createAuthDialog builds a confirm
 * dialog whose positive button opens the SMS input dialog and requests a code; confirming that
 * dialog passes the typed code to enableMobileAuth, which calls the repository and reports the
 * result in a toast.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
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
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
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
 * onText and onModel, the StringCallback methods, forward to handlePendingRequest and
 * openBlikOperation.
 */
public class KoszykActivity extends BaseActivity implements StringCallback {

    private ConfirmDialogParams authDialogOther = null;

    /**
     * Starts true, so the first update the observer receives skips handlePush; onValue sets it
     * false after every call, so each later update reaches handlePush.
     */
    private boolean pushReady = true;

    /**
     * Holds the parameters from the latest createAuthDialog call; each call replaces the previous
     * value.
     */
    private ConfirmDialogParams authDialog = null;

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is never called. handleBackPress either lets the current
        // fragment handle back or finishes the activity.
        handleBackPress();
    }

    /**
     * Both are set by initNavigation; handleBackPress looks the controller up again before reading
     * the current destination.
     */
    NavGraph navGraph;
    NavController navController;

    /**
     * Found in initNavigation and used as the parent layout when showSmsDialog builds the input
     * dialog.
     */
    private ConstraintLayout rootLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by App.localeWrapper.wrap becomes the base context, so resource
        // lookups in this activity go through it.
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent apps
        // list while this app setting is on.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());

        // Runs before setContentView, so it takes place before the layout is inflated.
        ThemeManager.applyTheme(this);

        // The layout holds the nav host and the root view that initNavigation looks up, so it must
        // be set first.
        setContentView(R.layout.activity_koszyk);

        initNavigation();
        // The start destination must be set before setGraph, because setGraph opens the graph at
        // its start destination.
        navGraph.setStartDestination(R.id.koszykMainFragment);
        navController.setGraph(navGraph);

        refreshSession();
        observePushes();
    }

    public void handleBackPress() {

        navController = Navigation.findNavController(this, R.id.koszyk_nav_host_fragment);

        // On these three destinations the visible fragment decides what back does; on any other,
        // including the start screen, the activity finishes.
        if (navController.getCurrentDestination().getId() == R.id.koszykSzczegolyFragment ||
                navController.getCurrentDestination().getId() == R.id.koszykPotwierdzFragment ||
                navController.getCurrentDestination().getId() == R.id.koszykListFragment) {

            // Takes the first child of the nav host's child fragment manager as the current
            // screen; the cast expects it to implement SimpleCallback.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.koszyk_nav_host_fragment)
                    .getChildFragmentManager().getFragments().get(0);
            if (fragment != null) {
                ((SimpleCallback) fragment).onAction();
            }
        } else {
            finish();
        }
    }

    private void initNavigation() {
        navController = Navigation.findNavController(this, R.id.koszyk_nav_host_fragment);

        navGraph = navController.getNavInflater()
                .inflate(R.navigation.koszyk_graph);

        rootLayout = findViewById(R.id.koszyk_activity_root);
    }

    private void refreshSession() {
    }

    private void observePushes() {

        // Observing with this activity as lifecycle owner delivers updates only while it is
        // started and removes the observer when it is destroyed.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {


            @Override
            public void onChanged(Long position) {

                onValue(position);

            }

            // the value delivered on subscription is skipped
            public void onValue(Long position) {
                if (!pushReady) {
                    // The callback gives handlePush this activity and one handler per event kind;
                    // handlers with empty bodies ignore that event here.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {

                        @Override
                        public BaseActivity pushGetActivity() {
                            return KoszykActivity.this;
                        }

                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushDisMessage() {

                        }

                        @Override
                        public void pushOnBlikRequest() {
                            // Passes the service manager's current request id to the same handler
                            // that onText uses.
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnAuthOrder() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac() {

                        }

                        @Override
                        public void pushOnBlikAuthOrder() {

                        }

                        @Override
                        public void pushOnSwitchBank() {

                            // The session is reset only when refreshStatus returns true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override
                        public void pushSwitchOperator() {
                            refreshAccounts();
                        }

                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void refreshProd() {
                            App.component.app().findActiveItem().setLevel(1);
                        }
                    });
                }

                pushReady = false;

            }
        });


    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }

    /**
     * The parameters arrive as neg then pos, but the constructor gets pos before neg; both buttons
     * use the accent color. The result is stored in authDialog and returned, and it is not shown
     * here.
     */
    public ConfirmDialogParams createAuthDialog(String message, String neg, String pos) {

        int color = ThemeColors.getInstance().getAccentColor();

        authDialog = new ConfirmDialogParams(this, getString(R.string.autoryzacja_mobilna), message, pos, neg, color, color, true, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {

                // Below API version 11 the positive button does nothing. From 11 up, the SMS input
                // dialog is opened first and then a code is requested for the session login with
                // the token "mobAut".
                if (App.component.app().getApiVersion() >= 11) {
                    showSmsDialog(getString(R.string.potwierdz_sms), 1);
                    requestAuthCode(App.component.session().getSession().getCredentials().getLogin(), "mobAut");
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

        return authDialog;
    }

    private void requestAuthCode(String operator, String token) {
        // This host gives the repository no container, reports isActive false and returns only the
        // activity, with null for user and record data.
        App.component.repository().sendSmsCode(operator, token, new ScreenHost<String>() {

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public void setData(String data) {

                // the response is checked, but no outcome is acted upon
                if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    if (data.trim().equalsIgnoreCase("error")) {
                    } else if (data.trim().equalsIgnoreCase("NOK")) {
                    } else if (data.trim().equalsIgnoreCase("")) {
                    }
                }
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return KoszykActivity.this;
            }

            @Override
            public Customer getUser() {
                return null;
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
            public void refresh() {

            }
        });
    }

    public void showSmsDialog(String message, int type) {
        // The dialog field is shared with other dialogs; a visible one is dismissed first so the
        // new one replaces it on screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // rootLayout must already be set; onCreate does this through initNavigation.
        dialog = AppUtils.createInputDialog(createSmsDialog(message), rootLayout, getString(R.string.wprowadz_sms), type);


        // Styling is applied to the same dialog object that the button handlers below read the
        // typed code from.
        styleDialog(dialog);
    }

    /**
     * Holds the last InputDialog built by createSmsDialog; the button handlers reach the shown
     * dialog through the dialog field instead.
     */
    private InputDialog smsDialog = null;

    private InputDialog createSmsDialog(String message) {


        // Empty title, the given message, and OK and the localized cancel label as buttons, both
        // in the accent color.
        smsDialog = new InputDialog(this, "", message, "OK", getString(R.string.anuluj), ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {

                // Hiding the keyboard can throw, for example when nothing in the dialog window has
                // focus; the exception is caught so the code is still read and sent.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(dialog.getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                // Reads the typed code from the view with id input in the dialog that
                // showSmsDialog created.
                EditText input = dialog.findViewById(R.id.input);

                // An empty login makes enableMobileAuth send login "" and the typed text as token;
                // for 123456 the request gets ("", "123456").
                enableMobileAuth("", input.getText().toString());
            }

            @Override
            public void onNegativeClick() {

                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Same keyboard hiding as on confirm, with flags 0 and failures ignored;
                    // cancelling sends nothing.
                    imm.hideSoftInputFromWindow(dialog.getWindow().getCurrentFocus().getWindowToken(), 0);
                }
                catch (Exception e){
                }


            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onDismiss() {

            }
        });

        return smsDialog;

    }

    /**
     * Builds the two values sent to enableAuth. An empty login gives ("", token). Otherwise
     * "abc#789" with a stored number of 2 or more splits into ("abc", "789"); without a '#' after
     * the first character, or with a lower number, it gives (login, "").
     */
    private void enableMobileAuth(String login, String token) {
        String[] values = new String[2];

        if (!login.equalsIgnoreCase("")) {
            // Stays 1 when the stored preference is missing or not a number, which keeps the login
            // unsplit.
            int mobKludge = 1;

            try {
                // The preference key is the session user id with "15" appended; Integer.parseInt
                // throws on null or non-numeric text, which the empty catch absorbs.
                mobKludge = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception e) {
            }

            try {
                // indexOf greater than 0 needs a '#' that is not the first character; "a#b#c"
                // splits into three parts and only "a" and "b" are sent.
                if (login.indexOf("#") > 0 && mobKludge >= 2) {
                    values = login.split("#");
                    try {
                        if (values[0] == null)
                            values[0] = "";
                        if (values[1] == null)
                            values[1] = "";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    values[0] = login;
                    values[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while splitting sends two empty values.
                values[0] = "";
                values[1] = "";
            }
        } else {
            values[0] = "";
            values[1] = token;
        }

        // Unlike requestAuthCode, this host supplies the content view as container and reports
        // isActive true.
        App.component.repository().enableAuth(values[0], values[1], new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return getContentView();
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void setData(String data) {

                // Success needs both the returned data and the session's last response result to
                // equal OK, ignoring case; then the active item is enabled. Any other combination
                // shows the error toast.
                if (data.equalsIgnoreCase("OK") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                    App.component.app().findActiveItem().setEnabled(true);
                    Toast.makeText(getApplicationContext(), getString(R.string.mobile_auth_turned_on), Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.mobile_auth_turn_on_error), Toast.LENGTH_LONG).show();

                }

            }

            @Override
            public AppCompatActivity getHostActivity() {
                return KoszykActivity.this;
            }

            @Override
            public Customer getUser() {
                return null;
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
            public void refresh() {

            }
        });
    }


}
