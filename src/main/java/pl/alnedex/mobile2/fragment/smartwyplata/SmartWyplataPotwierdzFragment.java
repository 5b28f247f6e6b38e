/*
 * Confirms a prepared payment with a PIN, submits it through the repository and then opens the
 * result screen. onViewCreated reads a stored attempt count, finds the views, takes the payment
 * from the fragment arguments, and builds either a FingerprintAuthenticator (count 3 or more) or a
 * PinAttemptController (any lower count). The confirm button hands the typed PIN to whichever
 * object was built. For bank code 9511 with a non-blank "pin" setting, a text watcher does this
 * instead. Both objects get the same kind of LoginProcedure, whose onKeyDecrypted calls
 * submitOperation; that method splits the key, calls useCoupon and navigates with success or
 * failure arguments.
 */
package pl.alnedex.mobile2.fragment.smartwyplata;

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

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.SmartWyplataActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;
import pl.alnedex.mobile2.view.WaitDialog;

public class SmartWyplataPotwierdzFragment extends Fragment {

    // VIEWS
    private View rootView;

    // THEMING
    int theme = R.style.LightTheme;

    // DEFAULTS
    private MedicalRecord account;
    private Payment payment;
    /**
     * Stays empty until onViewCreated reads R.string.bank_knr, which it does only when arguments
     * are present. It is compared with "9511" to decide whether a PIN of six characters submits
     * itself.
     */
    private String bankCode = "";

    // VIEWS - TOOLBAR
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    // VIEWS - THEME
    private String textColor = "#414141";
    private RelativeLayout step3Layout;
    private TextView step3LayoutText;
    private TextView step3Text;

    // VIEWS - ELEMENTS
    private MyNewDialer pinDialer;
    private MyNewButton confirmButton;

    // VIEWS - ELEMENTS
    private WaitDialog progressDialog;
    private Dialog loadingDialog;

    // PIN DIALER LOGIC
    private PinAttemptController pinAttemptController;
    /**
     * initPinCallback builds only one of pinAttemptController and fingerprintAuthenticator, chosen
     * by pinAttempts, so the other stays null for the life of this screen.
     */
    private FingerprintAuthenticator fingerprintAuthenticator;
    /**
     * Read from secure preferences under login + "15", and 1 when the value is missing or not a
     * number. At 3 or more the confirm button and the PIN watcher use the fingerprint path.
     */
    private int pinAttempts;

    // FINGERPRINT
    private MyNewFingerprintDialerButton fingerprintButton;

    // ACTIVITY
    SmartWyplataActivity activity;

    // NAVIGATION
    NavController navController;

    /**
     * The progress dialog is shown before the PIN is handed over, so every later path has to
     * dismiss it. The LoginProcedure callbacks dismiss it on decrypt, lock and hideProgress, and
     * the catch below dismisses it when the hand-over throws.
     */
    private void setConfirmListener() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    if (progressDialog != null) {
                        progressDialog.show();
                    }

                    // Uses the same threshold as initPinCallback, so the PIN goes to the object
                    // that was built there. pinAttempts is read only once, in onViewCreated.
                    if (pinAttempts >= 3) {

                        if (fingerprintAuthenticator != null) {
                            // The fingerprint path also passes the user id of the session's
                            // current order.
                            fingerprintAuthenticator.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getUserId());
                        }

                    } else {

                        pinAttemptController.submitPin(pinDialer.getPin());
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
     * Does nothing for a key equal to "error" in any letter case. Any other key is cut into two
     * parts: the first goes to useCoupon as its first argument and the second as its fifth.
     */
    private void submitOperation(String key, Payment payment, String channel, String aciType, String userPreference) {
        if (!key.equalsIgnoreCase("error")) {

            String[] chunks = new String[2];

            // Reads the same stored count as pinAttempts, under login + "15", again falling back
            // to 1 when it is missing or not a number.
            int attempts = 1;
            try {
                attempts = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
            } catch (Exception ex) {

            }


            // the key may carry a second part after '#'
            try {
                // The key is split only when '#' appears after the first character and the count
                // is 2 or more. With count 2, "abc#xyz" gives "abc" and "xyz". With count 1, or
                // for "#xyz" where '#' is at index 0, the whole key becomes the first part and the
                // second part is empty.
                if (key.indexOf("#") <= 0 || attempts < 2) {
                    chunks[0] = key;
                    chunks[1] = "";
                } else {
                    // A limit of -1 keeps trailing empty strings, so "abc#" gives "abc" and "".
                    // For "a#b#c" there are three entries and only the first two are used.
                    chunks = key.split("#", -1);

                    try {
                        if (chunks[0] == null) {
                            chunks[0] = "";
                        }

                        if (chunks[1] == null) {
                            chunks[1] = "";
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();

                // If anything above throws, both parts are set to empty strings rather than left
                // half filled.
                chunks[0] = "";
                chunks[1] = "";
            }

            // SUBMIT OPERATION
            App.component.repository().useCoupon(chunks[0], channel, aciType, payment, chunks[1], userPreference, new ScreenHost<String>() {
                // Of the host methods, only getHostActivity, refresh and setData do work. The
                // other getters return null, and isActive always returns true.
                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public void refresh() {
                    // Shows the loading dialog that is used for the repository call, separate from
                    // the PIN progress dialog.
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                }

                @Override
                public boolean isActive() {
                    return true;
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
                public void setData(String results) {
                    if (loadingDialog != null) {
                        // The dismiss is skipped while the activity is finishing.
                        if (!activity.isFinishing()) {
                            loadingDialog.dismiss();
                        }
                    }

                    // The call counts as failed when results is "error" or empty, or when the
                    // session's last response result is not "OK" (case ignored). For example,
                    // results "123" with a result of "ok" counts as success, while the same
                    // results with a result of "ERR" counts as failure.
                    if (results.equalsIgnoreCase("error") || results.equalsIgnoreCase("") || !App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                        Bundle bundle = null;

                        // The server's last message becomes text1 only when it is not blank,
                        // otherwise text1 is empty. Both branches send wynik false, and text2 and
                        // text3 always carry the fixed failure strings.
                        if (!App.component.session().getCurrentOrder().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                            bundle = new Bundle();

                            bundle.putString("akcja", "");
                            bundle.putBoolean("wynik", false);

                            bundle.putString("text1", App.component.session().getCurrentOrder().getLastResponse().getMessage());
                        } else {
                            bundle = new Bundle();

                            bundle.putString("akcja", "");
                            bundle.putBoolean("wynik", false);

                            bundle.putString("text1", "");
                        }

                        bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                        bundle.putString("opis", "");

                        navController.navigate(R.id.action_smartWyplataPotwierdzFragment_to_smartWyplataWynikFragment, bundle);
                    } else {

                        String[] chunks = results.split("#");

                        // PRZELEW SMS
                        String smsNotification = "";

                        // The channel is trimmed and compared without regard to case. For SMS, the
                        // result screen's "opis" is empty. For any other channel it holds the full
                        // results string, '#' separators included.
                        if (payment.getChannel().trim().equalsIgnoreCase("SMS")) {
                            smsNotification = "";
                        } else {
                            smsNotification = results;
                        }

                        Bundle bundle = new Bundle();

                        bundle.putString("akcja", "");
                        bundle.putBoolean("wynik", true);

                        bundle.putString("text1", getString(R.string.dyspozycja_przyjeta));
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                        bundle.putString("opis", smsNotification);

                        navController.navigate(R.id.action_smartWyplataPotwierdzFragment_to_smartWyplataWynikFragment, bundle);
                    }
                }
            });
        }
    }

    // INIT
    private void initViews(View view) {

        // NAVIGATION
        navController = Navigation.findNavController(activity, R.id.smart_wyplata_nav_host_fragment);

        // THEME
        theme = R.style.LightTheme;
        // The theme falls back to LightTheme if resolving it throws. The same call at 282 has no
        // such guard, so a throw there reaches onViewCreated's catch and the screen backs out.
        try {
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ex) {
        }

        loadingDialog = AppUtils.createWaitDialog(getActivity(), false);

        progressDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        toolbarImage = view.findViewById(R.id.new_toolbar_image);

        toolbarText = view.findViewById(R.id.new_toolbar_text);

        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        step3Layout = view.findViewById(R.id.krok3_rl);

        step3LayoutText = view.findViewById(R.id.krok3_rl_text);
        step3Text = view.findViewById(R.id.krok3_text);

        // Must run after the three step-3 views are found, because applyTheme uses them.
        applyTheme();

        pinDialer = view.findViewById(R.id.smart_wyplata_potwierdz_dialer);
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        // INVISIBLE keeps the button's space in the dialer while hiding it.
        fingerprintButton.setVisibility(View.INVISIBLE);

        // The button is found last, and both setConfirmListener and setupPinWatcher depend on it,
        // so they are called after initViews.
        confirmButton = view.findViewById(R.id.smart_wyplata_potwierdz_button);
    }

    private void setupToolbar() {
        toolbarText.setText("Sm@rt wypłata");

        toolbarMenu.setVisibility(View.GONE);

        // The back icon is tinted with the accent colour and returns through the activity's back
        // handling.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Marks step 3 as the current step: an accent fill, a white label and bold text. The layout
     * background is cast to GradientDrawable, so krok3_rl needs a shape background. Otherwise the
     * cast throws and onViewCreated backs out.
     */
    private void applyTheme() {
        ((GradientDrawable) step3Layout.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());

        step3LayoutText.setTextColor(Color.parseColor("#ffffff"));

        step3Text.setTypeface(null, Typeface.BOLD);
    }

    // LOGIC
    private void initPinCallback() {
        // The two branches pass callbacks with the same bodies and differ only in the object that
        // receives them. If construction throws, the exception is only printed and neither object
        // is set.
        try {
            if (pinAttempts >= 3) {

                fingerprintAuthenticator = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {
                        return activity;
                    }

                    @Override
                    public void onKeyDecrypted(String key) {
                        // The PIN stage is over once the key arrives, so its dialog is closed
                        // before useCoupon starts the loading dialog.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        try {
                            // The channel comes from the payment, "ATM" is fixed for this flow,
                            // and the last argument is the result of getTelraNixId.
                            submitOperation(key, payment, payment.getChannel(), "ATM", activity.getTelraNixId());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void setLocked(boolean lock) {
                        // Only a lock dismisses the dialog. An unlock leaves it as it is.
                        if (lock) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void showProgress() {
                        // showProgress clears the typed PIN instead of showing anything.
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
                pinAttemptController = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {
                        return activity;
                    }

                    @Override
                    public void onKeyDecrypted(String key) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        try {
                            submitOperation(key, payment, payment.getChannel(), "ATM", activity.getTelraNixId());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void setLocked(boolean lock) {
                        if (lock) {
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
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes the watcher the only way to submit. The confirm button is hidden and its listener
     * removed. This repeats the bank code check that onViewCreated has already made.
     */
    private void setupPinWatcher() {
        if (bankCode.equalsIgnoreCase("9511")) {

            confirmButton.setVisibility(View.GONE);

            confirmButton.setOnClickListener(null);

            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Submits when the text length becomes exactly six, and again after any later
                    // edit that brings it back to six.
                    if (editable.length() == 6) {

                        progressDialog.show();

                        try {
                            // On the fingerprint path, a value under login + "13" is created first
                            // if it is blank: random bytes, Base64-encoded without line wraps. If
                            // reading or trimming the stored value throws, a new value is written
                            // anyway, and then the PIN is submitted.
                            if (pinAttempts >= 3) {

                                try {
                                    if (SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() +
                                            "13").trim().equalsIgnoreCase("")) {
                                        byte[] rand = App.component.clock().generateRandomBytes();
                                        String generated = Base64.encodeToString(rand, Base64.NO_WRAP);

                                        SecurePreferences.companion.getInstance().putString(App.component.session().getCurrentOrder().getUserId() +
                                                "13", generated);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                    byte[] rand = App.component.clock().generateRandomBytes();
                                    String generated = Base64.encodeToString(rand, Base64.NO_WRAP);

                                    SecurePreferences.companion.getInstance().putString(App.component.session().getCurrentOrder().getUserId() +
                                            "13", generated);
                                }

                                fingerprintAuthenticator.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getUserId());
                            } else {
                                pinAttemptController.submitPin(pinDialer.getPin());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
            });
        }
    }

    // CALLBACKS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the container is used only for the layout parameters.
        return inflater.inflate(R.layout.fragment_smart_wyplata_potwierdz, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        try {
            // The count is stored as text under the order's user id + "15". A missing or
            // non-numeric value gives 1, which selects the plain PIN path.
            pinAttempts = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception ex) {
            pinAttempts = 1;
        }

        try {
            // Without arguments, or when any step below throws, the screen backs out through the
            // activity.
            activity = (SmartWyplataActivity) getActivity();

            if (getArguments() != null) {
                bankCode = getResources().getString(R.string.bank_knr);

                initViews(view);

                // These keys match the bundle that SmartWyplataSzczegolyFragment builds. payment
                // must be set before the LoginProcedure callbacks run, because they read its
                // channel.
                account = (MedicalRecord) getArguments().getParcelable("rachunek");

                payment = (Payment) getArguments().getParcelable("payment");
                setupToolbar();

                initPinCallback();

                setConfirmListener();

                // PIN WATCHER
                if (bankCode.equalsIgnoreCase("9511") && App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                    // Only when the bank code is 9511 and the app setting "pin" exists and is not
                    // blank.
                    setupPinWatcher();
                }
            } else {
                activity.onBackPressed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            activity.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Closes the PIN progress dialog when the screen stops, so it does not stay open over whatever
     * comes next.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
