/*
 * Collects a PIN and sends the request that disables access to online banking, along with the
 * "disableBe" extra. onCreate reads the attempt level, then takes one of two paths. With API
 * version 12 or higher, it hides the PIN UI and sends the request at once with an empty string.
 * Otherwise it builds one presenter and wires the confirm button, and for bank code "9511" with a
 * non-blank "pin" setting it submits automatically on six digits. A presenter hands its decrypted
 * key to disableAccess, which splits it, calls disconnectDevice and shows the outcome in a warning
 * dialog whose OK button resets the session. Push updates after the first go through handlePush.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.Locale;

import pl.alnedex.mobile2.R;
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
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

/**
 * The Class DisableBeActivity.
 */
public class DisableBeActivity extends BaseActivity implements StringCallback {

    private FrameLayout toolbarMenu;
    private CardView toolbarCard;
    private TextView toolbarTitle;
    private ImageView toolbarImage;

    /**
     * Supplies the entered PIN, the hidden fingerprint button and the text field watched by
     * auto-submit.
     */
    private MyNewDialer pinDialer;
    private MyNewButton confirmButton;
    private MyNewFingerprintDialerButton fingerprintButton;

    /**
     * Read in onCreate from the same preference key as in DefinedActivity, with a default of 1. A
     * value of 3 or more selects FingerprintAuthenticator for the confirm button, and anything
     * lower selects PinAttemptController. The six-digit auto-submit path uses the same threshold.
     */
    private int attemptCount;
    /**
     * Created in initViews. It is shown before each submission and by the request's refresh
     * callback, and dismissed by the presenter callbacks and by the result.
     */
    private Dialog progressDialog;
    /**
     * At most one of the two presenters is built. Which one depends on attemptCount.
     */
    private FingerprintAuthenticator pinPresenter;
    private PinAttemptController otpPresenter;

    // dialogi
    private Dialog alertDialog = null;

    /**
     * Makes the observer skip the first update it receives after observe() is called.
     */
    private boolean firstResume = true;

    /**
     * Replaced from the bank_knr string resource only when the intent has extras. Auto-submit
     * requires "9511".
     */
    private String bankCode = "0000";
    /**
     * Overwritten with the "disableBe" extra. Bundle.getString returns null when that extra is
     * absent.
     */
    private String disableBeFlag = "true";

    /**
     * Holds the parameters most recently built by buildMessageDialog.
     */
    private ConfirmDialogParams messageDialog = null;

    /**
     * Odbiera instrukcję zamknięcia aktywności
     *
     * @param v - View zrodla wywołania
     */
    private void onCloseClicked(View v) {
        finish();
    }

    /**
     * Sends the request disabling online banking access.
     *
     * @param localPin authorization data, optionally two parts separated by '#'
     * @param beFlag   value of the "disableBe" extra
     */
    private void disableAccess(String localPin, String beFlag) {
        String[] splitedOtp = {"", ""};
        try {
            // Splitting requires a '#' after the first character and attemptCount of 2 or more.
            // For example, at level 2 "1234#5678" gives code "1234" and otp "5678". At level 1, or
            // without '#', the whole string becomes code and otp is empty.
            if (localPin.indexOf("#") > 0 && attemptCount >= 2) {
                splitedOtp = localPin.split("#");
                try {
                    if (splitedOtp[0] == null) {
                        splitedOtp[0] = "";
                    }
                    if (splitedOtp[1] == null) {
                        splitedOtp[1] = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                splitedOtp[0] = localPin;
                splitedOtp[1] = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            splitedOtp[0] = "";
            splitedOtp[1] = "";
        }
        // The second part is sent as otp and the first part as code.
        String otp = splitedOtp[1];
        String code = splitedOtp[0];
        App.component.repository().disconnectDevice(otp, code, beFlag, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }
            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }
            @Override
            public void refresh() {
                // Shows progress when the request starts, unless the activity is finishing.
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.show();
                }
            }
            @Override
            public boolean isActive() {
                return true;
            }
            @Override
            public void setData(String data) {
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.dismiss();
                }
                // Success needs a session last-response result of "OK" and data that, once
                // trimmed, is neither "NOK" nor "error", ignoring case.
                if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && !data.trim().equalsIgnoreCase("NOK") && !data.trim().equalsIgnoreCase("error")) {
                    try {
                        // A new dialog is built only when none exists or the previous one has
                        // stopped showing, so repeated results do not stack dialogs. Exceptions
                        // while building it are swallowed.
                        if (alertDialog == null) {
                            alertDialog = AppUtils.createAlertDialog(buildMessageDialog(getString(R.string.dostep_zablokowany)));
                            styleDialog(alertDialog);
                        } else if (!alertDialog.isShowing()) {
                            alertDialog = AppUtils.createAlertDialog(buildMessageDialog(getString(R.string.dostep_zablokowany)));
                            styleDialog(alertDialog);
                        }
                    } catch (Exception e) {

                    }
                } else if (alertDialog == null || !alertDialog.isShowing()) {
                    // On failure the dialog shows the last response's message, with the same rule
                    // against stacking dialogs.
                    alertDialog = AppUtils.createAlertDialog(buildMessageDialog(App.component.session().getCurrentOrder().getLastResponse().getMessage()));
                    styleDialog(alertDialog);
                }
            }
            @Override
            public ViewGroup getContainer() {
                return null;
            }
            @Override
            public AppCompatActivity getHostActivity() {
                return DisableBeActivity.this;
            }
            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }
        });
    }

    /**
     * Builds the warning dialog with the given message; confirming it resets the session.
     *
     * @param message message to show
     * @return dialog parameters
     */
    private ConfirmDialogParams buildMessageDialog(String message) {

        // The title is uppercased with a fixed Polish locale, so case mapping does not depend on
        // the device locale.
        messageDialog = new ConfirmDialogParams(
                this,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                message,
                getString(android.R.string.ok),
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        // Confirming resets the session, whether the dialog reported success or
                        // failure.
                        resetSession();
                    }

                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    public void onNeutralClick() {
                    }
                }
        );
        return messageDialog;
    }

    private void initViews() {
        // Created first, because the presenters, the button and the request callbacks all dismiss
        // or show it.
        progressDialog = AppUtils.createWaitDialog(this, false);
        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarTitle = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        toolbarCard = findViewById(R.id.activity_disable_be_toolbar);
        pinDialer = findViewById(R.id.disable_be_potwierdz_dialer);
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        // INVISIBLE hides the fingerprint button but keeps its space in the dialer layout.
        fingerprintButton.setVisibility(View.INVISIBLE);
        confirmButton = findViewById(R.id.disable_be_potwierdz_button);
    }

    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.blokowanie_dostepu_do_bankowosci));
        // The toolbar menu is hidden, and the toolbar image works as the close button.
        toolbarMenu.setVisibility(View.GONE);
        toolbarImage.setOnClickListener(view -> onCloseClicked(view));
    }

    private void bindConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown before the presenter runs. If submission throws, it is
                // dismissed again so the screen is not left blocked.
                try {
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    // At level 3 or more the PIN goes out with the client prefix plus the phone
                    // number stripped of non-digits, so "600-100 200" becomes "600100200". Nothing
                    // is submitted if pinPresenter was never built.
                    if (attemptCount >= 3) {
                        if (pinPresenter != null)
                            pinPresenter.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getClient().getPrefix() + App.component.session().getCurrentOrder().getClient().getPhone().replaceAll("[^\\d]", ""));
                    } else {
                        otpPresenter.submitPin(pinDialer.getPin());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Builds exactly one presenter, matching the threshold bindConfirmButton uses. Both presenters
     * pass the decrypted key to disableAccess together with disableBeFlag. showProgress only
     * clears the entered PIN.
     */
    private void createPresenter() {
        // A failure while building a presenter is only logged, which leaves both presenter fields
        // null.
        try {
            if (attemptCount >= 3) {
                pinPresenter = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public AppCompatActivity getActivity() {
                        return DisableBeActivity.this;
                    }

                    @Override
                    public void onKeyDecrypted(String decryptedKey) {
                        // Progress is dismissed before disableAccess, which shows it again through
                        // its own refresh callback.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        try {
                            disableAccess(decryptedKey, disableBeFlag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void setLocked(boolean isLocked) {
                        // Only locking dismisses progress. Unlocking does nothing.
                        if (isLocked) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void showProgress() {
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                    }
                });
            } else {
                // Uses the same callbacks as the fingerprint branch. This presenter's submitPin
                // takes only the PIN.
                otpPresenter = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public AppCompatActivity getActivity() {
                        return DisableBeActivity.this;
                    }

                    @Override
                    public void onKeyDecrypted(String decryptedKey) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        try {
                            disableAccess(decryptedKey, disableBeFlag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void setLocked(boolean isLocked) {
                        if (isLocked) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void showProgress() {
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableAutoSubmit() {
        // Re-checks the bank code, so calling this for any other bank has no effect.
        if (bankCode.equalsIgnoreCase("9511")) {
            // Hiding the button and clearing its listener leaves the text watcher as the only way
            // to submit.
            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);
            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires each time the field reaches exactly six characters. Deleting a digit
                    // and typing it again submits again.
                    if (s.length() == 6) {
                        progressDialog.show();
                        try {
                            if (attemptCount >= 3) {
                                // Before a level-3 submission, ensures a value exists under the
                                // user id plus "13". If the stored value is blank or cannot be
                                // read, it stores freshly generated random bytes as single-line
                                // Base64. A non-blank stored value is left as it is.
                                try {
                                    String stopka13 = SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "13");
                                    if (stopka13.trim().equalsIgnoreCase("")) {
                                        byte[] rand = App.component.clock().generateRandomBytes();
                                        String nStopka = Base64.encodeToString(rand, Base64.NO_WRAP);
                                        SecurePreferences.companion.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "13", nStopka);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    byte[] rand = App.component.clock().generateRandomBytes();
                                    String nStopka = Base64.encodeToString(rand, Base64.NO_WRAP);
                                    SecurePreferences.companion.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "13", nStopka);
                                }
                                // Here the second argument is the user id, unlike the confirm
                                // button, which passes prefix plus phone.
                                pinPresenter.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getUserId());
                            } else {
                                otpPresenter.submitPin(pinDialer.getPin());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onText(String data) {
        // Passes the text straight to handlePendingRequest.
        handlePendingRequest(data);
    }

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots when the app's secure-screen setting is
        // on.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());

        // Runs before setContentView, so any theme it sets applies to the inflated layout.
        ThemeManager.applyTheme(this);

        setContentView(R.layout.activity_disable_be);

        // Views must exist before the extras are read, because both branches below hide or bind
        // them.
        initViews();

        try {
            attemptCount = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception e) {
            attemptCount = 1;
        }

        try {
            Intent intent = this.getIntent();
            Bundle bundle = intent.getExtras();
            // Without extras the screen closes without sending anything.
            if (bundle != null) {
                bankCode = this.getResources().getString(R.string.bank_knr);
                disableBeFlag = bundle.getString("disableBe");
                // With API version 12 or higher no PIN is collected. The PIN UI is hidden and the
                // request is sent at once, with no presenter built.
                if (App.component.app().getApiVersion() >= 12) {
                    toolbarCard.setVisibility(View.GONE);
                    pinDialer.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.GONE);

                    disableAccess("", disableBeFlag);
                } else {
                    // The presenter is built before the button is bound, because the click handler
                    // calls whichever presenter exists.
                    createPresenter();
                    bindConfirmButton();
                    // Auto-submit needs bank code "9511" and a "pin" setting that exists and is
                    // not blank after trimming.
                    if (bankCode.equalsIgnoreCase("9511") && App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                        enableAutoSubmit();
                    }
                }
            } else {
                this.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
        }

        // obsługa zdarzeń push
        (App.component.app().getServiceManager().getUpdates()).observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long id) {
                // Skips the value LiveData hands to a new observer. Only later updates are
                // dispatched.
                if (!firstResume) {
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public BaseActivity pushGetActivity() {
                            return DisableBeActivity.this;
                        }

                        @Override
                        public void pushOnAuthOrder() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac() {
                        }

                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus returns true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override
                        public void pushOnBlikRequest() {
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {
                        }

                        @Override
                        public void pushDisAuthOrder() {
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public void pushSwitchOperator() {
                            refreshAccounts();
                        }

                        @Override
                        public void refreshProd() {
                            // Puts the active item back to level 1.
                            App.component.app().findActiveItem().setLevel(1);
                        }
                    });
                }
                firstResume = false;
            }
        });
    }
}
