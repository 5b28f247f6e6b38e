/*
 * Collects a PIN on a custom dialer, submits it for checking and passes the result to the host
 * activity through FormCallback.onFilter. onViewCreated fixes the order of setup: bind views,
 * apply the "button" argument to the fingerprint key, create the wait dialog, read the stored
 * failure count, attach the apply click, then build the verifier. With a count of 3 or more, a
 * FingerprintAuthenticator is used and is given an extra key built from the order credentials;
 * otherwise a PinAttemptController checks the PIN alone. onFilter receives the decrypted PIN on
 * success, "delete" when locked and "error" on failure.
 */
package pl.alnedex.mobile2.fragment;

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
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

public class ConfirmFragment extends Fragment {

    /**
     * Replaced from the bank_knr string resource in onViewCreated before any bank comparison.
     */
    private String bankKnr = "0000";
    private MyNewDialer dialer;
    private MyNewButton applyButton;
    private AppUtils.DialogWrapper waitDialog;
    /**
     * Chooses both which verifier is built and which one the click and text handlers call; all
     * three places use the same threshold of 3, so the handlers always use the verifier that
     * exists.
     */
    private int failedAttempts;
    private FormCallback listener;
    /**
     * Only one of the two verifiers is created; the other stays null.
     */
    private PinAttemptController basicVerifier;
    private FingerprintAuthenticator secureVerifier;
    int theme = R.style.LightTheme;
    private MyNewFingerprintDialerButton fingerprintButton;
    private ConstraintLayout rootLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.listener = (FormCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bankKnr = getResources().getString(R.string.bank_knr);
        bindViews(view);

        // setFingerprintVisible uses fingerprintButton, so this must come after bindViews.
        if (getArguments() != null) {
            this.setFingerprintVisible(getArguments().getBoolean("button"));
        }

        // Created before the handlers are attached, because every submit path shows or dismisses
        // it.
        waitDialog = AppUtils.createDialogWrapper(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);

        try {
            // The key is the user id with "15" appended. A stored "3" gives 3 and selects the
            // fingerprint path; a missing value, a non-number or a missing order falls back to 1,
            // the basic path.
            failedAttempts = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception e) {
            failedAttempts = 1;
        }

        setupApplyClick();
        setupVerifier();

        // Only bank 9511 with a non-blank "pin" setting switches to auto-submit, replacing the
        // click handler set just above.
        if (bankKnr.equalsIgnoreCase("9511") && App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
            setupPinWatcher();
        }
    }

    /**
     * Both LoginProcedure implementations behave the same way. Success dismisses the wait dialog
     * and passes the decrypted PIN on, locking reports "delete", hideProgress dismisses the dialog
     * and reports "error", and showProgress only clears the entered PIN.
     */
    private void setupVerifier() {
        if (failedAttempts >= 3) {
            secureVerifier = new FingerprintAuthenticator(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return (AppCompatActivity) ConfirmFragment.this.getActivity();
                }

                @Override
                public void onKeyDecrypted(final String decryptedPin) {
                    waitDialog.dismissIfShown();

                    listener.onFilter(decryptedPin);

                }

                @Override
                public void setLocked(boolean locked) {
                    // An unlock (false) is ignored.
                    if (locked) {
                        if (waitDialog != null) {
                            waitDialog.dismissIfShown();
                        }
                        listener.onFilter("delete");
                    }
                }

                @Override
                public void showProgress() {
                    dialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    waitDialog.dismissIfShown();
                    listener.onFilter("error");
                }
            });
        } else {
            basicVerifier = new PinAttemptController(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return (AppCompatActivity) ConfirmFragment.this.getActivity();
                }

                @Override
                public void onKeyDecrypted(String decryptedPin) {
                    waitDialog.dismissIfShown();
                    listener.onFilter(decryptedPin);
                }

                @Override
                public void setLocked(boolean locked) {
                    if (locked) {
                        if (waitDialog != null) {
                            waitDialog.dismissIfShown();
                        }

                        listener.onFilter("delete");
                    }
                }

                @Override
                public void showProgress() {
                    dialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    waitDialog.dismissIfShown();
                    listener.onFilter("error");
                }
            });
        }
    }

    private void setupApplyClick() {
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The dialog is shown before submitting. Any exception, from submitPin or from
                    // building the key, dismisses it and reports "error", so it is not left open.
                    waitDialog.show();

                    if (failedAttempts >= 3) {
                        // The second argument is the customer id followed by the label with every
                        // non-digit removed; for example id "123" and label "AB-45 6" give
                        // "123456".
                        secureVerifier.submitPin(dialer.getPin(), App.component.session().getCurrentOrder().getCredentials().getCustomerId() + App.component.session().getCurrentOrder().getCredentials().getLabel().replaceAll("[^\\d]", ""));
                    } else {
                        basicVerifier.submitPin(dialer.getPin());
                    }
                } catch (Exception e) {
                    waitDialog.dismissIfShown();
                    listener.onFilter("error");
                }
            }
        });

    }

    // Bank 9511 hides the apply button and submits as soon as six digits are entered.
    private void setupPinWatcher() {

        if (bankKnr.equalsIgnoreCase("9511")) {
            applyButton.setVisibility(View.GONE);
            // Clearing the listener as well as hiding the button ensures the old submit path can
            // no longer fire.
            applyButton.setOnClickListener(null);

            dialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires only when the length is exactly six. Typing a seventh digit does not
                    // resubmit, but deleting back to six does.
                    if (s.length() == 6) {
                        waitDialog.show();
                        try {
                            if (failedAttempts >= 3) {
                                secureVerifier.submitPin(dialer.getPin(), App.component.session().getCurrentOrder().getCredentials().getCustomerId() + App.component.session().getCurrentOrder().getCredentials().getLabel().replaceAll("[^\\d]", ""));
                            } else {
                                basicVerifier.submitPin(dialer.getPin());
                            }
                        } catch (Exception e) {
                            waitDialog.dismissIfShown();
                            listener.onFilter("error");
                        }

                    }
                }
            });
        }
    }

    private void bindViews(View view) {

        // Falls back to the light theme when resolving the theme throws.
        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception e) {
        }

        applyButton = (MyNewButton) view.findViewById(R.id.apply_button);
        dialer = (MyNewDialer) view.findViewById(R.id.my_custom_dialer);
        fingerprintButton = dialer.getNewFingerprintDialerButton();
        rootLayout = (ConstraintLayout) view.findViewById(R.id.potwierdz_root);
        // Any theme other than LightTheme gets the dark background.
        rootLayout.setBackground(theme==R.style.LightTheme ? getResources().getDrawable(R.drawable.light_bg, null) : getResources().getDrawable(R.drawable.dark_bg, null));
    }


    /**
     * Must be called after bindViews, since fingerprintButton is assigned there. A click asks the
     * host to handle it through onRefresh2.
     */
    public void setFingerprintVisible(boolean b) {
        if (b) {
            fingerprintButton.setVisibility(View.VISIBLE);
            fingerprintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRefresh2();
                }
            });

        } else fingerprintButton.setVisibility(View.GONE);

    }
}
