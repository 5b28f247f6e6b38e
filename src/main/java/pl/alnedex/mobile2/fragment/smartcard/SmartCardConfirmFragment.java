/*
 * Collects a PIN to confirm a smart card operation, then sends either an accept/reject decision
 * for a task or a password request, and navigates onward based on the reply. onViewCreated reads
 * the stored security level and the navigation arguments. initPinAuth then builds a
 * FingerprintAuthenticator (level 3 and up) or a PinAttemptController. The confirm button, or a
 * six-digit text watcher for one bank code, feeds the dialer PIN to that object. Its
 * onKeyDecrypted callback passes the key to submitPin when changeSession is set, otherwise to
 * submitDecision. The shared wait dialog is shown before each submission and dismissed by the
 * callbacks and onDestroy.
 */
package pl.alnedex.mobile2.fragment.smartcard;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;

import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.SmartCardActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Task;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

public class SmartCardConfirmFragment extends Fragment {

    private View rootView;
    private MyNewDialer pinDialer;
    private MyNewButton confirmButton;
    SmartCardActivity activity;
    private Dialog progressDialog;

    /**
     * Only one of these two is built in initPinAuth, chosen by securityLevel; the other stays
     * null, so every caller branches on the same threshold of 3.
     */
    private FingerprintAuthenticator pinAuthTask;
    private PinAttemptController simpleAuthTask;

    private Task notification;
    /**
     * Defaults to true and is overwritten by the "smartAuth" argument; it picks "accept" or
     * "reject" and is forwarded to the result screen as "smartAccepted".
     */
    private boolean accepted = true;
    /**
     * When true, the decrypted key goes to submitPin (password request) instead of submitDecision.
     */
    private boolean changeSession = false;
    /**
     * Parsed from secure preferences in onViewCreated; 3 or more selects the fingerprint
     * authenticator, anything lower the plain PIN controller.
     */
    private int securityLevel;
    /**
     * Replaced by the "waluta" argument; after a successful password request, "EUR" leads back to
     * the scan screen and any other value to the choose screen.
     */
    private String currency = "PLN";
    /**
     * Read from resources and compared with a fixed code to decide whether the PIN auto-submits on
     * six digits.
     */
    private String bankCode = "0000";
    private MyNewFingerprintDialerButton fingerprintButton;
    private ConfirmDialogParams infoDialog=null;
    /**
     * Kept so showErrorDialog does not build a second alert while the previous one is still
     * showing.
     */
    private Dialog errorDialog=null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // The value is stored under the user id plus a fixed suffix; a missing value, a non-number
        // or a missing session all fall back to level 1.
        try {
            securityLevel = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception ignore) {
            securityLevel = 1;
        }
        // Any exception during setup, like a missing argument bundle, finishes the host activity
        // instead of leaving a half-built screen.
        try {
            bankCode = getResources().getString(R.string.bank_knr);
            activity = (SmartCardActivity) getActivity();
            if (getArguments() != null) {
                // Must run before initPinAuth and bindConfirmButton, whose callbacks use
                // pinDialer, confirmButton and progressDialog; it also needs activity, set just
                // above.
                initViews(view);

                notification = getArguments().getParcelable("smartNotification");
                accepted = getArguments().getBoolean("smartAuth");
                changeSession = getArguments().getBoolean("changeSess");
                currency = getArguments().getString("waluta");

                // Relies on securityLevel having been read above to choose which authenticator to
                // build.
                initPinAuth();

                bindConfirmButton();

                // Auto-submit is enabled only for this bank code and only when the app has a
                // non-blank "pin" setting; otherwise the confirm button stays in charge.
                if (bankCode.equalsIgnoreCase("9511") && App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                    setupPinTextWatcher();
                }
            } else {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_card_confirm, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here stops the wait dialog from outliving the fragment when it is destroyed
        // mid-request.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void initViews(View view) {
        progressDialog = AppUtils.createWaitDialog(activity, false);
        pinDialer = view.findViewById(R.id.smartkarta_potwierdz_dialer);
        confirmButton = view.findViewById(R.id.smartkarta_potwierdz_button);
        fingerprintButton=pinDialer.getNewFingerprintDialerButton();
        // The fingerprint key of the dialer is hidden, so confirmation on this screen goes through
        // the typed PIN only.
        fingerprintButton.setVisibility(View.INVISIBLE);

        activity.updateToolbarText(getString(R.string.potwierdz_operacje));

    }

    private void bindConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The wait dialog is shown first; onKeyDecrypted, setLocked(true) and
                    // hideProgress are what dismiss it afterwards.
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    if (securityLevel >= 3) {
                        if (pinAuthTask != null) {
                            // The second argument is the current order's customer id followed by
                            // only the digits of its credentials label, e.g. id "12" and label
                            // "A-34" give "1234".
                            pinAuthTask.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getCredentials().getCustomerId()
                                    + (App.component.session().getCurrentOrder().getCredentials().getLabel().replaceAll("[^\\d]", "")));
                        }
                    } else {
                        // Below level 3 no extra identifier is passed; if the controller was not
                        // built, the exception is caught below and the wait dialog is dismissed.
                        simpleAuthTask.submitPin(pinDialer.getPin());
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
     * A key equal to "error" (any case) makes this a no-op; the wait dialog was already dismissed
     * by onKeyDecrypted.
     */
    private void submitDecision(final String decision, String key, final Task notification) {
        if (!key.equalsIgnoreCase("error")) {
            String[] keys = new String[]{"", ""};
            // Defaults to 1 when the stored value cannot be read, which keeps the key unsplit.
            int loginType = 1;
            try {
                loginType = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception ignore) {
            }
            try {
                // The key may carry a second part after '#'
                if (key.indexOf("#") > 0 && loginType >= 2) {
                    // Split only when '#' is past the first character and the login type is 2 or
                    // more. With limit -1 trailing empties stay, so "abc#def" gives "abc" and
                    // "def", and "abc#" gives "abc" and "". A leading '#' or login type 1 sends
                    // the whole key as the first part and "" as the second.
                    keys = key.split("#", -1);
                    try {
                        if (keys[0] == null) {
                            keys[0] = "";
                        }
                        if (keys[1] == null) {
                            keys[1] = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    keys[0] = key;
                    keys[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                keys = new String[]{"", ""};
            }
            // Sends the decision with the first key part, the task, and the second key part; the
            // host always reports active, returns the activity, and only setData carries
            // behaviour.
            App.component.repository().authorize(decision, keys[0], notification, keys[1], new ScreenHost<String>() {
                @Override
                public AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                @Override
                public void setData(String data) {
                    // The wait dialog is dismissed on every reply; a refused one (the session
                    // status not OK, or "NOK" or "error") opens the result with the bank's message.
                    if (progressDialog != null && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK") && !data.trim().equalsIgnoreCase(
                            "NOK") && !data.trim().equalsIgnoreCase("error")) {

                        try {
                            // On success every task in the active item's addresses is disabled
                            // before the result screen opens.
                            for (Task n : App.component.app().findActiveItem().getAddresses()) {
                                n.setEnabled(false);
                            }
                            data.trim().equalsIgnoreCase("OK");

                            Bundle bundle = new Bundle();
                            // The result screen receives the user's own choice, so a confirmed
                            // rejection is shown as rejected rather than as a failure.
                            bundle.putBoolean("smartAccepted", accepted);
                            bundle.putParcelable("smartNotification", notification);
                            Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardConfirmFragment_to_smartCardResultFragment, bundle);

                        } catch (Exception e) {
                            // A navigation error here is only logged, leaving the user on this
                            // screen with the wait dialog already dismissed.
                            e.printStackTrace();
                        }
                    } else {
                        // Failure: show the result screen with the error description
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("smartAccepted", false);
                        // The message comes from the session's last response, the same response
                        // whose result decided the failure branch.
                        bundle.putString("errorDesc", App.component.session().getSession().getLastResponse().getMessage());
                        bundle.putParcelable("smartNotification", notification);

                        Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardConfirmFragment_to_smartCardResultFragment, bundle);

                    }
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public void refresh() {
                }
            });
        }
    }

    /**
     * Follows the same "error" check and '#' split as submitDecision, but requestPassword receives
     * the second key part first and the first part second.
     */
    private void submitPin(String key) {
        if (!key.equalsIgnoreCase("error")) {

            String[] keys = new String[]{"", ""};

            int loginType = 1;
            try {
                loginType = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception ignore) {
            }

            try {
                if (key.indexOf("#") > 0 && loginType >= 2) {
                    keys = key.split("#", -1);
                    try {
                        if (keys[0] == null) {
                            keys[0] = "";
                        }

                        if (keys[1] == null) {
                            keys[1] = "";
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    keys[0] = key;
                    keys[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                keys = new String[]{"", ""};
            }

            App.component.repository().requestPassword(keys[1], keys[0], new ScreenHost<String>() {
                @Override
                public AppCompatActivity getHostActivity() {
                    return activity;
                }


                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                @Override
                public void setData(String data) {
                    if (progressDialog != null && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }

                    // Success needs the session's last result to be "OK" and the trimmed reply to
                    // be neither "NOK" nor "error", compared case-insensitively.
                    if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK") && !data.trim().equalsIgnoreCase("NOK") && !data.trim().equalsIgnoreCase("error")) {

                        try {
                            // An "EUR" currency returns to the scan screen with smartKarta set;
                            // every other currency goes back to the choose screen.
                            if (currency.trim().equalsIgnoreCase("EUR")) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("smartKarta", true);
                                Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardConfirmFragment_to_smartCardScanFragment, bundle);
                            } else {
                                Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardConfirmFragment_to_smartCardChooseFragment);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        // A failure shows an alert whose OK button finishes the whole activity,
                        // through buildInfoDialog.
                        showErrorDialog(App.component.session().getSession().getLastResponse().getMessage());
                    }
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public void refresh() {
                }
            });
        }
    }


    private void showErrorDialog(String e) {
        // A new alert is built only when none exists or the last one is no longer showing; the
        // activity then styles it.
        if(errorDialog==null || !errorDialog.isShowing())
        {
            errorDialog=AppUtils.createAlertDialog(buildInfoDialog(e));
            activity.styleDialog(errorDialog);
        }
    }

    /**
     * Both callback sets behave the same: onKeyDecrypted dismisses the wait dialog and routes the
     * key by changeSession and accepted, showProgress clears the typed PIN, and setLocked(true) or
     * hideProgress dismiss the dialog.
     */
    private void initPinAuth() {
        try {
            if (securityLevel >= 3) {
                pinAuthTask = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public AppCompatActivity getActivity() {
                        return activity;
                    }

                    @Override
                    public void onKeyDecrypted(String key) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // changeSession takes priority over accepted; accepted matters only when
                        // no session change was requested.
                        if (changeSession) {
                            submitPin(key);
                        } else {
                            if (accepted) {
                                submitDecision("accept", key, notification);
                            } else {
                                submitDecision("reject", key, notification);
                            }
                        }

                    }

                    @Override
                    public void setLocked(boolean locked) {
                        if (locked) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void showProgress() {
                        // Clearing the dialer means a rejected or retried PIN starts from an empty
                        // field.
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
                simpleAuthTask = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public AppCompatActivity getActivity() {
                        return activity;
                    }

                    @Override
                    public void onKeyDecrypted(String key) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (changeSession) {
                            submitPin(key);
                        } else {
                            if (accepted) {
                                submitDecision("accept", key, notification);
                            } else {
                                submitDecision("reject", key, notification);
                            }
                        }
                    }


                    @Override
                    public void setLocked(boolean locked) {
                        if (locked) {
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
            // If construction throws, the task field stays null; at level 3 the confirm click then
            // skips submission through its null check.
            e.printStackTrace();
        }
    }

    private ConfirmDialogParams buildInfoDialog(String message) {
        // The title is upper-cased with a Polish locale so the casing follows Polish rules
        // regardless of device locale; the negative label is empty and both colours use the theme
        // accent.
        infoDialog=new ConfirmDialogParams(getActivity(), getString(R.string.uwaga).toUpperCase(new Locale("pl","PL")), message, getString(R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
                // Confirming the error leaves the smart card flow entirely by finishing the
                // activity.
                activity.finish();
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

        return infoDialog;
    }

    private void setupPinTextWatcher() {
        if (bankCode.equalsIgnoreCase("9511")) {
            // The button is hidden and unbound because the watcher below submits the PIN by
            // itself.
            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);

            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Fires on every change that leaves exactly six characters, so deleting and
                    // retyping the last digit submits again.
                    if (editable.length() == 6) {
                        progressDialog.show();

                        try {
                            if (securityLevel >= 3) {
                                try {
                                    // A salt stored under the user id plus a fixed suffix is
                                    // created if blank, and also if it cannot be read. It is
                                    // filled with random bytes from the app component,
                                    // Base64-encoded without line breaks.
                                    if (SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "13").trim().equalsIgnoreCase("")) {
                                        byte[] salt1 = App.component.clock().generateRandomBytes();
                                        SecurePreferences.companion.getInstance().putString(App.component.session().getSession().getUserId() + "13", Base64.encodeToString(salt1, Base64.NO_WRAP));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    byte[] salt1 = App.component.clock().generateRandomBytes();
                                    SecurePreferences.companion.getInstance().putString(App.component.session().getSession().getUserId() + "13", Base64.encodeToString(salt1, Base64.NO_WRAP));
                                }

                                // Unlike the button path, this passes the session user id as the
                                // second argument, not the order's credentials.
                                pinAuthTask.submitPin(pinDialer.getPin(), App.component.session().getSession().getUserId());

                            } else {
                                simpleAuthTask.submitPin(pinDialer.getPin());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure dismisses the wait dialog so the dialer stays usable for
                            // another attempt.
                            progressDialog.dismiss();
                        }
                    }
                }
            });
        }
    }
}
