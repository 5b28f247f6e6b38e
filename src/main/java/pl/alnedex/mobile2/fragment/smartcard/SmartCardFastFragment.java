/*
 * Offers a quick cash-withdrawal screen. Four preset amount cards (50, 100, 200, 500) and a free
 * amount field each navigate to the card-scan destination, passing the amount as the string
 * argument "smartWyplata". Typed amounts pass through validateAmount first, which shows at most
 * one warning dialog at a time and keeps focus on the field. onCreate asks for a resizing window
 * with the keyboard visible, and onActivityCreated fetches the InputMethodManager that the focus
 * and submit listeners use to close the keyboard. bindViews must run before setupListeners because
 * the listeners attach to the views it looks up, and the shared dialog field is dismissed in the
 * view, detach and destroy callbacks.
 */
package pl.alnedex.mobile2.fragment.smartcard;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.SmartCardActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;

public class SmartCardFastFragment extends Fragment {
    SmartCardActivity activity;
    private View rootView;
    /**
     * Holds the last warning dialog built by validateAmount. It is checked with isShowing so a
     * second warning is not stacked on an open one, and it is dismissed when the view or fragment
     * goes away.
     */
    private Dialog dialog = null;
    /**
     * Parameters of the most recent warning; they are replaced on each createWarningDialog call.
     */
    private ConfirmDialogParams warningDialog = null;
    private CardView amount1Card, amount2Card, amount3Card, amount4Card;
    private ImageView amount1Image, amount2Image, amount3Image, amount4Image;
    private MyNewEditText amountInput;
    private MyNewButton submitButton;
    /**
     * Overwritten in bindViews with the theme's text2pom attribute, read as a string.
     */
    private String textColor = "#414141";
    int themeRes = R.style.LightTheme;
    /**
     * Set in onActivityCreated. The focus and submit listeners call it to close the keyboard, so
     * they rely on that call having run first.
     */
    private InputMethodManager inputMethodManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_card_fast, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // The cast assumes the host is SmartCardActivity, since styleDialog and updateToolbarText
        // are called on it later.
        activity = (SmartCardActivity) getActivity();
        // Views must be bound first, because setupListeners attaches to the fields that bindViews
        // fills.
        bindViews(view);
        setupListeners();
    }

    /**
     * Builds a single-button warning. The title is the uwaga string upper-cased with Polish locale
     * rules, the positive label is the platform OK string and the second label is empty. Every
     * callback is empty, so closing the dialog only dismisses it. The result is also stored in
     * warningDialog.
     */
    private ConfirmDialogParams createWarningDialog(String message) {
        warningDialog = new ConfirmDialogParams(
                activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl","PL")),
                message,
                getString(android.R.string.ok),
                "",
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
                }
        );
        return warningDialog;
    }

    private void setupListeners() {

        // Each preset card puts its fixed amount as a string under smartWyplata and navigates
        // straight to the scan destination without validation; the four listeners differ only in
        // the amount.
        amount1Card.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("smartWyplata", "50");
            Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardFastFragment_to_smartCardScanFragment, bundle);
        });

        amount2Card.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("smartWyplata", "100");
            Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardFastFragment_to_smartCardScanFragment, bundle);
        });

        amount3Card.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("smartWyplata", "200");
            Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardFastFragment_to_smartCardScanFragment, bundle);
        });

        amount4Card.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("smartWyplata", "500");
            Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardFastFragment_to_smartCardScanFragment, bundle);
        });

        // Redraws the field's border when focus changes. The field's background must be a
        // GradientDrawable, or the cast fails.
        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int strokeWidth;
                int strokeColor;

                GradientDrawable drawable = (GradientDrawable) amountInput.getBackground();
                // Focused gives a 2px stroke in the accent color. Unfocused gives a 3px stroke in
                // the theme's strColor and also hides the keyboard.
                if (hasFocus) {
                    strokeWidth = 2; //2px
                    strokeColor = ThemeColors.getInstance().getAccentColor();
                } else {
                    strokeWidth = 3; //3px not focused
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    strokeColor = UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor);
                }
                drawable.setStroke(strokeWidth, strokeColor);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed whether or not the amount passes validation.
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                if (validateAmount()) {
                    Bundle bundle = new Bundle();
                    // Passes the raw field text, not the normalized number, so input like "1 000"
                    // reaches the next screen with its space.
                    bundle.putString("smartWyplata", amountInput.getText().toString());
                    Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardFastFragment_to_smartCardScanFragment, bundle);
                }
            }
        });
    }

    private void bindViews(View v) {
        // Falls back to LightTheme when the theme lookup throws.
        themeRes = R.style.LightTheme;
        try { themeRes = App.component.clock().resolveThemeResId(activity); } catch (Exception e) { }
        // Reads text2pom from the resolved theme style; the TypedArray is recycled right after the
        // string is copied out.
        TypedArray themeArray = activity.getTheme().obtainStyledAttributes(themeRes, new int[] { R.attr.text2pom });
        textColor = themeArray.getString(0);
        themeArray.recycle();

        amount1Card = v.findViewById(R.id.kwota1_button);
        amount2Card = v.findViewById(R.id.kwota2_button);
        amount3Card = v.findViewById(R.id.kwota3_button);
        amount4Card = v.findViewById(R.id.kwota4_button);

        amount1Image = v.findViewById(R.id.kwota1_button_image);
        // Each amount image is tinted with the accent color that is current at bind time.
        amount1Image.setColorFilter(ThemeColors.getInstance().getAccentColor());
        amount2Image = v.findViewById(R.id.kwota2_button_image);
        amount2Image.setColorFilter(ThemeColors.getInstance().getAccentColor());
        amount3Image = v.findViewById(R.id.kwota3_button_image);
        amount3Image.setColorFilter(ThemeColors.getInstance().getAccentColor());
        amount4Image = v.findViewById(R.id.kwota4_button_image);
        amount4Image.setColorFilter(ThemeColors.getInstance().getAccentColor());

        amountInput = v.findViewById(R.id.smart_card_kwota);
        submitButton = v.findViewById(R.id.smart_card_button);
    }

    /**
     * Returns true only for a non-blank amount that parses as a float above zero, whose trimmed
     * text ends in 0, and that is at least 10. Each failure shows its own warning, unless a dialog
     * is already showing, in which case it only refocuses the field. For example, "" fails as
     * empty, "abc" as not a number, "0" as not above zero, "25" because its last character is 5,
     * "5.0" because 5 < 10, while "120" passes.
     */
    private boolean validateAmount() {
        if (amountInput.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog != null && dialog.isShowing()) {
                amountInput.requestFocus();
                return false;
            }
            dialog = AppUtils.createAlertDialog(createWarningDialog(getString(R.string.kwota_pusta))); activity.styleDialog(dialog);
            amountInput.requestFocus();
            return false;
        } else {
            Float a = 0.0f;
            try {
                // Commas are read as decimal points and all whitespace is removed before parsing,
                // so "1 000" parses as 1000.
                String s = amountInput.getText().toString().replace(",", ".");
                s = s.replaceAll("\\s", "");
                a = Float.valueOf(s);
            } catch (Exception eka) {
                if (dialog !=null && dialog.isShowing()) {
                    amountInput.requestFocus();
                   return false;
                }
                dialog = AppUtils.createAlertDialog(createWarningDialog(getString(R.string.nieprawidlowa_kwota))); activity.styleDialog(dialog);
                amountInput.requestFocus();
                return false;
            }

            if (a <= 0) {
                if (dialog != null && dialog.isShowing()) {
                    amountInput.requestFocus();
                    return false;
                }
                dialog = AppUtils.createAlertDialog(createWarningDialog(getString(R.string.kwota_wieksza_od_0))); activity.styleDialog(dialog);
                amountInput.requestFocus();
                return false;
            }

            // The last-character check uses the trimmed field text as typed, not the normalized
            // string s.
            if (amountInput.getText().toString().trim().substring(amountInput.getText().toString().trim().length() - 1).equalsIgnoreCase("0")) {
                // Text that ends in 0 but is below 10, such as "5.0", gets the ATM-amount warning.
                if (a < 10) {
                    if (dialog != null && dialog.isShowing()) {
                        amountInput.requestFocus();
                        return false;
                    }
                    dialog = AppUtils.createAlertDialog(createWarningDialog(getString(R.string.nieprawidlowa_kwota_bankomat))); activity.styleDialog(dialog);
                    amountInput.requestFocus();
                    return false;
                }
            } else {
                // Any amount whose text does not end in 0, such as "25", gets the same ATM-amount
                // warning.
                if (dialog != null && dialog.isShowing()) {
                    amountInput.requestFocus();
                    return false;
                }
                dialog = AppUtils.createAlertDialog(createWarningDialog(getString(R.string.nieprawidlowa_kwota_bankomat))); activity.styleDialog(dialog);
                amountInput.requestFocus();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the host activity's window to resize for the keyboard and to show the keyboard on
        // entry; this changes the whole activity window, not only this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView is non-null here because the view was created before this callback.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        activity = (SmartCardActivity) getActivity();
        activity.updateToolbarText(getString(R.string.szybka_wyplata));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissal is repeated in onDestroyView, onDetach and onDestroy, and isShowing makes the
        // repeats no-ops. Exceptions from dismiss are swallowed here and in onDestroy but not in
        // onDestroyView.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignor) { }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignor) { }
    }
}
