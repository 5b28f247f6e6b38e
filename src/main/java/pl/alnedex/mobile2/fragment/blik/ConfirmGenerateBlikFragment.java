/*
 * Confirms a BLIK operation, passed in as the "blikNotification" argument, by having the user
 * enter a PIN on a dialer. It then sends the operation to the repository and moves to a result or
 * notification screen. onViewCreated reads a stored auth level and builds the views, then
 * initSenders creates one sender: a FingerprintAuthenticator at level 3 or more, otherwise a
 * PinAttemptController. Both senders report back through a LoginProcedure whose onKeyDecrypted
 * calls sendBlikRequest. A single wait dialog is shared by submit, the sender callbacks, the
 * response handler and onDestroy.
 */
package pl.alnedex.mobile2.fragment.blik;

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

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

public class ConfirmGenerateBlikFragment extends Fragment {
    private Dialog progressDialog;

    private PinAttemptController pinSender = null;

    private FingerprintAuthenticator securedSender = null;

    /**
     * Stays "0000" unless arguments are present, in which case it is replaced from
     * R.string.bank_knr; it only decides whether the six-digit auto-submit path is used.
     */
    private String bankCode = "0000";
    private String colorCode = "#414141";

    BlikActivity activity;

    private View rootView;

    private MyNewDialer pinDialer;

    private MyNewButton confirmButton;

    private MyNewFingerprintDialerButton fingerprintButton;

    int theme = R.style.LightTheme;

    private PushMessage blikOperation;

    /**
     * Chooses the sender (3 or more uses securedSender) and whether the decrypted value may be
     * split on '#' (2 or more); it falls back to 1 when it cannot be read.
     */
    private int authLevel;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the wait dialog from staying attached to a screen that is already
        // destroyed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm_generate_blik, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        activity = (BlikActivity) getActivity();


        try {
            // The value is stored in SecurePreferences under the user id followed by "15". Any
            // failure (no value, non-numeric text, no session) falls back to 1, the plain PIN
            // path; a stored "3" gives 3 and the fingerprint sender.
            authLevel = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception ex) {
            authLevel = 1;
        }


        try {
            if (getArguments() != null) {
                bankCode = getResources().getString(R.string.bank_knr);
                // Must run before initSenders and setupConfirmButton, because it creates
                // progressDialog, pinDialer and confirmButton, which those methods use.
                initViews(view);
                blikOperation = getArguments().getParcelable("blikNotification");
                initSenders();
                setupConfirmButton();
                // Auto-submit is set up only for bank code 9511 with a non-blank "pin" setting; in
                // every other case the confirm button remains the only trigger.
                if (bankCode.equalsIgnoreCase("9511")) {
                    if (App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                        setupPinWatcher();
                    }
                }
            } else {
                // Without arguments there is no operation to confirm, and any exception during
                // setup also leads back.
                activity.navigateBack("", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.navigateBack("", "");
        }
    }


    private void setupConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Shown before submitting; onKeyDecrypted, hideProgress, setLocked(true) or
                    // the catch below dismiss it again.
                    if (progressDialog != null) progressDialog.show();

                    // This test must match initSenders: at level 3 or more only securedSender is
                    // built, and below that only pinSender.
                    if (authLevel >= 3) {
                        if (securedSender != null) {
                            // The second argument is the order's user id (the customer id and the
                            // digits of the registration's label), as at the PIN login.
                            securedSender.submitPin(pinDialer.getPin(), App.component.session().getSession().getUserId());
                        }
                    } else {
                        pinSender.submitPin(pinDialer.getPin());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Splits the decrypted value into two parts and passes them to sendBlik in swapped order: the
     * part after '#' goes second and the part before goes third. For example, "1234#abcd" at level
     * 2 gives sendBlik(amt, "abcd", "1234", code, pid).
     */
    private void sendBlikRequest(String pin, String amt, String blikCode, String pid) {
        // The decrypted value may carry two parts separated by '#'
        String[] pinArr = new String[2];
        try {
            // A '#' at index 0, no '#', or a level below 2 all take the else branch, which sends
            // the whole value as the first part and an empty second part.
            if (pin.indexOf("#") > 0 && authLevel >= 2) {
                // A limit of -1 keeps trailing empty strings, so "1234#" gives {"1234", ""};
                // "a#b#c" gives three parts, of which only the first two are used.
                pinArr = pin.split("#", -1);

                try {
                    if (pinArr[0] == null) {
                        pinArr[0] = "";
                    }
                    if (pinArr[1] == null) {
                        pinArr[1] = "";
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                pinArr[0] = pin;
                pinArr[1] = "";
            }
        } catch (Exception ex) {
            // A null value makes indexOf throw, so both parts are sent empty.
            ex.printStackTrace();
            pinArr[0] = "";
            pinArr[1] = "";
        }


        App.component.repository().sendBlik(amt, pinArr[1], pinArr[0], blikCode, pid, new ScreenHost<String>() {
            @Override
            public void setData(String data) {
                // The app session and schedule are cleared before the response is inspected,
                // whatever the outcome.
                App.component.app().setSession(null);
                App.component.app().setSchedule(null);
                if (progressDialog != null) {
                    // The dismiss is skipped when the host activity is already finishing.
                    if (!activity.isFinishing()) progressDialog.dismiss();
                }

                // Success needs the session status "OK" and a trimmed response that is neither
                // "NOK" nor "error", compared ignoring case.
                if (App.component.session().getSession().getResponseStatus().getStatus().equalsIgnoreCase("OK") && !data.trim().equalsIgnoreCase("NOK") && !data.trim().equalsIgnoreCase("error")) {
                    try {
                        // Only an exact "OK" counts as accepted; any other text, such as
                        // "PENDING", still opens the result screen, but with blikAccepted false.
                        boolean accepted = data.trim().equalsIgnoreCase("OK");

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("blikAccepted", accepted);
                        bundle.putParcelable("blikOperacja", blikOperation);

                        Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment).navigate(R.id.action_confirmGenerateBlikFragment_to_acceptedRejectedBlikFragment, bundle);

                        App.component.app().stopTimer();
                        App.component.app().setSchedule(null);
                        App.component.app().setSession(null);
                        return;
                    } catch (Exception ex) {
                        // falls through to the cleanup below
                    }
                } else {
                    // A PIN rejection (status "NOK", code ERR_PIN_BLIK) shows the server
                    // description and returns to the notification screen with the same operation,
                    // so the user can enter the PIN again; it returns before the timer cleanup.
                    if (App.component.session().getSession().getResponseStatus().getStatus().equalsIgnoreCase("NOK") && App.component.session().getSession().getResponseStatus().getCode().equalsIgnoreCase("ERR_PIN_BLIK")) {
                        activity.showInfoDialog(App.component.session().getSession().getResponseStatus().getDescription());
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("blikNotification", blikOperation);
                        if (getActivity() != null) {
                            Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment).navigate(R.id.action_confirmGenerateBlikFragment_to_notificationBlikFragment, bundle);
                        }
                        return;
                    }
                    // Every other failure opens the result screen with blikAccepted false and the
                    // server description as errorDesc.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("blikAccepted", false);
                    bundle.putString("errorDesc", App.component.session().getSession().getResponseStatus().getDescription());
                    if (getActivity() != null) {
                        Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment).navigate(R.id.action_confirmGenerateBlikFragment_to_acceptedRejectedBlikFragment, bundle);
                    }
                }
                // Reached after the generic failure, or when navigation in the success branch
                // threw.
                App.component.app().stopTimer();
                App.component.app().setSchedule(null);
                App.component.app().setSession(null);

            }

            // The remaining ScreenHost members return null, except isActive (always true) and
            // getHostActivity (this fragment's activity).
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

            @Override
            public void refresh() {
                // Unlike the other dialog calls, this one has no null check.
                progressDialog.show();
            }
        });
    }

    private void initViews(final View view) {
        theme = R.style.LightTheme;

        try {
            // If theme resolution throws, the LightTheme value set just above is kept.
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ex) {

        }

        // progressDialog stays null until this runs, which is why the other dialog calls check for
        // null.
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);

        activity.setToolbarTitle(getString(R.string.potwierdzenie_transakcji));

        pinDialer = (MyNewDialer) view.findViewById(R.id.blik_potwierdz_dialer);
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();

        // The fingerprint key stays hidden; submission goes only through the confirm button or the
        // PIN watcher.
        fingerprintButton.setVisibility(View.INVISIBLE);

        confirmButton = (MyNewButton) view.findViewById(R.id.blik_potwierdz_button);
    }

    /**
     * The two LoginProcedure implementations are identical; only the sender wrapped around them
     * differs. A construction failure leaves both senders null.
     */
    private void initSenders() {
        try {
            if (authLevel >= 3) {
                securedSender = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public void onKeyDecrypted(String pin) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        try {

                            sendBlikRequest(pin, blikOperation.getAmount(), blikOperation.getBlikCode(), blikOperation.getPid());

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // If reading the operation's pid throws, the request is sent again
                            // with "false" as the pid.
                            sendBlikRequest(pin, blikOperation.getAmount(), blikOperation.getBlikCode(), "false");
                        }
                    }

                    @Override
                    public void setLocked(boolean locked) {
                        // Only a lock dismisses the dialog; an unlock leaves it as it is.
                        if (locked) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void showProgress() {
                        // Clears the entered PIN instead of showing a dialog, so each attempt
                        // starts from an empty dialer.
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public AppCompatActivity getActivity() {
                        return activity;
                    }
                });
            } else {
                pinSender = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public void onKeyDecrypted(String pin) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        try {

                            sendBlikRequest(pin, blikOperation.getAmount(), blikOperation.getBlikCode(), blikOperation.getPid());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            sendBlikRequest(pin, blikOperation.getAmount(), blikOperation.getBlikCode(), "false");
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

                    @Override
                    public AppCompatActivity getActivity() {
                        return activity;
                    }
                });
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // For bank 9511 the PIN is submitted automatically once six digits are entered
    private void setupPinWatcher() {
        if (bankCode.equalsIgnoreCase("9511")) {
            // Hiding the button and removing its listener leaves the text watcher as the only way
            // to submit.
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
                    // Fires only when the length becomes exactly 6. A seventh digit does not fire
                    // it again, but deleting back to 5 and retyping to 6 does.
                    if (editable.length() == 6) {
                        progressDialog.show();
                        try {
                            if (authLevel >= 3) {
                                try {
                                    // Before a fingerprint submit, a value must exist under the
                                    // user id followed by "13". If it is blank, or reading it
                                    // throws, random bytes are generated and stored Base64-encoded
                                    // without line wraps.
                                    String hash = SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "13");
                                    if (hash.trim().equalsIgnoreCase("")) {
                                        byte[] encodedKeyBytes = App.component.clock().generateRandomBytes();
                                        SecurePreferences.companion.getInstance().putString(App.component.session().getSession().getUserId() + "13", Base64.encodeToString(encodedKeyBytes, Base64.NO_WRAP));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    byte[] encodedKeyBytes = App.component.clock().generateRandomBytes();
                                    SecurePreferences.companion.getInstance().putString(App.component.session().getSession().getUserId() + "13", Base64.encodeToString(encodedKeyBytes, Base64.NO_WRAP));
                                }
                                securedSender.submitPin(pinDialer.getPin(), App.component.session().getSession().getUserId());
                            } else {
                                pinSender.submitPin(pinDialer.getPin());
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // On any failure during submission the wait dialog is dismissed, so
                            // the user can type again.
                            progressDialog.dismiss();
                        }
                    }
                }
            });
        }
    }
}
