/*
 * Drives the last step of adding a child: three consent switches, a select-all switch and a submit
 * button that moves on only when all three consents are on. onViewCreated requires the activity's
 * selected setup; without it the fragment backs out, otherwise it binds views, mirrors the setup's
 * consent flags onto the switches, wires the listeners and then the button. Consent listeners keep
 * the select-all switch in step with the three consents, and recolor each consent's text with the
 * accent or theme default color. onAction clears the setup's consents and returns to the child
 * data form.
 */
package pl.alnedex.mobile2.fragment.junior;

import static android.content.Context.INPUT_METHOD_SERVICE;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.text.SimpleDateFormat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.JuniorActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MySwitchCompat;

public class JuniorDodajDaneDzieckaZgodyFragment extends Fragment implements SimpleCallback {

    NavController navController;
    JuniorActivity activity;

    private View rootView;

    private String placeholderText = "";
    /**
     * Placeholder until initViews reads the theme's text2pom attribute into it.
     */
    private String themeTextColor = "#414141";
    int themeResId = R.style.LightTheme;

    // Inputs
    private MySwitchCompat selectAllSwitch;

    private TextView consent1Text;
    private MySwitchCompat consent1Switch;

    private TextView consent2Text;
    private MySwitchCompat consent2Switch;

    private TextView consent3Text;
    private MySwitchCompat consent3Switch;

    private MyNewButton submitButton;

    private Dialog dialog = null;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private ConfirmDialogParams colorSource = null;
    private InputMethodManager inputMethodManager;
    private Dialog loadingDialog;
    /**
     * Used until initViews picks the default for the resolved theme; consent texts fall back to
     * this color when unchecked.
     */
    String defaultTextColorHex = "#414141";

    /**
     * Binds every view and resolves theme colors, so it must run before syncSwitchesWithState and
     * the listener setup, which use these fields.
     */
    private void initViews(View v) {
        navController = Navigation.findNavController(activity, R.id.my_nav_host_junior_fragment);

        loadingDialog = AppUtils.createWaitDialog(getActivity(), false);

        // Pobierz aktualny theme ID
        themeResId = R.style.LightTheme;
        try {
            // Any exception from the theme lookup keeps the LightTheme value assigned just above.
            themeResId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) { /* fallback: light */ }
        // Pobierz kolor tekstu z atrybutów theme’u
        TypedArray tEdit = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{
                R.attr.text2pom,
        });
        // The typed array must be recycled once read, which the next line does.
        themeTextColor = tEdit.getString(0);
        tEdit.recycle();

        /// Domyślny kolor – Light lub Dark
        defaultTextColorHex = themeResId == R.style.LightTheme
                ? "#414141"
                : "#CCFFFFFF";

        toolbarImage = v.findViewById(R.id.new_toolbar_image);
        toolbarText = v.findViewById(R.id.new_toolbar_text);
        toolbarMenu = v.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        selectAllSwitch = v.findViewById(R.id.junior_dodaj_dziecko_zgody_zaznacz_wszystkie_switch);
        // Switches are reset here before any listener is attached, so these calls trigger no
        // coloring or select-all logic.
        selectAllSwitch.setChecked(false);

        consent1Text = v.findViewById(R.id.junior_dodaj_dziecko_zgody_1_text);
        consent1Switch = v.findViewById(R.id.junior_dodaj_dziecko_zgody_1_switch);
        consent1Switch.setChecked(false);

        consent2Text = v.findViewById(R.id.junior_dodaj_dziecko_zgody_2_text);
        consent2Switch = v.findViewById(R.id.junior_dodaj_dziecko_zgody_2_switch);
        consent2Switch.setChecked(false);

        consent3Text = v.findViewById(R.id.junior_dodaj_dziecko_zgody_3_text);
        consent3Switch = v.findViewById(R.id.junior_dodaj_dziecko_zgody_3_switch);
        consent3Switch.setChecked(false);

        submitButton = v.findViewById(R.id.junior_dodaj_dziecko_zgody_button);
    }

    //****************************************TOOLBAR*********************************************************
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    /**
     * Back arrow delegates to the activity's back handling rather than navigating through the
     * NavController.
     */
    private void onToolbarBackClicked(View v) {
        activity.onBackPressed();
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.dodaj_dane_dziecka));
        toolbarMenu.setVisibility(View.GONE);
        // Back arrow takes the shared accent color, the same color that checked consent texts use.
        DrawableCompat.setTint(
                toolbarImage.getDrawable(),
                ThemeColors.getInstance().getAccentColor()
        );
        toolbarImage.setOnClickListener(v -> onToolbarBackClicked(v));
    }
    //*********************************KONIEC TOOLBAR*************************************************


    //****************************************FUNKCJE CALLBACK*******************************************
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_junior_dodaj_dane_dziecka_zgody, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // Cast assumes the host is always a JuniorActivity; the selected setup read from it
        // carries the consent flags.
        activity = (JuniorActivity) getActivity();

        if (activity.getSelectedSetup() != null) {
            initViews(view);

            syncSwitchesWithState();
            setupSwitchListeners();

            setupSubmitButton();
        } else {
            // No selected setup means nothing to store consents in, so the fragment backs out
            // without binding any view.
            activity.onBackPressed();
        }
    }

    @Override
    public void onAction() {
        // Wyczyść zgody i wróć do formularza danych dziecka
        if (activity.getSelectedSetup() != null) {
            // Consent flags are cleared only when a setup exists, but navigation below happens in
            // either case.
            activity.getSelectedSetup().setConsent1(false);
            activity.getSelectedSetup().setConsent2(false);
            activity.getSelectedSetup().setConsent3(false);
        }
        navController.navigate(R.id.action_juniorDodajDaneDzieckaZgodyFragment_to_juniorDodajDzieckoFragment);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getActivity().getWindow();
        // Combines a visible soft input state with resize mode on the host window, which affects
        // the activity, not only this fragment.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard for this view's window immediately after the activity is created.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    //****************************************KONIEC FUNKCJI CALLBACK*******************************************


    //****************************** SWITCHE **********************************************************
    private void syncSwitchesWithState() {
        if (activity.getSelectedSetup() != null) {
            // Select-all reflects the case where all three flags are set, e.g. true, true, false
            // gives false.
            if (activity.getSelectedSetup().hasConsent1() && activity.getSelectedSetup().hasConsent2() && activity.getSelectedSetup().hasConsent3()) {
                // These calls set the switches' selected state, not their checked state, so no
                // checked-change listener runs here.
                selectAllSwitch.setSelected(true);
            } else {
                selectAllSwitch.setSelected(false);
            }

            if (activity.getSelectedSetup().hasConsent1()) {
                consent1Switch.setSelected(true);
            } else {
                consent1Switch.setSelected(false);
            }

            if (activity.getSelectedSetup().hasConsent2()) {
                consent2Switch.setSelected(true);
            } else {
                consent2Switch.setSelected(false);
            }

            if (activity.getSelectedSetup().hasConsent3()) {
                consent3Switch.setSelected(true);
            } else {
                consent3Switch.setSelected(false);
            }
        } else {
            activity.onBackPressed();
        }
    }

    /**
     * Each consent listener ends by calling this method again, which re-registers all four
     * listeners, including the select-all one it detached.
     */
    private void setupSwitchListeners() {
        selectAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each consent switch whose state actually changes runs its own listener, which
                // recolors its text and may set select-all again.
                consent1Switch.setChecked(isChecked);
                consent2Switch.setChecked(isChecked);
                consent3Switch.setChecked(isChecked);
            }
        });

        consent1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Detached first so that setting select-all below does not cascade into its
                // listener and force the other two consents to match. For example, unchecking
                // consent 1 while all are on would otherwise uncheck 2 and 3 as well.
                selectAllSwitch.setOnCheckedChangeListener(null);

                if (!isChecked) {
                    // Any unchecked consent forces select-all off.
                    selectAllSwitch.setChecked(false);
                    consent1Text.setTextColor(Color.parseColor(defaultTextColorHex));
                } else {
                    consent1Text.setTextColor(ThemeColors.getInstance().getAccentColor());

                    // Select-all turns on only when this consent completes the set. With 2 and 3
                    // already on, checking 1 sets select-all true silently; with 3 off it stays
                    // unchanged.
                    if (consent2Switch.isChecked() && consent3Switch.isChecked()) {
                        selectAllSwitch.setChecked(true);
                    }
                }

                // Na koniec przywróć listener
                setupSwitchListeners();
            }
        });

        consent2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same guard as for consent 1: no select-all cascade while its state is adjusted
                // here.
                selectAllSwitch.setOnCheckedChangeListener(null);

                if (!isChecked) {
                    selectAllSwitch.setChecked(false);
                    consent2Text.setTextColor(Color.parseColor(defaultTextColorHex));
                } else {
                    consent2Text.setTextColor(ThemeColors.getInstance().getAccentColor());

                    // Checks the other two consents, 1 and 3, before marking select-all.
                    if (consent1Switch.isChecked() && consent3Switch.isChecked()) {
                        selectAllSwitch.setChecked(true);
                    }
                }

                // Na koniec przywróć listener
                setupSwitchListeners();
            }
        });

        consent3Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same detach, adjust and re-register pattern as the other two consents.
                selectAllSwitch.setOnCheckedChangeListener(null);

                if (!isChecked) {
                    selectAllSwitch.setChecked(false);
                    consent3Text.setTextColor(Color.parseColor(defaultTextColorHex));
                } else {
                    consent3Text.setTextColor(ThemeColors.getInstance().getAccentColor());

                    // Consents 1 and 2 must both be on for checking 3 to turn select-all on.
                    if (consent1Switch.isChecked() && consent2Switch.isChecked()) {
                        selectAllSwitch.setChecked(true);
                    }
                }

                // Na koniec przywróć listener
                setupSwitchListeners();
            }
        });
    }
    //*************************************** KONIEC SWITCHY ***************************************************


    // ********************************** SUBMIT BUTTON ************************************************
    private void setupSubmitButton() {
        // Reads only the switches' checked state; the setup's consent flags are not written here.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFormValid()) {
                    Bundle bundle = new Bundle();
                    // The "akcja" value "dodaj_dziecko" tells the confirm screen which action it
                    // is confirming.
                    bundle.putString("akcja", "dodaj_dziecko");
                    navController.navigate(R.id.action_juniorDodajDaneDzieckaZgodyFragment_to_juniorConfirmFragment, bundle);
                } else {
                    // An invalid form only logs the error; the user gets no on-screen feedback and
                    // stays on this screen.
                    Log.e("Zgody", "Form not valid");
                }
            }
        });
    }

    private boolean isFormValid() {
        // All three consents are required. For example, 1 and 2 on with 3 off returns false, so
        // submit does not navigate.
        return consent1Switch.isChecked() && consent2Switch.isChecked() && consent3Switch.isChecked();
    }
    //*******************************************KONIEC SUBMIT BUTTON *****************************************************
}
