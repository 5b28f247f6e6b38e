/*
 * Lets the user confirm an action with a PIN and reports the outcome to the host activity as a
 * string through FormCallback.onFilter. That string is the verifier's result on success, "error"
 * on failure or exception, and "delete" when a lock is reported. onViewCreated binds the views and
 * reads a failed-attempt count from SecurePreferences. It then wires the confirm click and builds
 * one verifier: a FingerprintAuthenticator when the count is at least 3, otherwise a
 * PinAttemptController. The click handler and the optional auto-submit watcher branch on the same
 * count, so they reach the verifier that was built.
 */
package pl.alnedex.mobile2.fragment.confirm;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;
import pl.alnedex.mobile2.view.WaitDialog;

/*
 * Displays a PIN dialer and a confirm button; the fingerprint button is shown only when the "button" argument asks for it.
*/

public class PinConfirmFragment extends Fragment {

    private ConstraintLayout rootLayout;
    private MyNewDialer pinDialer;
    private MyNewButton confirmButton;
    private MyNewFingerprintDialerButton fingerprintButton;

    private FormCallback callbacks;

    /**
     * Count read in onViewCreated. At 3 or more, PINs go to pinVerifier with an extra credentials
     * string; below that they go to biometricVerifier.
     */
    private int failedAttempts;

    /**
     * createVerifiers builds only one of these two, chosen by failedAttempts; the other stays
     * null.
     */
    private FingerprintAuthenticator pinVerifier;
    private PinAttemptController biometricVerifier;

    private boolean showFingerprint = false;
    /**
     * Replaced from the bank_knr string resource in onViewCreated before any check reads it.
     */
    private String bankCode = "0000";
    /**
     * Theme resource id resolved in bindViews; here it is only used to pick the background
     * drawable.
     */
    int theme = R.style.LightTheme;

    /**
     * Created in bindViews, so showing or dismissing it relies on the view having been bound
     * first.
     */
    WaitDialog loadingDialog;

    /**
     * The listener reads failedAttempts and the verifiers at click time, so wiring it before
     * createVerifiers runs is fine. With 3 or more failed attempts, the second argument is the
     * customer id followed by only the digits of the credentials label: id "123" and label "AB-45"
     * give "12345". Any exception while submitting closes the dialog and reports "error" to the
     * host.
     */
    private void setConfirmClick() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    loadingDialog.show();

                    if (failedAttempts >= 3) {
                        pinVerifier.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getCredentials().getCustomerId() + App.component.session().getCurrentOrder().getCredentials().getLabel().replaceAll("[^\\d]", ""));
                    } else {
                        biometricVerifier.submitPin(pinDialer.getPin());
                    }

                } catch (Exception ignore) {

                    loadingDialog.dismiss();
                    callbacks.onFilter("error");
                }
            }
        });
    }


    /**
     * The theme id is resolved a second time inside a try block, so a failure there leaves
     * LightTheme. Any id other than LightTheme gets dark_bg.
     */
    private void bindViews(View view) {
        loadingDialog = new WaitDialog(getActivity(), App.component.clock().resolveThemeResId(getActivity()));

        rootLayout = view.findViewById(R.id.potwierdz_root);

        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception ignore) {
            // keeps the light theme
        }

        if (theme == R.style.LightTheme) {
            rootLayout.setBackground(getResources().getDrawable(R.drawable.light_bg));
        } else {
            rootLayout.setBackground(getResources().getDrawable(R.drawable.dark_bg));
        }

        confirmButton = view.findViewById(R.id.potwierdz_button);
        pinDialer = view.findViewById(R.id.potwierdz_dialer);

        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        // The button starts INVISIBLE, keeping its space. setFingerprintVisible later shows it or
        // sets it GONE; without fragment arguments it stays invisible.
        fingerprintButton.setVisibility(View.INVISIBLE);
    }



    /*
     * Creates the verifier that matches the stored attempt counter.
     */
    private void createVerifiers() {

        // Both LoginProcedure implementations below behave the same; only the verifier type
        // differs. showProgress only clears the entered PIN. The dialog stays open until
        // hideProgress, onKeyDecrypted or setLocked(true) closes it.
        if (failedAttempts >= 3) {

            pinVerifier = new FingerprintAuthenticator(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return (AppCompatActivity) PinConfirmFragment.this.getActivity();
                }

                @Override
                public void showProgress() {
                    pinDialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    loadingDialog.dismiss();
                    callbacks.onFilter("error");
                }

                @Override
                public void setLocked(boolean loser) {
                    // setLocked(false) does nothing. true closes the dialog, if one exists, and
                    // tells the host "delete".
                    if (loser) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        callbacks.onFilter("delete");
                    }
                }

                @Override
                public void onKeyDecrypted(String result) {
                    loadingDialog.dismiss();
                    callbacks.onFilter(result);
                }
            });
        }
        else {
            biometricVerifier = new PinAttemptController(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return (AppCompatActivity) PinConfirmFragment.this.getActivity();
                }

                @Override
                public void showProgress() {
                    pinDialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    loadingDialog.dismiss();
                    callbacks.onFilter("error");
                }

                @Override
                public void setLocked(boolean loser) {
                    if (loser) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        callbacks.onFilter("delete");
                    }
                }

                @Override
                public void onKeyDecrypted(String result) {
                    loadingDialog.dismiss();
                    callbacks.onFilter(result);
                }
            });
        }
    }

    /**
     * Replaces the confirm button with auto-submit: the button is hidden and its listener removed.
     * Any edit that leaves exactly 6 characters submits the PIN, including deleting back to 6 from
     * a longer text.
     */
    private void watchPinInput() {
        if (bankCode.equalsIgnoreCase("9511")) {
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
                    if (s.length() == 6) {
                        loadingDialog.show();
                        // Same branching, extra credentials string and error handling as the
                        // confirm click.
                        try {
                            if (failedAttempts >= 3) {
                                pinVerifier.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getCredentials().getCustomerId() + App.component.session().getCurrentOrder().getCredentials().getLabel().replaceAll("[^\\d]", ""));
                            } else {
                                biometricVerifier.submitPin(pinDialer.getPin());
                            }

                        } catch (Exception ignore) {

                            loadingDialog.dismiss();
                            callbacks.onFilter("error");
                        }
                    }
                }
            });

        }
    }


    /* Lifecycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_potwierdz, parent, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FormCallback, or this cast throws ClassCastException on
        // attach.
        this.callbacks = (FormCallback) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bankCode must be set before the 9511 checks below and inside watchPinInput read it.
        bankCode = getResources().getString(R.string.bank_knr);

        // bindViews must run before setFingerprintVisible, which uses the fingerprintButton that
        // bindViews assigns.
        bindViews(view);
        if (getArguments() != null) {
            showFingerprint = getArguments().getBoolean("button");
            setFingerprintVisible(showFingerprint);
        }

        try {
            // The stored count is keyed by the current order's user id followed by "15". A missing
            // entry, a non-numeric value or any failure while reading gives 1, which selects the
            // PinAttemptController path.
            failedAttempts = Integer.parseInt(
                    SecurePreferences.companion.getInstance().getString(
                            App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception e) {
            failedAttempts = 1;
        }

        // failedAttempts must be set before createVerifiers, which chooses the verifier from it.
        setConfirmClick();
        createVerifiers();

        // Auto-submit is enabled only for bank code 9511, and only when the app has a "pin"
        // setting whose trimmed value is not empty. Otherwise the confirm button stays in use.
        if (bankCode.equalsIgnoreCase("9511")) {
            if (App.component.app().hasSetting("pin")) {
                if (!App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                    watchPinInput();
                }
            }
        }
    }

    /**
     * Public so the host can toggle it, but only after the view is bound. When visible, a tap asks
     * the host to refresh through onRefresh2. When hidden, the button is GONE and a listener set
     * earlier is left in place.
     */
    public void setFingerprintVisible(boolean visible) {
        if (visible) {
            fingerprintButton.setVisibility(View.VISIBLE);
            fingerprintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onRefresh2();
                }
            });
        } else {
            fingerprintButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

}
