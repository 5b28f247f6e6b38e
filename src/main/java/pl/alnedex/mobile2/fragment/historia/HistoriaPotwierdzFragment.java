/*
 * Shows a PIN confirmation screen inside one of two navigation graphs and sends the verification
 * outcome back to the history main screen. onViewCreated finds the host activity, reads the
 * navigation arguments, builds the views and loads a stored attempt counter. It then creates
 * exactly one verifier: a FingerprintAuthenticator, which also receives the session login, when
 * the counter is 3 or more, or a PinAttemptController otherwise. The PIN is submitted from the
 * confirm button or, for bank code 9511 with a non-blank pin setting, automatically once six
 * characters are typed. Verifier callbacks close the wait dialog and navigate back with the
 * returned message, "error" or "delete", and a separate button opens the biometric confirmation
 * screen.
 */
package pl.alnedex.mobile2.fragment.historia;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.FingerprintHelper;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;
import pl.alnedex.mobile2.view.WaitDialog;

public class HistoriaPotwierdzFragment extends Fragment implements SimpleCallback {
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private ConstraintLayout rootLayout;
    private MyNewButton confirmButton;
    private MyNewDialer pinDialer;
    private MyNewFingerprintDialerButton fingerprintButton;
    /**
     * Loaded in onViewCreated from secure preferences, or set to 1 when that fails. Its threshold
     * of 3 decides both which verifier createVerifiers builds and which one the submit paths call,
     * so both places must keep the same comparison or the call would land on an unset verifier and
     * end in "error".
     */
    private int attemptCount;

    WaitDialog loadingDialog;
    /**
     * Built only when attemptCount is 3 or more, while pinVerifier is built otherwise, so at most
     * one of the two is set.
     */
    private FingerprintAuthenticator smsVerifier;
    private PinAttemptController pinVerifier;
    Activity activity;
    HistoriaActivity historiaActivity;
    MainActivity mainActivity;
    private String textColor = "#414141";
    int themeResId = R.style.LightTheme;
    private MedicalRecord account;
    /**
     * Placeholder that onViewCreated replaces with the bank_knr string resource before any
     * comparison with 9511 runs.
     */
    private String bankCode = "0000";
    private boolean showFingerprint = false;
    private Long pomFrom;
    /**
     * The chained assignment sets both pomFrom and pomTo to 0, so neither is null even without
     * arguments. navigateWithResult unboxes them into putLong, which would throw on null.
     */
    private Long pomTo = pomFrom = 0L;
    private int pomCounter = 0;
    NavController navController;
    /**
     * True when hosted by MainActivity; it selects the main nav host and every action id ending in
     * 2.
     */
    private boolean fromMain = false;


    /**
     * Common exit after a verification attempt: result is the verifier message, "error" or
     * "delete", and bio is false on every call shown here. The pom values received in
     * onViewCreated are passed on so the target screen gets them back.
     */
    private void navigateWithResult(String result, boolean bio) {
        Bundle args = new Bundle();
        args.putParcelable("rachunek", account);
        args.putString("data", result);
        args.putBoolean("bio", bio);
        args.putBoolean("fromPotwierdz", true);

        args.putLong("fromPom", pomFrom);
        args.putLong("toPom", pomTo);
        args.putInt("licznikPom", pomCounter);

        if (fromMain) {
            navController.navigate(R.id.action_historiaPotwierdzFragment2_to_historiaMainFragment2, args);
        } else {
            navController.navigate(R.id.action_historiaPotwierdzFragment_to_historiaMainFragment, args);
        }
    }

    /**
     * Must run after onViewCreated has set activity and fromMain, since the nav host lookup and
     * the theme lookup both depend on them.
     */
    private void initViews(View view) {
        if (fromMain) {
            navController = Navigation.findNavController(getActivity(), R.id.main_nav_host_fragment);
        } else {
            navController = Navigation.findNavController(getActivity(), R.id.historia_nav_host_fragment);
        }
        // Any failure while resolving the theme falls back to the light theme, so the background
        // choice below always has a value to compare.
        try {
            themeResId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
            themeResId = R.style.LightTheme;
        }

        Resources.Theme mCurrentTheme = activity.getTheme();
        TypedArray a2;
        // Reads the text2pom attribute of the chosen theme as a string; the TypedArray is recycled
        // right after because it comes from a shared pool.
        a2 = mCurrentTheme.obtainStyledAttributes(themeResId, new int[]{
                R.attr.text2pom
        });
        textColor = a2.getString(0);

        a2.recycle();


        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);
        setupToolbar();
        loadingDialog = new WaitDialog(getActivity(), themeResId);

        rootLayout = view.findViewById(R.id.historia_potwierdz_root);
        // Only the exact LightTheme id gets the light background; any other resolved theme id gets
        // the dark one.
        if (themeResId == R.style.LightTheme) {
            rootLayout.setBackground(getResources().getDrawable(R.drawable.light_bg));
        } else {
            rootLayout.setBackground(getResources().getDrawable(R.drawable.dark_bg));
        }
        confirmButton = view.findViewById(R.id.potwierdz_button);

        pinDialer = view.findViewById(R.id.potwierdz_dialer);
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        // Hidden but still taking layout space here; setupFingerprintButton later switches it to
        // VISIBLE or GONE.
        fingerprintButton.setVisibility(View.INVISIBLE);

    }

    /**
     * Back navigation carries only the account, with no data flag or pom values, unlike
     * navigateWithResult. The view argument is not used, which lets onAction pass null.
     */
    private void onToolbarBack(View v) {
        Bundle args = new Bundle();
        args.putParcelable("rachunek", account);
        if (fromMain) {
            navController.navigate(R.id.action_historiaPotwierdzFragment2_to_historiaMainFragment2, args);
        } else {
            navController.navigate(R.id.action_historiaPotwierdzFragment_to_historiaMainFragment, args);
        }
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.potwierdz));
        toolbarMenu.setVisibility(View.GONE);
        // Tints the back icon's drawable with the shared accent color.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(v -> onToolbarBack(v));
    }


    private void setupConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wait dialog is shown before submitting; any exception from reading the PIN,
                // the session login or the verifier dismisses it and returns "error" to the main
                // screen.
                try {
                    loadingDialog.show();

                    // after several failed attempts the PIN is verified together with the user's identifier
                    if (attemptCount >= 3) {
                        // The second argument is the session's login.
                        smsVerifier.submitPin(pinDialer.getPin(), App.component.session().getSession().getLogin());

                    } else {
                        // pinVerifier exists only when attemptCount is below 3, matching the
                        // branch in createVerifiers.
                        pinVerifier.submitPin(pinDialer.getPin());
                    }
                } catch (Exception e) {
                    loadingDialog.dismiss();
                    navigateWithResult("error", false);
                }

            }
        });
    }

    /**
     * Must run after attemptCount is loaded. Both callback sets behave alike: onKeyDecrypted
     * returns the message, setLocked(true) returns "delete" while setLocked(false) leaves the
     * screen as is, showProgress only clears the entered PIN, and hideProgress returns "error".
     */
    private void createVerifiers() {
        if (attemptCount >= 3) {
            smsVerifier = new FingerprintAuthenticator(
                    new LoginProcedure() {
                        @Override
                        public AppCompatActivity getActivity() {
                            return (AppCompatActivity) HistoriaPotwierdzFragment.this.getActivity();
                        }

                        @Override
                        public void onKeyDecrypted(String msg) {
                            loadingDialog.dismiss();
                            navigateWithResult(msg, false);
                        }

                        @Override
                        public void setLocked(boolean deleteable) {

                            if (deleteable) {
                                if (loadingDialog != null)
                                    loadingDialog.dismiss();
                                navigateWithResult("delete", false);
                            }
                        }

                        @Override
                        public void showProgress() {
                            // Clears the typed digits so the user can enter the PIN again; the
                            // wait dialog stays as it is.
                            pinDialer.clearPin();
                        }

                        @Override
                        public void hideProgress() {
                            loadingDialog.dismiss();
                            navigateWithResult("error", false);
                        }
                    }
            );
        } else {
            // Same callbacks as the FingerprintAuthenticator branch, used for fewer than three
            // recorded attempts; here submitPin takes only the PIN.
            pinVerifier = new PinAttemptController(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return (AppCompatActivity) HistoriaPotwierdzFragment.this.getActivity();
                }

                @Override
                public void onKeyDecrypted(String msg) {
                    loadingDialog.dismiss();
                    navigateWithResult(msg, false);
                }

                @Override
                public void setLocked(boolean deleteable) {

                    if (deleteable) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        navigateWithResult("delete", false);
                    }
                }

                @Override
                public void showProgress() {
                    pinDialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    loadingDialog.dismiss();
                    navigateWithResult("error", false);
                }
            });
        }
    }

    /**
     * Replaces the confirm button with automatic submission: the button is hidden and its listener
     * removed, so only the text watcher submits.
     */
    private void setupPinAutoSubmit() {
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
                    // submit automatically once the full six-digit PIN is entered
                    if (s.length() == 6) {
                        loadingDialog.show();
                        try {
                            if (attemptCount >= 3) {
                                smsVerifier.submitPin(pinDialer.getPin(), App.component.session().getSession().getLogin());
                            } else {
                                pinVerifier.submitPin(pinDialer.getPin());
                            }
                        } catch (Exception e) {
                            loadingDialog.dismiss();
                            navigateWithResult("error", false);
                        }
                    }

                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_historia_potwierdz, container, false);
    }

    /**
     * SimpleCallback hook that acts like tapping the toolbar back icon.
     */
    @Override
    public void onAction() {
        this.onToolbarBack(null);
    }

    /**
     * Only delegates; the activity fields are set later, in onViewCreated.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Order matters here: the host activity and fromMain come first, then arguments, then views
     * (which need both), then the fingerprint button (which needs the views), then attemptCount
     * before createVerifiers. The confirm listener can be set before the verifiers exist because
     * it reads them only when clicked.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof HistoriaActivity) {
            activity = (HistoriaActivity) getActivity();
            historiaActivity = (HistoriaActivity) getActivity();
            fromMain = false;
        } else if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
            mainActivity = (MainActivity) getActivity();
            fromMain = true;
        }
        // Auto-submit is enabled only when this resource equals 9511, ignoring case, and a pin
        // setting exists whose trimmed value is not empty.
        bankCode = getResources().getString(R.string.bank_knr);
        if (getArguments() != null) {
            showFingerprint = getArguments().getBoolean("button");
            account = getArguments().getParcelable("produkt");
            pomFrom = getArguments().getLong("fromPom");
            pomTo = getArguments().getLong("toPom");
            pomCounter = getArguments().getInt("pozycjaPom");

        }
        initViews(view);
        setupFingerprintButton(showFingerprint);
        try {
            // The counter is stored per user under the session login with 15 appended; a missing
            // entry or a non-numeric value lands in the catch and the counter starts at 1.
            attemptCount = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getLogin() + "15"));
        } catch (Exception e) {
            attemptCount = 1;
        }

        setupConfirmButton();
        createVerifiers();
        if (bankCode.equalsIgnoreCase("9511")) {
            if (App.component.app().hasSetting("pin")) {
                if (!App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                    setupPinAutoSubmit();
                }
            }
        }
    }

    /**
     * When enabled, the button opens the biometric confirmation screen in the current graph and
     * forwards the account and pom values; otherwise it is removed from the layout.
     */
    public void setupFingerprintButton(boolean button) {
        if (button) {
            fingerprintButton.setVisibility(View.VISIBLE);
            fingerprintButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Bundle args = new Bundle();
                            args.putParcelable("produkt", account);
                            // The flag sent on is true only if the device runs API 23 or newer,
                            // FingerprintHelper reports fingerprint login as usable and the stored
                            // fingerprint data is not empty. Because of short-circuiting, the
                            // helper is never created on older versions.
                            args.putBoolean("button", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                    new FingerprintHelper().canUseFingerprintLogin() &&
                                    !App.component.session().getCurrentOrder().getCredentials().getFingerprintData().equalsIgnoreCase("")));
                            args.putLong("fromPom", pomFrom);
                            args.putLong("toPom", pomTo);
                            args.putInt("licznikPom", pomCounter);

                            if (fromMain) {
                                navController.navigate(R.id.action_historiaPotwierdzFragment2_to_historiaPotwierdzBioFragment2, args);
                            } else {
                                navController.navigate(R.id.action_historiaPotwierdzFragment_to_historiaPotwierdzBioFragment, args);
                            }
                        }
                    }
            );
        } else {
            fingerprintButton.setVisibility(View.GONE);
        }

    }

    /**
     * Only delegates; all setup happens in onViewCreated, once the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
