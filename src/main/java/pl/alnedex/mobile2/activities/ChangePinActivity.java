/*
 * Changes the user's PIN with a MyDialer keypad driven by a PinLoginFlow. onCreate reads a bank
 * code from resources and an attempts limit from secure preferences, builds the views and then
 * wires the apply button, in that order. When the API version is at least 4 and the limit is at
 * least 3, the PIN flow's reset string is split on '#' and sent, with the old PIN decrypted from
 * secure preferences, to the repository's changePin; the success dialog appears only after the
 * server replies OK. Otherwise processUnlock does the work and its result alone decides the
 * success dialog. For bank code "9511" the button can be replaced by submitting automatically at
 * six digits, and pausing hides the content and closes both dialogs.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Arrays;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.crypto.PinCipher;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.Setting;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.pin.PinLoginFlow;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyConfirmButton;
import pl.alnedex.mobile2.view.MyDialer;

public class ChangePinActivity extends BaseActivity implements StringCallback {

    /**
     * Shown by the repository callback's refresh and dismissed in setData and onPause.
     */
    private AppUtils.DialogWrapper loadingDialog;

    private PinLoginFlow pinInput;
    private View rootView;
    private MyConfirmButton applyButton;
    private MyDialer dialer;
    private boolean firstStart = true;

    /**
     * Read in onCreate from secure preferences; a missing or non-numeric value falls back to 1. A
     * value of 3 or more, with API version 4 or later, selects the path through submitPin.
     */
    private int attemptsLimit = 1;

    /**
     * Built once and then reused, so the message of the first call is the one every later dialog
     * shows.
     */
    private ConfirmDialogParams messageDialog = null;
    private Dialog resultDialog = null;

    /**
     * Overwritten in onCreate from the bank_knr string resource.
     */
    private String bankCode = "0000";
    /**
     * Counts apply-button taps; only the first one can switch on auto-submit.
     */
    private int attemptCount = 0;

    /**
     * The message is used only when the params are first built. A positive click calls
     * onBackPressed, which leaves the screen after the success message.
     */
    private ConfirmDialogParams buildMessageDialog(String msg) {
        if (messageDialog == null) {
            String okLabel = getString(R.string.ok);

            messageDialog = new ConfirmDialogParams(this, "", msg, okLabel, "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
                @Override
                public void onPositiveClick() {
                    ChangePinActivity.this.onBackPressed();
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
        return messageDialog;
    }

    private void submitPin(String currentPin) {
        String[] pins = new String[3];
        try {
            // Requires a '#' after position 0. For example, "1111#2222#2222" gives
            // ["1111","2222","2222"], while "1111#2222" and "1111#2222#" both split into two
            // parts, so copyOf pads the third slot with null and it becomes "". Parts after the
            // third are dropped.
            if (currentPin.indexOf("#") > 0 && attemptsLimit >= 3) {
                pins = Arrays.copyOf(currentPin.split("#"), 3);
                try {
                    if (pins[0] == null) {
                        pins[0] = "";
                    }
                    if (pins[1] == null) {
                        pins[1] = "";
                    }
                    if (pins[2] == null) {
                        pins[2] = "";
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Three empty parts make the check below fail, so nothing is sent.
                pins[0] = "";
                pins[1] = "";
                pins[2] = "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while splitting falls back to empty parts, so nothing is sent.
            pins[0] = "";
            pins[1] = "";
            pins[2] = "";
        }

        // The stored current PIN sits under the user id plus "14" and is decrypted with a
        // PinCipher built from the user id and the current order.
        String keyPass = (SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "14"));
        String oldPin = new PinCipher(App.component.session().getCurrentOrder().getUserId(), App.component.session().getCurrentOrder()).decrypt(keyPass);

        // All three parts and the decrypted old PIN must be non-blank; otherwise the method ends
        // without a request and without any message.
        if (!pins[0].trim().equalsIgnoreCase("") && !pins[1].trim().equalsIgnoreCase("") && !pins[2].trim().equalsIgnoreCase("") && !oldPin.trim().equalsIgnoreCase("")) {
            // pins is reassigned above, so it is not effectively final. This copy lets the
            // anonymous callback read it.
            String[] parts = pins;
            // The old PIN, the first part and the third part are sent. The second part is not
            // sent; it is written to secure preferences only after success.
            App.component.repository().changePin(oldPin, pins[0], pins[2], new ScreenHost<String>() {
                @Override
                public Customer getUser() {
                    return App.component.app().findActiveItem();
                }

                @Override
                public void setData(String data) {
                    if (loadingDialog != null && !ChangePinActivity.this.isFinishing()) {
                        loadingDialog.dismissIfShown();
                    }

                    // Success needs both the callback's status and the current order's last
                    // response to be "OK"; otherwise no dialog is shown and the loading dialog is
                    // simply closed.
                    if (data.equalsIgnoreCase("OK") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        SecurePreferences.companion.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "13", parts[1]);

                        // For this bank code, success stores a "pin" setting of "6" when it is
                        // absent or blank. onCreate then turns on auto-submit the next time this
                        // screen opens.
                        if (bankCode.equalsIgnoreCase("9511")) {
                            if (!App.component.app().hasSetting("pin")) {
                                App.component.app().getSettingItems().add(new Setting("pin", "6"));
                                App.component.app().saveSettings();
                            } else if (App.component.app().hasSetting("pin") && App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                                App.component.app().updateSettingItem("pin", "6");
                                App.component.app().saveSettings();
                            }
                        }
                        // A dialog is created only while the activity is alive, and any visible
                        // one is dismissed first so only one success dialog shows.
                        if (!ChangePinActivity.this.isFinishing() && !ChangePinActivity.this.isDestroyed()) {
                            if (resultDialog != null && resultDialog.isShowing()) {
                                resultDialog.dismiss();
                            }
                            resultDialog = AppUtils.createAlertDialog(buildMessageDialog(getString(R.string.pin_changed)));
                            styleDialog(resultDialog);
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
                    // Paired with dismissIfShown in setData, so the wait dialog covers the
                    // request.
                    loadingDialog.show();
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
                    return ChangePinActivity.this;
                }
            });
        }
    }

    /**
     * This must run before bindApplyButton, which attaches the click listener to applyButton.
     * Dialer rows are sized from the session dialer height minus 16.
     */
    private void initViews() {
        UiHelpers.COMPANION.setupToolbar(this, R.id.change_pin_activity_toolbar, getString(R.string.zmien_pin), true);

        loadingDialog = AppUtils.createDialogWrapper(this,LayoutInflater.from(this).inflate(R.layout.wait_dialog, null), false);

        rootView = this.findViewById(R.id.change_pin__root_view);
        applyButton = (MyConfirmButton) findViewById(R.id.apply_new_pin_button);
        dialer = (MyDialer) findViewById(R.id.change_pin_dialer);
        dialer.adjustRowHeights(App.component.app().getMainLayoutHeight() - 16);

        // The flow wraps the dialer, and both submit paths read the entered digits through it.
        pinInput = new PinLoginFlow(dialer);
    }

    private void bindApplyButton() {
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePinActivity.this.attemptCount++;

                // On the first tap for this bank code the button is hidden and auto-submit is
                // turned on, but this tap is still processed below.
                if (attemptCount == 1 && bankCode.equalsIgnoreCase("9511")) {
                    enableAutoSubmit();
                }
                // The server path needs API version 4 or later and a limit of at least 3. The else
                // branch relies only on processUnlock's return value to show success.
                if (App.component.app().getApiVersion() >= 4 && attemptsLimit >= 3) {
                    String pin = pinInput.reset();
                    if (pin != "") {
                        submitPin(pin);
                    }
                } else {
                    boolean isSubmited = pinInput.processUnlock();
                    if (isSubmited && !ChangePinActivity.this.isFinishing() && !ChangePinActivity.this.isDestroyed()) {
                        if (resultDialog != null && resultDialog.isShowing()) {
                            resultDialog.dismiss();
                        }
                        resultDialog = AppUtils.createAlertDialog(buildMessageDialog(getString(R.string.pin_changed)));
                        styleDialog(resultDialog);
                    }
                }
            }
        });
    }

    private void enableAutoSubmit() {

        // The bank-code check is repeated here, so a call for another bank leaves the button as it
        // is.
        if (bankCode.equalsIgnoreCase("9511")) {
            // The button is hidden; the PIN is submitted once six digits have been entered
            applyButton.setVisibility(View.GONE);
            // Removing the listener as well as hiding the button leaves the text watcher as the
            // only way to submit.
            applyButton.setOnClickListener(null);
            dialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Fires when the text length becomes exactly 6, and again each time it returns
                    // to 6 after a deletion. A seventh digit does not fire.
                    if (editable.length() == 6) {
                        if (App.component.app().getApiVersion() >= 4 && attemptsLimit >= 3) {
                            String pin = pinInput.reset();
                            if (pin != "") {
                                submitPin(pin);
                            }
                        } else {
                            boolean isSubmited = pinInput.processUnlock();
                            if (isSubmited && !ChangePinActivity.this.isFinishing() && !ChangePinActivity.this.isDestroyed()) {
                                if (resultDialog != null && resultDialog.isShowing()) {
                                    resultDialog.dismiss();
                                }
                                resultDialog = AppUtils.createAlertDialog(buildMessageDialog(getString(R.string.pin_changed)));
                                styleDialog(resultDialog);
                            }
                        }
                    }

                }
            });
        }

    }

    @Override
    public void onText(String result) {
        this.handlePendingRequest(result);
    }

    @Override
    public void onModel(PushMessage message) {
        this.openBlikOperation(message);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.component.app().isSecureScreen()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        this.getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        setContentView(R.layout.activity_change_pin);
        // Replaces the default "0000", so every bank-code check below uses the resource value.
        bankCode = getResources().getString(R.string.bank_knr);
        try {
            // The limit is stored under the user id plus "15"; the catch also covers a missing key
            // or non-numeric text.
            attemptsLimit = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception ex) {
            attemptsLimit = 1;
        }

        this.initViews();
        this.bindApplyButton();

        // Auto-submit starts at once when a non-blank "pin" setting already exists, such as the
        // one stored after a successful change.
        if (bankCode.equalsIgnoreCase("9511") && App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
            enableAutoSubmit();

        }

        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(@Nullable Long aLong) {
                if (!firstStart) {
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushOnMessage() {
                            ChangePinActivity.this.showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public void pushSwitchOperator() {
                            ChangePinActivity.this.refreshAccounts();

                        }

                        @Override
                        public void pushOnAuthOrder() {
                            ChangePinActivity.this.showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void refreshProd() {
                            // Resets the active customer's level to 1 without reloading this
                            // screen.
                            App.component.app().findActiveItem().setLevel(1);
                        }

                        @Override
                        public void pushOnAuthOrderMac() {

                        }

                        @Override
                        public void pushOnBlikRequest() {
                            // Takes the same path as onText, with the request id read from the
                            // service manager.
                            ChangePinActivity.this.handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {

                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus reports true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                ChangePinActivity.this.resetSession();
                            }
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            return ChangePinActivity.this;
                        }
                    });
                }
                firstStart = false;
            }
        });
    }

    @Override
    protected void onPause() {
        // The content stays hidden while paused and only onResume shows it again. Both dialogs are
        // closed, so a success dialog does not survive a trip to the background.
        rootView.setVisibility(View.GONE);
        if (loadingDialog != null) {
            loadingDialog.dismissIfShown();
        }
        if (resultDialog != null) {
            resultDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        rootView.setVisibility(View.VISIBLE);
        super.onResume();
    }
}
