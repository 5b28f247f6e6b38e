/*
 * Collects the ident and profile name in the first registration step. A four-step indicator shows
 * step one highlighted. In onActivityCreated, the minimum lengths and the labels of the session's
 * existing orders are read, views and listeners are bound, and fields are prefilled from the
 * activity's registration. When the next button passes validation, the values are written to the
 * shared RegisterData, stored back on the activity and passed as the "register" parcelable to
 * phase 2.
 */
package pl.alnedex.mobile2.fragment.register;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ActivityHelper;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;

public class RegisterPhase1Fragment extends Fragment {

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private RelativeLayout krok1Rl;
    private TextView krok1RlText;
    private TextView krok1Text;
    private RelativeLayout krok2Rl;
    private TextView krok2RlText;
    private TextView krok2Text;
    private RelativeLayout krok3Rl;
    private TextView krok3RlText;
    private TextView krok3Text;
    private RelativeLayout krok4Rl;
    private TextView krok4RlText;
    private TextView krok4Text;
    private TextInputLayout identTil;
    private EditText identEdit;
    private TextInputLayout nameTil;
    private EditText nameEdit;
    MyNewButton nextButton;

    private InputMethodManager imm;

    /**
     * Holds the labels of the session's existing orders, built in onActivityCreated. A trimmed
     * profile name equal to any of them is rejected.
     */
    private ArrayList<String> myListData;
    private Dialog dialog = null;
    private ConfirmDialogParams confirmDialog = null;
    private RegisterData account;

    private String activationCode = "";
    /**
     * This default is replaced in bindViews by the theme's text2pom attribute, which may be null
     * if the attribute is not a string.
     */
    private String textColor = "#414141";

    int themeRes = R.style.LightTheme;

    /**
     * Read from integer resources. The name may equal this length, but the ident must be longer
     * than minIbLength.
     */
    private int minProfileNameLength;
    private int minIbLength;

    RegisterDeviceActivity activity;
    private View rootView;

    private ConfirmDialogParams buildConfirmDialog(String message) {

        // The dialog has a title uppercased with the Polish locale, a single OK button and empty
        // callbacks, so OK only closes it.
        return confirmDialog = new ConfirmDialogParams(
            activity,
            this.getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
            message,
            this.getString(android.R.string.ok),
            "",
            ThemeColors.getInstance().getAccentColor(),
            ThemeColors.getInstance().getAccentColor(),
            false,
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
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.aktywacja_konta));
        toolbarMenu.setVisibility(View.GONE);

        // The back image is tinted with the accent color and simply delegates to the activity's
        // back handling.
        androidx.core.graphics.drawable.DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    private void fillFields(RegisterData data) {

        if (data != null) {

            // Only non-blank values are copied, so a blank stored value leaves the field as the
            // layout set it.
            if (!data.getIdent().trim().equalsIgnoreCase("")) {
                identEdit.setText(data.getIdent());
            }
            if (!data.getProfileName().trim().equalsIgnoreCase("")) {
                nameEdit.setText(data.getProfileName());
            }
        }
    }

    private void bindViews(View root) {

        themeRes = R.style.LightTheme;

        // LightTheme stays in effect if resolving the theme throws.
        try {
            themeRes = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) { }

        // The TypedArray must be recycled after use, because the platform pools these arrays.
        final TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(
            themeRes, new int[]{R.attr.text2pom});
        this.textColor = styledAttributes.getString(0);
        styledAttributes.recycle();


        toolbarImage = root.findViewById(R.id.new_toolbar_image);
        toolbarText = root.findViewById(R.id.new_toolbar_text);
        toolbarMenu = root.findViewById(R.id.new_toolbar_menu);

        setupToolbar();

        krok1Rl = root.findViewById(R.id.krok1_rl);
        krok1RlText = root.findViewById(R.id.krok1_rl_text);
        krok1Text = root.findViewById(R.id.krok1_text);

        krok2Rl = root.findViewById(R.id.krok2_rl);
        krok2RlText = root.findViewById(R.id.krok2_rl_text);
        krok2Text = root.findViewById(R.id.krok2_text);

        krok3Rl = root.findViewById(R.id.krok3_rl);
        krok3RlText = root.findViewById(R.id.krok3_rl_text);
        krok3Text = root.findViewById(R.id.krok3_text);

        krok4Rl = root.findViewById(R.id.krok4_rl);
        krok4RlText = root.findViewById(R.id.krok4_rl_text);
        krok4Text = root.findViewById(R.id.krok4_text);

        applyStepColors();

        identTil = root.findViewById(R.id.register_ident_til);
        identEdit = root.findViewById(R.id.register_ident_edit);
        nameTil = root.findViewById(R.id.register_name_til);
        nameEdit = root.findViewById(R.id.register_name_edit);
        nextButton = root.findViewById(R.id.register_e1_next_button);
    }

    private void applyStepColors() {

        // Step 1 gets an accent fill with white bold text, and steps 2 to 4 a grey fill. Each
        // background must be a GradientDrawable, or its cast throws.
        GradientDrawable bgShape1 = (GradientDrawable) krok1Rl.getBackground();
        bgShape1.setColor(ThemeColors.getInstance().getAccentColor());
        int color3 = Color.parseColor("#ffffff");
        krok1RlText.setTextColor(color3);
        krok1Text.setTypeface(null, Typeface.BOLD);

        GradientDrawable bgShape2 = (GradientDrawable)krok2Rl.getBackground();
        bgShape2.setColor(Color.parseColor("#dbdbdb"));
        GradientDrawable bgShape3 = (GradientDrawable)krok3Rl.getBackground();
        bgShape3.setColor(Color.parseColor("#dbdbdb"));
        GradientDrawable bgShape4 = (GradientDrawable)krok4Rl.getBackground();
        bgShape4.setColor(Color.parseColor("#dbdbdb"));
    }

    private void setupListeners() {

        identEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                GradientDrawable gd= (GradientDrawable)identEdit.getBackground();

                int width;
                int color;

                // A focused field gets a 2-pixel accent stroke. Losing focus hides the keyboard
                // and sets a 3-pixel stroke in the theme's strColor.
                if (hasFocus) {
                    width = 2;
                    color = ThemeColors.getInstance().getAccentColor();
                } else {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(),0);
                    width = 3;
                    color = UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor);
                }

                gd.setStroke(width, color);
            }
        });


        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                GradientDrawable gd= (GradientDrawable)nameEdit.getBackground();

                int width;
                int color;

                if (hasFocus) {
                    width = 2;
                    color = ThemeColors.getInstance().getAccentColor();
                } else {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(),0);
                    width = 3;
                    color = UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor);
                }

                gd.setStroke(width, color);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() != null) {
                    ActivityHelper.hideKeyboard(getActivity());
                }

                // Values are stored as typed, without the trim used in the duplicate check.
                if (validateInput()) {

                    String identCode = identEdit.getText().toString();
                    account.setIdent(identCode);

                    String name = nameEdit.getText().toString();
                    account.setProfileName(name);

                    // The same object is stored on the activity and placed in the bundle, so phase
                    // 2 can read it either way.
                    activity.setRegistration(account);

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("register", account);

                    Navigation.findNavController(getActivity(), R.id.register_nav_host_fragment)
                        .navigate(R.id.action_registerPhase1Fragment_to_registerPhase2Fragment, bundle);
                }
            }
        });
    }

    private Boolean validateInput() {

        Boolean result = false;

        String current = identEdit.getText().toString();
        // The ident must be strictly longer than minIbLength. With minIbLength 5, a 5-character
        // ident is rejected and a 6-character one passes. Checks run in order, so only the first
        // failure is shown and its field gets focus.
        if (current.length() <= minIbLength) {

            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(
                    buildConfirmDialog(getString(R.string.podaj_prawidlowy_ib_id))
                );
                activity.styleDialog(dialog);
            }
            identEdit.requestFocus();

            return result;
        }

        // This check uses <, so a name exactly minProfileNameLength long passes. With a minimum of
        // 3, "abc" is accepted and "ab" is not.
        if (nameEdit.getText().toString().length() < minProfileNameLength) {

            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(
                    buildConfirmDialog(getString(R.string.too_short_profile_name))
                );
                activity.styleDialog(dialog);
            }
            nameEdit.requestFocus();
            return result;
        }

        String msg = nameEdit.getText().toString().trim();
        // The match uses equals, so it is case-sensitive. If the session has no orders, any name
        // passes.
        if (myListData.contains(msg)) {

            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(
                    buildConfirmDialog(getString(R.string.nazwa_profilu_istnieje))
                );
                activity.styleDialog(dialog);
            }
            nameEdit.requestFocus();

        } else {
            result = true;
        }

        return result;
    }

    public RegisterPhase1Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_phase1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView       = view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // imm is fetched here before setupListeners, because the focus listeners call it.
        imm = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        minProfileNameLength = getResources().getInteger(R.integer.minProfileNameLength);
        minIbLength = getResources().getInteger(R.integer.minIbLength);

        myListData = new ArrayList<>();

        // The list of labels is built before the listeners, so validation sees every existing
        // label.
        for (Order order : App.component.session().getOrders()) {
            myListData.add(order.getCredentials().getLabel());
        }

        activity = (RegisterDeviceActivity) getActivity();
        bindViews(this.rootView);
        setupListeners();

        try {

            // With no stored registration, a new empty one is used and reaches the activity only
            // when Next succeeds. Any failure here is printed and the activity is finished.
            if (activity.getRegistration() != null) {
                this.account = activity.getRegistration();
                fillFields(this.account);
            } else {
                this.account = new RegisterData();
            }

        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
    }
}
