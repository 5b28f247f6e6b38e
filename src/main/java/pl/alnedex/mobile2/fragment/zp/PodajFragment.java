/*
 * Takes a PIN typed on the dialer, checks it and passes it on to the next screen of the navigation
 * graph. onViewCreated stores the inflated view, and onActivityCreated later reads the bank_knr
 * resource, binds and styles the views, loads "p1" and "old" from the arguments and wires the
 * confirm button. A valid entry is forwarded as "p2" together with those two values. When bank_knr
 * is "9511" and a non-blank "pin" setting exists, the button is hidden and a six-character
 * auto-check replaces it. Rejected entries clear the input and show a one-button message dialog.
 */
package pl.alnedex.mobile2.fragment.zp;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ZPActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

public class PodajFragment extends Fragment {

    private View rootView;
    /**
     * Assigned only in onActivityCreated, so every listener and helper below relies on that call
     * having run first.
     */
    ZPActivity activity;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    private RelativeLayout step2Layout;
    private TextView step2LayoutText;
    private TextView step2Text;

    private RelativeLayout step3Layout;
    private TextView step3LayoutText;
    private TextView step3Text;

    private TextView label;
    private MyNewDialer dialer;
    private MyNewButton confirmButton;
    private MyNewFingerprintDialerButton fingerprintButton;

    /**
     * Default only; bindViews overwrites it with the text2pom attribute of the activity's theme.
     */
    private String themeAttrText = "#414141";
    int themeResource = R.style.LightTheme;

    /**
     * Placeholder until onActivityCreated loads the bank_knr resource, which happens before
     * bindViews reads it to choose the label behaviour.
     */
    private String bankKnr = "0000";

    /**
     * Overwritten on each createMessageDialog call, so it holds only the most recent parameters.
     */
    private ConfirmDialogParams infoDialog = null;

    /**
     * Builds parameters for a dialog with an empty title, the given message, an OK button, an
     * empty second label and the accent color. The callbacks do nothing, so the dialog only
     * closes.
     */
    private ConfirmDialogParams createMessageDialog(String message) {
        String ok = getString(R.string.ok);
        infoDialog = new ConfirmDialogParams(
                activity,
                "",
                message,
                ok, "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true,
                new DialogCallbacks() {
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

    /**
     * Holds the one error dialog currently shown; any open one is dismissed before a new one
     * replaces it.
     */
    private Dialog pinDialog = null;

    /**
     * Filled from the "p1" and "old" arguments and forwarded unchanged; Bundle.getString returns
     * null if a key is absent.
     */
    private String firstPin = "";
    private String oldPin = "";

    /**
     * Checks run in order: length between 5 and 20 inclusive, then the sequence check, then
     * navigation. For example "1234" (4 characters) or a 21-character entry stops at the first
     * check with the zpin2 message.
     */
    private void setConfirmListener() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pin = dialer.getPin();
                if (!(pin.length() >= 5 && pin.length() <= 20)) {
                    // The input is cleared on every path, so each attempt starts from an empty
                    // field.
                    dialer.getInputEditText().setText("");
                    // A dialog is not shown for an activity that is finishing or destroyed,
                    // because it would have no live window to attach to.
                    if (!activity.isFinishing()) {
                        if (!activity.isDestroyed()) {
                            if (pinDialog != null) {
                                if (pinDialog.isShowing()) {
                                    pinDialog.dismiss();
                                }
                            }
                            pinDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.zpin2)));
                            activity.styleDialog(pinDialog);
                        }
                    }
                    // Returning here keeps a wrong-length PIN from reaching the sequence check or
                    // navigation.
                    return;
                }
                // A false result from App.component.clock().isNotTooSequential rejects the PIN
                // with the prosty_pin message.
                if (!App.component.clock().isNotTooSequential(pin)) {
                    dialer.getInputEditText().setText("");
                    if (!activity.isFinishing()) {
                        if (!activity.isDestroyed()) {
                            if (pinDialog != null) {
                                if (pinDialog.isShowing()) {
                                    pinDialog.dismiss();
                                }
                            }
                            pinDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.prosty_pin)));
                            activity.styleDialog(pinDialog);
                        }
                    }
                } else {
                    dialer.getInputEditText().setText("");
                    Bundle bundle = new Bundle();
                    bundle.putString("p1", firstPin);
                    bundle.putString("p2", pin);
                    bundle.putString("old", oldPin);
                    // The guard below prevents a second tap after navigation from running an
                    // action that is not defined on the new destination, which NavController would
                    // reject with an exception.
                    NavController controller = Navigation.findNavController(activity, R.id.zp_nav_host_fragment);
                    if (controller.getCurrentDestination().getId() == R.id.podajFragment)
                        controller.navigate(R.id.action_podajFragment_to_powtorzFragment2, bundle);
                }
            }
        });
    }

    private void bindViews(View rootView) {
        themeResource = R.style.LightTheme;
        // If the activity-info lookup throws, themeResource keeps the LightTheme fallback set just
        // above.
        try {
            themeResource = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (Exception e) {
        }
        // The TypedArray must be recycled after its single value is read.
        TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(themeResource, new int[]{R.attr.text2pom});
        themeAttrText = styledAttributes.getString(0);
        styledAttributes.recycle();

        toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);
        // setupToolbar and styleSteps run only after their views are found, since both use them
        // directly.
        setupToolbar();

        step2Layout = rootView.findViewById(R.id.podaj_krok2_rl);
        step2LayoutText = rootView.findViewById(R.id.podaj_krok2_rl_text);
        step2Text = rootView.findViewById(R.id.podaj_krok2_text);
        step3Layout = rootView.findViewById(R.id.podaj_krok3_rl);
        step3LayoutText = rootView.findViewById(R.id.podaj_krok3_rl_text);
        step3Text = rootView.findViewById(R.id.podaj_krok3_text);
        styleSteps();

        label = rootView.findViewById(R.id.podaj_label);
        dialer = rootView.findViewById(R.id.podaj_dialer);
        {
            fingerprintButton = dialer.getNewFingerprintDialerButton();
            // INVISIBLE hides the fingerprint button but keeps its space in the dialer layout.
            fingerprintButton.setVisibility(View.INVISIBLE);
        }
        // Only when bank_knr is not "9511", the label shows while the length is outside 5..20. For
        // example, 3 characters shows it and 7 hides it. For "9511", setupAutoConfirm hides the
        // label instead.
        if (!bankKnr.equalsIgnoreCase("9511")) {
            dialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() >= 5 && editable.length() <= 20) {
                        label.setVisibility(View.GONE);
                    } else {
                        label.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        // Found last, so setConfirmListener can only be called after bindViews.
        confirmButton = rootView.findViewById(R.id.podaj_potwierdz_button);
    }

    /**
     * Sets the title and hides the menu. Tapping the accent-tinted image finishes the whole
     * activity, not just this fragment.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.zmien_pin));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }

    /**
     * Both casts require the step backgrounds to be GradientDrawable instances; any other type
     * throws ClassCastException. Step 2 gets the accent fill, white text and a bold caption, and
     * step 3 is greyed.
     */
    private void styleSteps() {
        ((GradientDrawable) step2Layout.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());
        step2LayoutText.setTextColor(Color.parseColor("#ffffff"));
        step2Text.setTypeface(null, Typeface.BOLD);
        ((GradientDrawable) step3Layout.getBackground()).setColor(Color.parseColor("#dbdbdb"));
    }

    // Bank 9511 has no confirm button: the PIN is checked as soon as six digits are entered.
    private void setupAutoConfirm() {
        if (bankKnr.equalsIgnoreCase("9511")) {
            label.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            // Removing the listener as well as hiding the button ensures the length-range path
            // from setConfirmListener cannot run.
            confirmButton.setOnClickListener(null);
            dialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only an exact length of 6 triggers a check, and there is no length message.
                    // Both branches clear the field, and the resulting zero-length callback does
                    // nothing.
                    if (s.length() == 6) {
                        String pin = s.toString();
                        // Same sequence check and error dialog as the button path, with the same
                        // single-dialog rule.
                        if (!App.component.clock().isNotTooSequential(pin)) {
                            dialer.getInputEditText().setText("");
                            if (!activity.isFinishing()) {
                                if (!activity.isDestroyed()) {
                                    if (pinDialog != null) {
                                        if (pinDialog.isShowing()) {
                                            pinDialog.dismiss();
                                        }
                                    }
                                    pinDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.prosty_pin)));
                                    activity.styleDialog(pinDialog);
                                }
                            }
                        } else {
                            dialer.getInputEditText().setText("");
                            Bundle bundle = new Bundle();
                            bundle.putString("p1", firstPin);
                            bundle.putString("p2", pin);
                            bundle.putString("old", oldPin);

                            // The destination guard also covers text changes that arrive after
                            // navigation has already happened.
                            NavController controller = Navigation.findNavController(activity, R.id.zp_nav_host_fragment);
                            if (controller.getCurrentDestination().getId() == R.id.podajFragment)
                                controller.navigate(R.id.action_podajFragment_to_powtorzFragment2, bundle);
                        }
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; views are bound later in onActivityCreated, once the
        // activity reference exists.
        return inflater.inflate(R.layout.fragment_podaj, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so onActivityCreated can bind views from it.
        rootView = view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host activity to be a ZPActivity.
        activity = (ZPActivity) getActivity();
        bankKnr = getResources().getString(R.string.bank_knr);
        // Without arguments, the fragment backs out and returns before any views are bound or
        // listeners set.
        if (getArguments() != null) {
            bankKnr = getResources().getString(R.string.bank_knr);
            bindViews(rootView);
            firstPin = getArguments().getString("p1");
            oldPin = getArguments().getString("old");
            // Must follow bindViews, which assigns confirmButton and dialer.
            setConfirmListener();
        } else {
            activity.onBackPressed();
            return;
        }
        // Auto-confirm applies only when bank_knr is "9511" and the stored "pin" setting exists
        // and is not blank after trimming. Otherwise the confirm button stays, and for "9511" no
        // label watcher is attached.
        if (bankKnr.equalsIgnoreCase("9511")) {
            if (App.component.app().hasSetting("pin")) {
                if (!App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                    setupAutoConfirm();
                }
            }
        }
    }
}
