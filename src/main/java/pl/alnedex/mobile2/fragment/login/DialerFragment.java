/*
 * Runs the PIN login screen for the current order's user and, on success, opens either the pending
 * target or the main screen of LogActivity. onViewCreated reads the screen size and the mode
 * stored under the user id plus "15", using 1 when that value can't be read. It then calls
 * initViews, setupPinController, setupButtonListeners and, for bank_knr "9511" with a non-empty
 * "pin" setting, setupAutoPinSubmit, in that order. Mode 2 or higher routes PIN entry through
 * FingerprintAuthenticator after making sure random bytes exist under the user id plus "13", while
 * lower modes use PinAttemptController. Either controller hands the key to performLogin, which
 * calls the repository and handles the reply; a locked result ends the session and returns to
 * SplashActivity.
 */
package pl.alnedex.mobile2.fragment.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.crypto.PinCipher;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.utils.FingerprintHelper;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.LoginDialog;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;
import pl.alnedex.mobile2.view.MyTextView;

public class DialerFragment extends Fragment {

    private View rootView;
    private ConstraintLayout rootLayout;
    private MyNewDialer dialer;
    private MyNewButton dialerButton;
    private MyNewFingerprintDialerButton fingerprintButton;
    private Dialog progressDialog = null;
    private PinAttemptController pinController;
    private FrameLayout logoFrame;
    private LinearLayout nameFrame;
    private ImageView logoImage;
    private MyTextView changeUserText;
    private NavController navController;
    private FingerprintAuthenticator fingerprintController;
    /**
     * Login mode read in onViewCreated. A value of 2 or more selects FingerprintAuthenticator and
     * allows a two-part key in performLogin, while exactly 2 hides the fingerprint button and lets
     * a successful login store the encrypted PIN.
     */
    private int mode;
    LogActivity activity;
    LoginDialog loadingDialog;
    /**
     * Replaced from the bank_knr string resource in onViewCreated; the value "9511" switches to
     * automatic PIN submission.
     */
    private String bankKnr = "0000";
    private TextView welcomeText;
    private TextView nameText;
    /**
     * Overwritten in initViews with the theme's text2pom attribute.
     */
    private String textColor = "#414141";
    int themeRes = R.style.LightTheme;

    /**
     * Defaults used until onViewCreated reads the display metrics. initViews hides the logo and
     * name when the height is under 1200 pixels, so a screen 1080 pixels high shows neither.
     */
    int screenHeight = 1200;
    int screenWidth = 700;

    /**
     * Needs the views from initViews and the controller from setupPinController, since the
     * listeners use both.
     */
    private void setupButtonListeners() {
        dialerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showLoading();
                    // Must use the same threshold as setupPinController, because only the
                    // controller for the matching mode is created and the other field stays null.
                    if (mode >= 2) {
                        // Random bytes are stored as NO_WRAP Base64 under the user id plus "13"
                        // only when that entry is blank. If the lookup itself throws, the catch
                        // writes fresh bytes without checking.
                        try {
                            SecurePreferences appSettings = SecurePreferences.companion.getInstance();
                            if (appSettings.getString(App.component.session().getCurrentOrder().getUserId() + "13").trim().equalsIgnoreCase("")) {
                                byte[] data = App.component.clock().generateRandomBytes();
                                appSettings.putString(App.component.session().getCurrentOrder().getUserId() + "13", Base64.encodeToString(data, Base64.NO_WRAP));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            byte[] data = App.component.clock().generateRandomBytes();
                            SecurePreferences appSettings = SecurePreferences.companion.getInstance();
                            appSettings.putString(App.component.session().getCurrentOrder().getUserId() + "13", Base64.encodeToString(data, Base64.NO_WRAP));
                        }
                        // The fingerprint controller takes the user id along with the PIN, while
                        // the PIN controller below takes the PIN alone.
                        fingerprintController.submitPin(dialer.getPin(), App.component.session().getCurrentOrder().getUserId());
                    } else {
                        pinController.submitPin(dialer.getPin());
                    }
                } catch (Exception ex) {
                    // Errors while submitting are only printed, and the click never closes the
                    // screen.
                    ex.printStackTrace();
                }
            }
        });

        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NavController throws when an action isn't defined for the current destination,
                // so a second tap after navigation has started is ignored here.
                if (navController.getCurrentDestination().getId() == R.id.dialerFragment) {
                    navController.navigate(R.id.action_dialerFragment_to_fingerFragment);
                }
            }
        });

        changeUserText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (navController.getCurrentDestination().getId() == R.id.dialerFragment) {
                    // Dialer mode and theme are set before leaving; the bank list then turns
                    // dialer mode off during its own setup.
                    activity.setDialerMode(true);
                    activity.setDialerTheme(true);
                    navController.navigate(R.id.action_dialerFragment_to_bankListFragment);
                }
            }
        });

    }

    /**
     * Splits the decrypted key into two PIN parts and passes them, with id, to the repository
     * login. The outcome is handled in the ScreenHost callback. id is empty unless the account is
     * whitelisted.
     */
    private void performLogin(String key, String id) {
        try {
            // in mode 2 and above the key may hold two parts separated by '#'
            String[] pins = new String[2];
            try {
                // The key is split only in mode 2 or higher and only when '#' comes after the
                // first character. Example: "1234#abcd" gives "1234" and "abcd", while "#abcd"
                // stays whole in pins[0]. Split with -1 keeps a trailing empty part, so "1234#"
                // gives "1234" and "". When there are three parts, only the first two are used.
                if (key.indexOf("#") > 0 && mode >= 2) {
                    pins = key.split("#", -1);
                    try {
                        if (pins[0] == null)
                            pins[0] = "";
                        if (pins[1] == null)
                            pins[1] = "";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    pins[0] = key;
                    pins[1] = "";
                }
            } catch (Exception ex) {
                // A null key makes indexOf throw, which leaves both parts empty.
                ex.printStackTrace();
                pins[0] = "";
                pins[1] = "";
            }
            // pins is reassigned above, so the anonymous callback needs this effectively final
            // copy.
            String[] finalPins = pins;
            App.component.repository().login(pins[0], pins[1], id, new ScreenHost<String>() {
                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public void setData(String updated) {
                    hideLoading();
                    // Success needs the callback value to be "OK", ignoring case, and the current
                    // order's last response result to be "OK" as well; anything else goes to the
                    // error branch.
                    if (!updated.equalsIgnoreCase("error") && updated.equalsIgnoreCase("OK")
                            && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        if (updated.equalsIgnoreCase("OK") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                            try {
                                // This runs only in mode 2, with random bytes already stored and a
                                // non-blank first part. The first PIN part is encrypted by
                                // PinCipher for this user and order and stored under the user id
                                // plus "14". Then 3 is written under the user id plus "15", which
                                // is the key onViewCreated reads for the mode. Last, the
                                // credentials' encrypted key is blanked and the orders list, after
                                // clearCachedDetails, is saved as JSON under "1".
                                if (mode == 2 && !SecurePreferences.companion.getInstance().
                                        getString(App.component.session().getCurrentOrder().getUserId() + "13").trim().equalsIgnoreCase("")
                                        && !finalPins[0].trim().equalsIgnoreCase("")) {
                                    PinCipher pinCipher = new PinCipher(App.component.session().getCurrentOrder().getUserId(), App.component.session().getCurrentOrder());
                                    SecurePreferences.companion.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "14",
                                            pinCipher.encrypt(finalPins[0]));
                                    SecurePreferences.companion.getInstance().putObject(App.component.session().getCurrentOrder().getUserId() + "15", 3);
                                    App.component.session().getCurrentOrder().getCredentials().setEncryptedKey("");
                                    ArrayList orders = App.component.session().getOrders();
                                    orders  = App.component.clock().clearCachedDetails(orders);
                                    String ordersStr = App.component.clock().toJson(orders);
                                    SecurePreferences.companion.getInstance().putString("1", ordersStr);
                                }
                            } catch (Exception ignored) {
                                // A failure while storing is printed, and the login still goes on
                                // to navigation.
                                ignored.printStackTrace();
                            }
                            // When customer sync is on, navigation waits for syncCustomer's
                            // callback; otherwise it happens at once.
                            if (App.component.app().getSettings().isCustomerSyncEnabled()) {
                                App.component.repository().syncCustomer(new ScreenHost() {
                                    @Override
                                    public Customer getUser() {
                                        return App.component.app().findActiveItem();
                                    }

                                    @Override
                                    public void setData(Object updated) {
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                        }
                                        // The loading dialog is dismissed first. Navigation after
                                        // sync then happens only when the last response result is
                                        // "OK"; otherwise the screen stays.
                                        if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                                            // A pending target on the activity takes priority over
                                            // the main screen.
                                            if (activity.hasPendingTarget()) {
                                                activity.openPendingTarget();
                                            } else {
                                                activity.openMain();
                                            }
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
                                });
                            } else {

                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                if (activity.hasPendingTarget()) {
                                    activity.openPendingTarget();
                                } else {
                                    activity.openMain();
                                }

                            }
                        }


                    } else {
                        // Any exception while reading the response is caught below and leaves the
                        // screen without a message.
                        try {
                            // Error codes NOK_APP403 and NOK_APP500 always show
                            // R.string.nieudane_logowanie, whatever the message.
                            if (App.component.session().getCurrentOrder().getLastResponse().getErrorCode().equalsIgnoreCase("NOK_APP403") ||
                                    App.component.session().getCurrentOrder().getLastResponse().getErrorCode().equalsIgnoreCase("NOK_APP500")) {
                                activity.showMessage(DialerFragment.this.getString(R.string.nieudane_logowanie), false, false, true, false, "");
                            } else {
                                // Otherwise a non-empty server message is shown. For ERR_PK it is
                                // Base64-decoded with default flags and rendered as HTML. For
                                // ERR_PK2 it is rendered as HTML as sent. Any other code shows it
                                // as plain text. A blank message falls back to nieudane_logowanie.
                                if (!App.component.session().getCurrentOrder().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                                    if (App.component.session().getCurrentOrder().getLastResponse().getErrorCode().equalsIgnoreCase("ERR_PK")) {
                                        byte[] decodedBytes = Base64.decode(App.component.session().getCurrentOrder().getLastResponse().getMessage().getBytes(), 0);
                                        activity.showHtmlMessage(Html.fromHtml(new String(decodedBytes)));
                                    } else if (App.component.session().getCurrentOrder().getLastResponse().getErrorCode().equalsIgnoreCase("ERR_PK2")) {
                                        activity.showHtmlMessage(Html.fromHtml(App.component.session().getCurrentOrder().getLastResponse().getMessage()));
                                    } else {
                                        activity.showMessage(App.component.session().getCurrentOrder().getLastResponse().getMessage(), false, false, true, false, "");
                                    }
                                } else
                                    activity.showMessage(DialerFragment.this.getString(R.string.nieudane_logowanie), false, false, true, false, "");

                            }
                        } catch (Exception ignored) {

                        }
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

                // When refresh is invoked, it shows the loading dialog and removes the fingerprint
                // button's listener; failures are ignored.
                @Override
                public void refresh() {
                    try {
                        showLoading();
                        fingerprintButton.setOnClickListener(null);
                    } catch (Exception ex) {

                    }
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public AppCompatActivity getHostActivity() {
                    return activity;
                }
            });
        } catch (Exception ex) {
            // If the login call can't be started, the loading dialog is hidden and the activity
            // closes.
            hideLoading();
            activity.finish();

        }
    }

    private void initViews(View rootView) {
        // The theme comes from resolveThemeResId. It decides both the text2pom colour read next
        // and which logo loader is used below.
        themeRes = R.style.LightTheme;
        themeRes = App.component.clock().resolveThemeResId(activity);
        int[] attr = {R.attr.text2pom};
        TypedArray ta = activity.getTheme().obtainStyledAttributes(themeRes,
                attr);
        this.textColor = ta.getString(0);
        // A TypedArray must be recycled after reading, since the platform reuses these arrays.
        ta.recycle();
        // Until this dialog exists, showLoading and hideLoading do nothing, because both check it
        // for null first.
        loadingDialog = new LoginDialog(activity, App.component.clock().resolveThemeResId(activity));
        // Looked up on the activity's login_nav_host_fragment; the fingerprint and change-user
        // listeners navigate through it.
        navController = Navigation.findNavController(this.activity, R.id.login_nav_host_fragment);
        this.rootLayout = rootView.findViewById(R.id.dialer_fragment_root_view);
        this.dialer = rootView.findViewById(R.id.dialer_fragment_custom_dialer);
        this.dialerButton = rootView.findViewById(R.id.dialer_fragment_button);
        this.logoFrame = rootView.findViewById(R.id.login_screen_logo_frame);
        this.logoImage = rootView.findViewById(R.id.login_screen_logo);
        if (this.themeRes == R.style.LightTheme) {
            UiHelpers.COMPANION.loadSavedImage(this.logoImage);
        } else {
            UiHelpers.COMPANION.loadCustomImage(this.logoImage);
        }
        this.nameFrame = rootView.findViewById(R.id.login_screen_name_frame);
        this.welcomeText = rootView.findViewById(R.id.login_screen_witaj);
        this.nameText = rootView.findViewById(R.id.login_screen_name);
        this.nameText.setText(" " + App.component.session().getCurrentOrder().getCredentials().getLabel());
        if (screenHeight < 1200) {
            this.logoFrame.setVisibility(View.GONE);
            this.nameFrame.setVisibility(View.GONE);
        } else {
            this.nameFrame.setVisibility(View.VISIBLE);
            this.logoFrame.setVisibility(View.VISIBLE);
        }
        changeUserText = rootView.findViewById(R.id.login_screen_change_user);
        changeUserText.setPaintFlags(changeUserText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        fingerprintButton = dialer.getNewFingerprintDialerButton();

        // The fingerprint button is visible only when four things hold: API 23 or higher,
        // FingerprintHelper allows fingerprint login, the credentials hold non-empty fingerprint
        // data, and mode is not 2. Example: mode 3 with stored data shows it, while mode 2 hides
        // it. INVISIBLE keeps its space in the dialer layout, and the listener is cleared in each
        // hidden case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintHelper fingerprintHelper = new FingerprintHelper();
            if (fingerprintHelper.canUseFingerprintLogin() && !App.component.session().getCurrentOrder().getCredentials().getFingerprintData().equalsIgnoreCase("")) {
                if (mode != 2)
                    fingerprintButton.setVisibility(View.VISIBLE);
                else {
                    fingerprintButton.setVisibility(View.INVISIBLE);
                    fingerprintButton.setOnClickListener(null);
                }
            } else {
                fingerprintButton.setVisibility(View.INVISIBLE);
                fingerprintButton.setOnClickListener(null);
            }
        } else {
            fingerprintButton.setVisibility(View.INVISIBLE);
            fingerprintButton.setOnClickListener(null);
        }
        activity.setDialerMode(true);
        activity.setDialerTheme(true);
    }

    /**
     * Creates exactly one controller, chosen by the same mode threshold as the submit paths, so
     * only one of fingerprintController and pinController is set.
     */
    private void setupPinController() {
        if (mode >= 2) {
            fingerprintController = new FingerprintAuthenticator(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return activity;
                }

                @Override
                public void onKeyDecrypted(String key) {
                    // Whitelisted accounts need a non-blank login token from the activity, which
                    // becomes the id. With a blank token the method returns without loading or
                    // login. Other accounts log in with an empty id.
                    String id = "";
                    if (App.component.clock().isWhitelistedAccount()) {
                        if (activity.getLoginToken().trim().equalsIgnoreCase("")) {
                            return;
                        } else {
                            showLoading();
                            id = activity.getLoginToken();
                        }
                    } else {
                        showLoading();
                    }
                    performLogin(key, id);
                }

                // A locked result ends the session and moves to SplashActivity. This variant then
                // shows the loading dialog, while the PIN variant below hides it.
                @Override
                public void setLocked(boolean locked) {
                    if (locked) {
                        navigateToSplash();
                        showLoading();
                    }
                }

                @Override
                public void showProgress() {
                    dialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    hideLoading();
                }
            });
        } else {
            pinController = new PinAttemptController(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return activity;
                }

                @Override
                public void onKeyDecrypted(String key) {
                    String id = "";
                    if (App.component.clock().isWhitelistedAccount()) {
                        if (activity.getLoginToken().trim().equalsIgnoreCase("")) {
                            return;
                        } else {
                            showLoading();
                            id = activity.getLoginToken();
                        }
                    } else {
                        showLoading();
                    }
                    performLogin(key, id);
                }

                @Override
                public void setLocked(boolean locked) {
                    if (locked) {
                        navigateToSplash();
                        hideLoading();
                    }
                }

                @Override
                public void showProgress() {
                    dialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    hideLoading();
                }
            });
        }
    }

    private void setupAutoPinSubmit() {
        // Only for bank_knr "9511". The submit button is hidden and loses its listener, so entry
        // is sent from the text watcher instead.
        if (bankKnr.equalsIgnoreCase("9511")) {
            dialerButton.setVisibility(View.GONE);
            dialerButton.setOnClickListener(null);
            // the PIN is submitted as soon as six digits are entered
            this.dialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires whenever the text reaches exactly six characters. It then follows the
                    // same mode-based submit path as the button, including creating the "13" bytes
                    // in mode 2 or higher.
                    if (s.length() == 6) {
                        showLoading();
                        try {
                            if (mode >= 2) {
                                try {
                                    SecurePreferences appSettings = SecurePreferences.companion.getInstance();
                                    if (appSettings.getString(App.component.session().getCurrentOrder().getUserId() + "13").trim().equalsIgnoreCase("")) {
                                        byte[] data = App.component.clock().generateRandomBytes();
                                        appSettings.putString(App.component.session().getCurrentOrder().getUserId() + "13", Base64.encodeToString(data, Base64.NO_WRAP));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    byte[] data = App.component.clock().generateRandomBytes();
                                    SecurePreferences appSettings = SecurePreferences.companion.getInstance();
                                    appSettings.putString(App.component.session().getCurrentOrder().getUserId() + "13", Base64.encodeToString(data, Base64.NO_WRAP));
                                }
                                fingerprintController.submitPin(dialer.getPin(), App.component.session().getCurrentOrder().getUserId());
                            } else {
                                pinController.submitPin(dialer.getPin());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Ends the session through the repository. SplashActivity is started only when the endSession
     * callback delivers its result, and this activity is then finished.
     */
    private void navigateToSplash() {
        App.component.repository().endSession(false, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String updated) {
                Intent intent = new Intent(activity, SplashActivity.class);
                startActivity(intent);
                activity.finish();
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

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }

    /**
     * The root layout is hidden while the dialog shows. Nothing happens if the dialog isn't
     * created yet or the activity is finishing.
     */
    private void showLoading() {
        if (loadingDialog != null && !activity.isFinishing()) {
            rootLayout.setVisibility(View.INVISIBLE);
            loadingDialog.show();
        }
    }

    /**
     * Reverses showLoading under the same guards. onStop and onDestroy call it so the dialog
     * doesn't outlive the screen.
     */
    private void hideLoading() {
        if (loadingDialog != null && !activity.isFinishing()) {
            rootLayout.setVisibility(View.VISIBLE);
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reasserted on each resume and in onHiddenChanged, since the bank list switches dialer
        // mode off.
        activity.setDialerMode(true);
        activity.setDialerTheme(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check guards only onDialerStopped. hideLoading reaches activity only when
        // loadingDialog is set, and that happens after activity is assigned.
        if (activity != null) {
            activity.onDialerStopped();
        }
        hideLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialer, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        activity = (LogActivity) getActivity();
        DisplayMetrics metrics = new DisplayMetrics();
        android.view.Display display = this.activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        // stored login mode of the current bank, 1 when missing or unreadable
        try {
            String modeString = SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15");
            // Example: a stored "3" gives mode 3, while a missing or non-numeric entry lands in
            // the catch and gives 1.
            mode = Integer.parseInt(modeString);
        } catch (Exception ex) {
            ex.printStackTrace();
            mode = 1;
        }
        // setupAutoPinSubmit must run after setupButtonListeners so that its removal of the button
        // listener isn't overwritten.
        try {
            bankKnr = getResources().getString(R.string.bank_knr);
            initViews(rootView);
            setupPinController();
            setupButtonListeners();
            if (bankKnr.equalsIgnoreCase("9511")) {
                // Auto-submit needs a "pin" app setting that exists and isn't blank.
                if (App.component.app().hasSetting("pin")) {
                    if (!App.component.app().getSettingValue("pin").trim().equalsIgnoreCase(""))
                        setupAutoPinSubmit();
                }
            }
        } catch (Exception ex) {
            // A setup failure closes the host activity.
            ex.printStackTrace();
            activity.finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        activity.setDialerMode(true);
        activity.setDialerTheme(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideLoading();
    }

}
