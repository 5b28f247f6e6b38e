/*
 * Asks for the current PIN as the first step of changing it and hands the result to the next
 * screen. Setup runs in onActivityCreated: it reads the stored attempt counter, binds and styles
 * the views, wires the confirm button and creates one verifier. At 3 or more attempts the verifier
 * is a FingerprintAuthenticator that also gets the user id; below that it is a
 * PinAttemptController. When a verifier reports a decrypted key, the fragment navigates onward
 * with the key under "p1" and the typed PIN under "old". For bank code "9511" with a non-blank
 * "pin" setting, the confirm button is removed and the PIN is submitted automatically once six
 * characters are typed.
 */
package pl.alnedex.mobile2.fragment.zp;

import android.content.res.TypedArray;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ZPActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

public class ZatwierdzFragment extends Fragment {
    /**
     * Set in onActivityCreated; the toolbar and verifier callbacks all use it.
     */
    ZPActivity activity;

    private View rootView;
    private TextView toolbarText;
    private ImageView toolbarImage;
    private FrameLayout toolbarMenu;
    private RelativeLayout step1Layout;
    private TextView step1LayoutText;
    private TextView step1Text;
    private RelativeLayout step2Layout;
    private RelativeLayout step3Layout;
    private MyNewDialer pinDialer;
    private MyNewButton confirmButton;
    private MyNewFingerprintDialerButton fingerprintButton;

    private String textColor = "#414141";
    int theme = R.style.LightTheme;
    private String bankCode = "0000";
    /**
     * Decides which of pinDialog and fingerprintDialog is created; the other field stays null. The
     * threshold is 3.
     */
    private int pinAttempts;
    private PinAttemptController pinDialog;
    private FingerprintAuthenticator fingerprintDialog;
    private ConfirmDialogParams secureStore = null;
    /**
     * Captured just before each submit so that onKeyDecrypted can forward it as "old".
     */
    private String enteredPin = "";

    private void setupConfirmClick() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Example: with a counter of 2 the PIN goes to pinDialog; with 3 or more it
                    // goes to fingerprintDialog together with the user id. The null check covers
                    // the case where initDialogs failed to build that verifier.
                    if (pinAttempts >= 3) {
                        if (fingerprintDialog != null) {
                            enteredPin = pinDialer.getPin();
                            fingerprintDialog.submitPin(pinDialer.getPin(), App.component.session().getSession().getUserId());
                        }
                    } else {//Zwykla walidacja
                        enteredPin = pinDialer.getPin();
                        pinDialog.submitPin(pinDialer.getPin());
                    }
                } catch (Exception ex) {
                    // A failed submit is only logged; the screen stays open for another try.
                    ex.printStackTrace();
                }
            }
        });
    }

    private void bindViews(View view) {
        theme = R.style.LightTheme;
        try {
            // Here the theme comes from the activity's own component info, and any failure keeps
            // the light style.
            theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (Exception ex) {

        }
        TypedArray a = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);

        // Runs as soon as the toolbar views are found, before the step views are bound.
        setupToolbar();

        step1Layout = (RelativeLayout) view.findViewById(R.id.zatwierdz_krok1_rl);
        step1LayoutText = (TextView) view.findViewById(R.id.zatwierdz_krok1_rl_text);
        step1Text = (TextView) view.findViewById(R.id.zatwierdz_krok1_text);
        step2Layout = (RelativeLayout) view.findViewById(R.id.zatwierdz_krok2_rl);
        step3Layout = (RelativeLayout) view.findViewById(R.id.zatwierdz_krok3_rl);
        // Must come after the three step layouts are found, because it styles their backgrounds.
        applyStyles();

        pinDialer = (MyNewDialer) view.findViewById(R.id.zatwierdz_dialer);
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        // The fingerprint key on the dialer is hidden and stays hidden on this screen.
        fingerprintButton.setVisibility(View.INVISIBLE);
        confirmButton = (MyNewButton) view.findViewById(R.id.zatwierdz_potwierdz_button);
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.zmien_pin));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow here finishes the whole flow.
                activity.finish();
            }
        });
    }

    /**
     * Marks step one of three as current: its background gets the accent colour and bold text,
     * while steps two and three are grey. Each background must be a GradientDrawable for the cast
     * to work.
     */
    private void applyStyles() {
        ((GradientDrawable)step1Layout.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());
        if (theme == R.style.LightTheme) {
            step1LayoutText.setTextColor(Color.parseColor("#ffffff"));
        } else {
            step1LayoutText.setTextColor(Color.parseColor("#ffffff"));
        }
        step1Text.setTypeface(null, Typeface.BOLD);
        ((GradientDrawable)step2Layout.getBackground()).setColor(Color.parseColor("#dbdbdb"));
        ((GradientDrawable)step3Layout.getBackground()).setColor(Color.parseColor("#dbdbdb"));
    }

    /**
     * The two LoginProcedure implementations behave the same; only the verifier class around them
     * differs. A construction failure is logged and leaves both fields null.
     */
    private void initDialogs() {
        try {
            if (pinAttempts >= 3) {
                fingerprintDialog = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public void setLocked(boolean locked) {

                    }

                    @Override
                    public void showProgress() {
                        // Clearing the dialer when progress starts means the next attempt begins
                        // from an empty field.
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {

                    }

                    @Override
                    public AppCompatActivity getActivity() { return activity; }

                    @Override
                    public void onKeyDecrypted(String key) {
                        Bundle bundle = new Bundle();
                        bundle.putString("p1", key);
                        bundle.putString("old", enteredPin);
                        NavController navController = Navigation.findNavController(activity, R.id.zp_nav_host_fragment);
                        // Navigation happens only while this fragment is the current destination.
                        // A repeated callback after leaving would otherwise ask the controller for
                        // an action that is not available from the new destination.
                        if (navController.getCurrentDestination().getId() == R.id.zatwierdzFragment)
                            navController.navigate(R.id.action_zatwierdzFragment_to_podajFragment, bundle);
                    }
                });
            } else {
                pinDialog = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public void setLocked(boolean locked) {

                    }

                    @Override
                    public void showProgress() {
                        // Same clearing behaviour as in the fingerprint path.
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {

                    }

                    @Override
                    public AppCompatActivity getActivity() { return activity; }

                    @Override
                    public void onKeyDecrypted(String key) {
                        Bundle bundle = new Bundle();
                        bundle.putString("p1", key);
                        bundle.putString("old", enteredPin);
                        NavController navController = Navigation.findNavController(activity, R.id.zp_nav_host_fragment);
                        // Same guard as in the fingerprint path, so this destination is the only
                        // one that triggers the move.
                        if (navController.getCurrentDestination().getId() == R.id.zatwierdzFragment)
                            navController.navigate(R.id.action_zatwierdzFragment_to_podajFragment, bundle);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void attachPinWatcher() {
        // The caller already checks this bank code; the check here keeps the method from doing
        // anything for other banks.
        if (bankCode.equalsIgnoreCase("9511")) {
            // The button is hidden and its listener removed, so the text watcher is the only way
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
                    // Fires only when the length is exactly 6. Typing a seventh character does
                    // nothing, while deleting back to six submits again.
                    if (editable.length()==6) {
                        try {
                            // From three recorded attempts on, the key under userId+"13" is stored
                            // first when it is blank. If reading or checking it throws, it is
                            // written in the catch instead. Base64 NO_WRAP keeps the stored text
                            // on one line.
                            if (pinAttempts >= 3) {
                                try
                                {
                                    if (SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "13").trim().equalsIgnoreCase("")) {
                                        byte[] keyBytes = App.component.clock().generateRandomBytes();
                                        SecurePreferences.getInstance().putString(App.component.session().getSession().getUserId() + "13", Base64.encodeToString(keyBytes, Base64.NO_WRAP));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    byte[] keyBytes = App.component.clock().generateRandomBytes();
                                    SecurePreferences.getInstance().putString(App.component.session().getSession().getUserId() + "13", Base64.encodeToString(keyBytes, Base64.NO_WRAP));
                                }
                                // The PIN is submitted with the user id, matching the
                                // confirm-button path for 3 or more attempts.
                                enteredPin = editable.toString();
                                fingerprintDialog.submitPin(enteredPin, App.component.session().getSession().getUserId());
                            } else {//Zwykla walidacja
                                enteredPin = editable.toString();
                                // Below 3 attempts the plain controller receives the PIN without
                                // the user id.
                                pinDialog.submitPin(enteredPin);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zatwierdz, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the view is kept here; all binding waits for onActivityCreated, when the activity
        // can be cast.
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Same counter key and same fallback of 1 as on the result screen.
            pinAttempts = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId()+"15"));
        } catch (Exception e) {
            pinAttempts = 1;
        }
        try {
            activity = (ZPActivity) getActivity();
            // Read before attachPinWatcher, which depends on it.
            bankCode = getResources().getString(R.string.bank_knr);
            bindViews(rootView);

            // The click handler reads the verifier fields when clicked, so it can be attached
            // before initDialogs creates them.
            setupConfirmClick();
            initDialogs();

            // Auto-submit requires this bank code and a "pin" setting that both exists and is
            // non-blank after trimming.
            if (bankCode.equalsIgnoreCase("9511") && App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                attachPinWatcher();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any setup failure closes the flow.
            activity.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
