/*
 * Runs the confirmation step of a phone top-up: the PIN typed on the dialer goes to an
 * authenticator, and the key it returns is sent with the top-up from the arguments to the
 * repository, which then opens the result screen. The security level read in onViewCreated decides
 * which authenticator exists: level 3 and above builds only the fingerprint one, lower levels only
 * the PIN one. Both report through a LoginProcedure whose onKeyDecrypted calls submitTopUp. The
 * loading dialog covers authentication and a separate wait dialog covers the repository call.
 */
package pl.alnedex.mobile2.fragment.doladowanie;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.DoladowanieActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;
import pl.alnedex.mobile2.view.WaitDialog;

public class DoladowaniePotwierdzFragment extends Fragment {

    private View rootView;
    private MedicalRecord account;
    private Payment topUp;
    /**
     * Filled from a string resource in onViewCreated and compared against one fixed code to decide
     * whether the PIN is confirmed automatically.
     */
    private String bankNumber = "";
    DoladowanieActivity activity;
    WaitDialog loadingDialog;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    private RelativeLayout step3Layout;
    private TextView step3LayoutText;
    private TextView step3Text;
    /**
     * Parsed from secure preferences and 1 when missing or not a number; 3 or more selects the
     * fingerprint authenticator, and 2 or more also triggers the stored-key check in auto-confirm.
     */
    private int securityLevel;

    private MyNewDialer dialer;
    private MyNewFingerprintDialerButton fingerprintButton;
    private MyNewButton confirmButton;

    /**
     * Only one of these two is created, depending on securityLevel; the other stays null.
     */
    private PinAttemptController pinAuthenticator;
    private FingerprintAuthenticator tokenAuthenticator;

    private Dialog waitDialog;

    private String textColor = "#414141";
    int theme = R.style.LightTheme;

    private Dialog dialog = null;
    private ConfirmDialogParams dialogCache = null;

    public DoladowaniePotwierdzFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_doladowanie_potwierdz, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // security level is stored under the user id followed by "15"
        try {
            // Any failure here, such as a missing session or a value that is not an integer, falls
            // back to level 1.
            securityLevel = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception e) {
            securityLevel = 1;
        }

        try {

            activity = (DoladowanieActivity) getActivity();

            // Without arguments there is nothing to confirm, so the screen goes back instead of
            // building views.
            if (getArguments() != null) {
                bankNumber = getResources().getString(R.string.bank_knr);
                // Views must be bound before the toolbar, authenticators and button are set up,
                // since those methods use the fields initViews fills; activity must already be set
                // because initViews passes it to the dialogs.
                initViews(view);
                account = getArguments().getParcelable("rachunek");
                topUp = getArguments().getParcelable("doladowanie");

                setupToolbar();
                // Must run after securityLevel is read above, because it picks the authenticator
                // by that value.
                createAuthenticators();
                bindConfirmButton();

                // Auto-confirm is used only when the bank code matches and a non-blank "pin"
                // setting exists; otherwise the confirm button stays in charge.
                if (bankNumber.equalsIgnoreCase("9511") && App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                    setupAutoConfirm();
                }
            } else {
                activity.onBackPressed();
            }
        } catch (Exception e) {
            // Any failure during setup leaves the screen half-built, so it is left through the
            // back action.
            e.printStackTrace();
            activity.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissed here so the loading dialog does not stay on screen when the fragment stops
        // during authentication.
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    private void initViews(View view) {
        theme = R.style.LightTheme;
        try {
            // If resolving the theme throws, the LightTheme default set just above is kept.
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }

        waitDialog = AppUtils.createWaitDialog(getActivity(), false);

        // Unlike the theme lookup above, this call is not guarded, so an exception here reaches
        // the catch in onViewCreated and closes the screen.
        loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);

        step3Layout = (RelativeLayout) view.findViewById(R.id.krok3_rl);
        step3LayoutText = (TextView) view.findViewById(R.id.krok3_rl_text);
        step3Text = (TextView) view.findViewById(R.id.krok3_text);
        applyStepStyle();

        dialer = (MyNewDialer) view.findViewById(R.id.doladowanie_potwierdz_dialer);
        fingerprintButton = dialer.getNewFingerprintDialerButton();
        fingerprintButton.setVisibility(View.INVISIBLE);
        confirmButton = (MyNewButton) view.findViewById(R.id.doladowanie_potwierdz_button);
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.doladowanie_telefonu));
        toolbarMenu.setVisibility(View.GONE);
        // The back arrow is tinted with the shared accent colour and acts as a back press.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    private void applyStepStyle() {
        // The layout background must be a GradientDrawable for this cast to succeed; step 3 is
        // filled with the accent colour to mark it as the current step.
        GradientDrawable drawable = (GradientDrawable) step3Layout.getBackground();
        drawable.setColor(ThemeColors.getInstance().getAccentColor());

        if (theme == R.style.LightTheme) {
            step3LayoutText.setTextColor(Color.parseColor("#ffffff"));
        } else {
            step3LayoutText.setTextColor(Color.parseColor("#ffffff"));
        }
        step3Text.setTypeface(null, Typeface.BOLD);
    }

    private void createAuthenticators() {
        try {
            // The threshold 3 matches the check in bindConfirmButton, so the button calls the
            // authenticator built here.
            if (securityLevel >= 3) {
                tokenAuthenticator = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public void onKeyDecrypted(String result) {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        try {
                            submitTopUp(result, topUp.getAccountId(), topUp.getPhoneNumber(), topUp.getAmount(), topUp.getOperator());
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {
                        return activity;
                    }

                    @Override
                    public void setLocked(boolean locked) {
                        // Only locking dismisses the dialog; unlocking leaves the screen as it is.
                        if (locked) {
                            if (loadingDialog != null) loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void showProgress() {
                        // showProgress clears the entered PIN rather than showing progress, while
                        // hideProgress and locking close the loading dialog.
                        dialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (loadingDialog != null) loadingDialog.dismiss();
                    }
                });
            } else {
                // Same callbacks as the fingerprint branch; this controller takes the PIN alone,
                // without the user id.
                pinAuthenticator = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public void onKeyDecrypted(String result) {
                        if (loadingDialog != null) loadingDialog.dismiss();

                        try {
                            submitTopUp(result, topUp.getAccountId(), topUp.getPhoneNumber(), topUp.getAmount(), topUp.getOperator());
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {
                        return activity;
                    }

                    @Override
                    public void setLocked(boolean locked) {
                        if (locked) {
                            if (loadingDialog != null) loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void showProgress() {
                        dialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (loadingDialog != null) loadingDialog.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Shown before submission and kept up until an authenticator callback, the
                    // catch below or onStop dismisses it.
                    if (loadingDialog != null) loadingDialog.show();
                    if (securityLevel >= 3) {
                        if (tokenAuthenticator != null) {
                            // The fingerprint authenticator also receives the session user id
                            // along with the PIN.
                            tokenAuthenticator.submitPin(dialer.getPin(), App.component.session().getSession().getUserId());
                        }
                    } else {
                        pinAuthenticator.submitPin(dialer.getPin());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (loadingDialog != null) loadingDialog.dismiss();
                }
            }
        });
    }

    // Confirms automatically once a full 6-digit PIN has been entered
    private void setupAutoConfirm() {
        if (bankNumber.equalsIgnoreCase("9511")) {
            // The button is hidden and unbound, so typing the PIN is the only way to submit on
            // this path.
            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);

            dialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    // Runs after every edit, so the PIN is submitted each time the text reaches
                    // exactly six characters, for example again after deleting one digit and
                    // retyping it.
                    if (s.length() == 6) {
                        loadingDialog.show();
                        try {
                            if (securityLevel >= 2) {
                                // make sure a key is stored under the user id followed by "13"
                                try {
                                    String v = SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "13");
                                    // If the stored value is blank, or reading it throws and the
                                    // catch below runs, fresh random bytes are Base64-encoded
                                    // without line breaks and stored under the same key before the
                                    // PIN is submitted.
                                    if (v.trim().equalsIgnoreCase("")) {
                                        byte[] keyBytes = App.component.clock().generateRandomBytes();
                                        String q = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
                                        SecurePreferences.companion.getInstance().putString(App.component.session().getSession().getUserId() + "13", q);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    byte[] keyBytes = App.component.clock().generateRandomBytes();
                                    String q = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
                                    SecurePreferences.companion.getInstance().putString(App.component.session().getSession().getUserId() + "13", q);
                                }
                                // At level 2 no fingerprint authenticator exists, so the PIN
                                // controller is used; at 3 and above the fingerprint one receives
                                // the PIN with the user id.
                                if (tokenAuthenticator != null) {
                                    tokenAuthenticator.submitPin((dialer).getPin(), "" + App.component.session().getSession().getUserId());
                                } else {
                                    pinAuthenticator.submitPin((dialer).getPin());
                                }
                            } else {
                                pinAuthenticator.submitPin((dialer).getPin());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void submitTopUp(String key, String username, String prefix, String amount, String operator) {
        // Read again from preferences rather than taken from securityLevel; it defaults to 1 when
        // missing or unparsable, which disables splitting below.
        int mLockLevel = 1;
        try {
            mLockLevel = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception e) {
        }

        // from level 2 up the key may carry a second part after '#'
        String[] tempSecurePincode = new String[2];
        try {
            // No '#' or a '#' at position 0 keeps the whole key as the first part, so "#abc" gives
            // "#abc" and "". At level 1 the key is never split.
            if ((key.indexOf("#") <= 0) || (mLockLevel < 2)) {
                tempSecurePincode[0] = key;
                tempSecurePincode[1] = "";
            } else {
                // The limit -1 keeps a trailing empty part, so "abc#" gives "abc" and "", and
                // "abc#def" gives "abc" and "def"; with more signs, as in "a#b#c", only the first
                // two parts reach the request.
                tempSecurePincode = key.split("#", -1);

                try {
                    if (tempSecurePincode[0] == null) tempSecurePincode[0] = "";
                    if (tempSecurePincode[1] == null) tempSecurePincode[1] = "";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Reached when key is null, because indexOf then throws, and both parts are sent
            // empty.
            tempSecurePincode[0] = "";
            tempSecurePincode[1] = "";
        }

        // The part before '#' goes first and the part after it sixth; the top-up fields keep the
        // order submitTopUp received them in.
        App.component.repository().topUp(tempSecurePincode[0], username, prefix, amount, operator, tempSecurePincode[1], new ScreenHost<String>() {
            @Override
            public void refresh() {
                // refresh shows the wait dialog; setData below hides it again.
                if (waitDialog != null) {
                    waitDialog.show();
                }
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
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
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String data) {
                // The dismiss is skipped while the activity is finishing.
                if ((waitDialog != null) && (!activity.isFinishing())) {
                    waitDialog.dismiss();
                }
                // Success needs all three: a reply other than "error" in any case, a non-empty
                // reply, and an "OK" result on the session's last response.
                if ((!data.equalsIgnoreCase("error")) && (!data.equalsIgnoreCase("")) && (App.component.session().getSession()
                        .getLastResponse().getResult().equalsIgnoreCase("OK"))) {
                    String[] info = data.split("#");
                    // The reply is split on '#' and its first field becomes text2 on the result
                    // screen; "0" or blank is shown as empty, so "0#x" gives "" and "123#x" gives
                    // "123".
                    if ((info[0].trim().equalsIgnoreCase("0")) || (info[0].trim().equalsIgnoreCase(""))) {
                        info[0] = "";
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("akcja", "");
                    bundle.putBoolean("wynik", true);
                    bundle.putString("text1", getString(R.string.dyspozycja_przyjeta));
                    bundle.putString("text2", info[0]);
                    bundle.putString("text3", "");
                    // Both branches open the same result destination and differ only in the
                    // "wynik" flag and texts.
                    Navigation.findNavController(activity, R.id.doladowanie_nav_host_fragment).navigate(R.id.action_doladowaniePotwierdzFragment_to_doladowanieWynikFragment, bundle);
                } else {
                    Bundle bundle;
                    // On failure text1 carries the last response message when it is not blank,
                    // otherwise it is empty; text2 and text3 hold fixed strings.
                    if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                        bundle = new Bundle();
                        bundle.putString("akcja", "");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                    } else {
                        bundle = new Bundle();
                        bundle.putString("akcja", "");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                    Navigation.findNavController(activity, R.id.doladowanie_nav_host_fragment).navigate(R.id.action_doladowaniePotwierdzFragment_to_doladowanieWynikFragment, bundle);
                }
            }

            @Override
            public boolean isActive() {
                // The host reports itself active unconditionally; apart from the user and
                // activity, its lookups return null.
                return true;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }
        });
    }
}
