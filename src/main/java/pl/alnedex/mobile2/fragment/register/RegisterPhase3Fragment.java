/*
 * Collects the PIN for device registration. The RegisterData from the arguments or the activity
 * receives the PIN, is saved back on the activity and is passed to phase 4. Normally the confirm
 * button accepts a PIN of 5 to 20 characters that also passes the clock component's
 * isNotTooSequential check, and a hint label shows while the length is out of range. When the
 * bank_knr resource equals "9511", the button and hint are hidden and a text watcher accepts the
 * PIN as soon as six characters are typed. A rejected PIN clears the input and shows an info
 * dialog, replacing any one already open.
 */
package pl.alnedex.mobile2.fragment.register;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

public class RegisterPhase3Fragment extends Fragment {

    private View rootView;
    RegisterDeviceActivity activity;
    private RegisterData registerData;

    private MyNewDialer pinDialer;
    private MyNewFingerprintDialerButton fingerprintButton;
    private TextView pinLabel;
    private MyNewButton confirmButton;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    private RelativeLayout step3Layout;
    private TextView step3Label;
    private TextView step3Text;
    private RelativeLayout step4Layout;
    private TextView step4Label;
    private TextView step4Text;

    private String textColor = "#414141";
    int themeRes = R.style.LightTheme;
    private Dialog progressDialog;
    /**
     * The bank_knr resource replaces this value in onActivityCreated before any view setup reads
     * it.
     */
    private String bankKnr = "0000";

    /**
     * Holds the params from the latest createInfoDialog call. pinDialog holds the dialog built
     * from them, so it can be dismissed before the next one opens.
     */
    private ConfirmDialogParams infoDialog = null;
    private Dialog pinDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_phase3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (RegisterDeviceActivity) getActivity();
        // Must be read before initViews, which uses it to decide whether to attach the length-hint
        // watcher.
        bankKnr = getResources().getString(R.string.bank_knr);
        initViews(rootView);

        // Runs after initViews because confirmButton is only found there. It also runs before
        // setupAutoPinWatcher, which removes this listener again for "9511".
        setupConfirmButton();

        try {
            // Fragment arguments take priority over the activity's getRegistration() result. Any
            // exception finishes the activity.
            registerData = getArguments() != null ? getArguments().getParcelable("register") : activity.getRegistration();
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
        // finish() does not return from this method, so the "9511" watcher is still set up after
        // it.
        if (registerData == null)
            activity.finish();

        if (bankKnr.equalsIgnoreCase("9511")) {
            setupAutoPinWatcher();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The wait dialog is dismissed when the fragment is destroyed.
        if (progressDialog != null) progressDialog.dismiss();
    }

    private void initViews(View view) {
        themeRes = R.style.LightTheme;
        try {
            themeRes = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ignored) {}
        TypedArray themedAttrs = activity.getTheme().obtainStyledAttributes(themeRes, new int[]{R.attr.text2pom});
        textColor = themedAttrs.getString(0);
        themedAttrs.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        // Here krok3_rl_text goes to step3Text and krok3_text to step3Label, the reverse of phase
        // 2's field naming. As a result, styleSteps turns step3Text white and bolds step3Label.
        step3Layout = view.findViewById(R.id.krok3_rl);
        step3Text = view.findViewById(R.id.krok3_rl_text);
        step3Label = view.findViewById(R.id.krok3_text);
        step4Layout = view.findViewById(R.id.krok4_rl);
        step4Text = view.findViewById(R.id.krok4_rl_text);
        step4Label = view.findViewById(R.id.krok4_text);
        styleSteps();

        progressDialog = AppUtils.createWaitDialog(getActivity(), false);

        pinLabel = view.findViewById(R.id.register3_label);
        pinDialer = view.findViewById(R.id.register3_dialer);
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        // INVISIBLE hides the fingerprint button but keeps its space in the dialer layout.
        fingerprintButton.setVisibility(View.INVISIBLE);

        if (!bankKnr.equalsIgnoreCase("9511")) {
            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // The hint shows while the length is outside 5 to 20. For example, 4
                    // characters shows it, 5 and 20 hide it, and 21 shows it again, matching the
                    // confirm button's check.
                    if (s.length() < 5 || s.length() > 20)
                        pinLabel.setVisibility(View.VISIBLE);
                    else
                        pinLabel.setVisibility(View.GONE);
                }
            });
        }

        confirmButton = view.findViewById(R.id.register3_potwierdz_button);
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.aktywacja_konta));
        toolbarMenu.setVisibility(View.GONE);

        Drawable icon = toolbarImage.getDrawable();
        DrawableCompat.setTint(icon, ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Marks step 3 as current with the accent background and leaves step 4 grey. Both backgrounds
     * must be GradientDrawable, or the cast throws.
     */
    private void styleSteps() {
        GradientDrawable bgShape3 = (GradientDrawable) step3Layout.getBackground();
        bgShape3.setColor(ThemeColors.getInstance().getAccentColor());
        int step3Theme = themeRes;
        step3Text.setTextColor(Color.parseColor("#ffffff"));
        step3Label.setTypeface(null, Typeface.BOLD);

        GradientDrawable bgShape4 = (GradientDrawable) step4Layout.getBackground();
        bgShape4.setColor(Color.parseColor("#dbdbdb"));
    }

    private void setupConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinDialer.getPin();
                // An out-of-range PIN is cleared and reported with the zpin2 message. The dialog
                // is built only while the activity is neither finishing nor destroyed.
                if (pin.length() < 5 || pin.length() > 20) {
                    pinDialer.getInputEditText().setText("");
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        // Dismissing the previous dialog keeps at most one PIN message on screen.
                        if (pinDialog != null && pinDialog.isShowing())
                            pinDialog.dismiss();
                        pinDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.zpin2)));
                        activity.styleDialog(pinDialog);
                    }
                } else {
                    // A PIN of valid length must also pass isNotTooSequential. Only a passing PIN
                    // is stored, and the input is cleared on both outcomes.
                    if (App.component.clock().isNotTooSequential(pin)) {
                        pinDialer.getInputEditText().setText("");
                        registerData.setPin(pin);
                        activity.setRegistration(registerData);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("register", registerData);
                        NavController navController = Navigation.findNavController(activity, R.id.register_nav_host_fragment);
                        // Navigates only while phase 3 is current, so a second tap after
                        // navigation does nothing.
                        if (navController.getCurrentDestination().getId() == R.id.registerPhase3Fragment) {
                            navController.navigate(R.id.action_registerPhase3Fragment_to_registerPhase4Fragment, bundle);
                        }
                    } else {
                        pinDialer.getInputEditText().setText("");
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            if (pinDialog != null && pinDialog.isShowing())
                                pinDialog.dismiss();
                            pinDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.prosty_pin)));
                            activity.styleDialog(pinDialog);
                        }
                    }
                }
            }
        });
    }

    // For bank 9511 the PIN is accepted as soon as six digits are entered, without the confirm button
    private void setupAutoPinWatcher() {
        // Hides the hint and button and removes the button's listener, so the PIN is taken only
        // through the watcher below.
        if (bankKnr.equalsIgnoreCase("9511")) {
            pinLabel.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);
            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Acts only at exactly six characters. Clearing the field re-enters
                    // afterTextChanged with length 0, which falls through, so the watcher does not
                    // loop.
                    if (s.length() == 6) {
                        String pin = s.toString();
                        if (App.component.clock().isNotTooSequential(pin)) {
                            pinDialer.getInputEditText().setText("");
                            registerData.setPin(pin);
                            activity.setRegistration(registerData);

                            Bundle bundle = new Bundle();
                            bundle.putParcelable("register", registerData);
                            NavController navController = Navigation.findNavController(activity, R.id.register_nav_host_fragment);
                            if (navController.getCurrentDestination().getId() == R.id.registerPhase3Fragment) {
                                navController.navigate(R.id.action_registerPhase3Fragment_to_registerPhase4Fragment, bundle);
                            }
                        } else {
                            // A too-sequential PIN is cleared and reported with the prosty_pin
                            // message, using the same single-dialog rule as the confirm button.
                            pinDialer.getInputEditText().setText("");
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                if (pinDialog != null && pinDialog.isShowing())
                                    pinDialog.dismiss();
                                pinDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.prosty_pin)));
                                activity.styleDialog(pinDialog);
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Builds the dialog params with an empty title and negative label, an OK close label and
     * accent colours. Every callback is empty, so the dialog only shows the message. The params
     * are also kept in infoDialog.
     */
    private ConfirmDialogParams createInfoDialog(String desc) {
        String closeText = getString(R.string.ok);
        infoDialog = new ConfirmDialogParams(activity, "", desc, closeText, "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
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
}
