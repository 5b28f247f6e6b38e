/*
 * Shows the account and recipient passed in from a payment and lets the user save them as a
 * contractor, either under an existing group or under a newly typed group name, with a required
 * description. Arguments are read in onViewCreated, then bindViews sets up the views and
 * searchContractors clears the app-wide section list and asks the repository for contractor
 * groups. Only when that callback reports a non-blank payload and an OK last response are
 * showPaymentDetails and setupListeners run. The visibility of groupEdit serves as the mode flag
 * that validation and the save click read to decide between a new or existing group.
 */
package pl.alnedex.mobile2.fragment.contractors;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.AddContractorFromPaymentActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.MySwitchCompat;

/**
 * Hosted only by AddContractorFromPaymentActivity, which supplies the preselected group, styles
 * dialogs and receives the finished contractor.
 */
public class AddContractorFromPaymentFragment extends Fragment {

    AddContractorFromPaymentActivity activity;
    NavController navController;
    private InputMethodManager inputMethodManager;
    private Dialog progressDialog;
    private View rootView;
    /**
     * Group shown in the spinner and used for the id and type on save; taken from the activity's
     * group, otherwise the first app-wide section.
     */
    private MenuSection selectedGroup = null;
    private Dialog errorDialog = null;
    private ConfirmDialogParams errorDialogParams = null;
    private String infoText = "";
    private String textColor = "#414141";
    int themeResId = R.style.LightTheme;
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String detailText1 = "";
    private String detailText2 = "";
    private String detailText3 = "";
    private String detailText4 = "";
    private String detailText5 = "";
    private String detailText6 = "";
    private String detailText7 = "";
    private String dekret = "";
    private String rec1 = "";
    private String rec2 = "";
    /**
     * Passed to the repository as the string "true" or "false" through String.valueOf.
     */
    private boolean isKrajowa = false;

    private ImageView toolbarImage; // new_toolbar_image
    private TextView toolbarText; // new_toolbar_text
    private FrameLayout toolbarMenu; // new_toolbar_menu

    private Spinner groupSpinner; // kontrahent_grupa_spinner
    private MyNewEditText groupEdit; // kontrahent_grupa_edit
    private TextView groupSwitchText; // kontrahent_grupa_switch_text
    private MySwitchCompat groupSwitch; // kontrahent_grupa_switch

    private MyNewEditText descriptionEdit; // kontrahent_opis_edit

    private TextView accountText; // kontrahent_rachunek_text
    private TextView recipientText; // kontrahent_odbiorca_text

    private MyNewButton saveButton; // kontrahent_button

    // Open group selection when the spinner is touched or activated with the keypad
    private View.OnTouchListener groupTouchListener = (v, event) -> {
        onGroupTouch(v, event);
        return true;
    };

    private View.OnKeyListener groupKeyListener = (v, keyCode, event) -> onSelectKeyPressed(v, keyCode, event);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_contractor_from_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        // The cast requires the host to be AddContractorFromPaymentActivity; any other host throws
        // ClassCastException here.
        activity = (AddContractorFromPaymentActivity) getActivity();

        // Without arguments, no views are bound and nothing is loaded, so the screen stays inert.
        if (getArguments() != null) {
            dekret = getArguments().getString("dekret");
            // rec1 and rec2 must be present, because showPaymentDetails calls trim() on both.
            rec1 = getArguments().getString("rec1");
            rec2 = getArguments().getString("rec2");
            isKrajowa = getArguments().getBoolean("isKrajowa");

            bindViews(view);

            // The debtor argument is the fixed string "0"; the second argument reflects isKrajowa.
            searchContractors("0", String.valueOf(isKrajowa));
        }
    }

    /**
     * Builds OK-only dialog parameters with empty title and negative text and callbacks that do
     * nothing, so the dialog just closes; the result is also kept in errorDialogParams.
     */
    private ConfirmDialogParams buildErrorDialog(String message) {
        String ok = getString(R.string.ok);
        String empty = "";
        errorDialogParams = new ConfirmDialogParams(activity, empty, message, ok, empty,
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
        return errorDialogParams;
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.kontrahent));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        // The toolbar arrow finishes the host activity rather than popping the navigation stack.
        toolbarImage.setOnClickListener(v -> onBackClicked(v));
    }

    /**
     * Hides the keyboard once groupEdit loses focus; any failure, for example no attached
     * activity, is swallowed so a focus change cannot crash the screen.
     */
    private void hideKeyboardOnFocusLost(View focusedView, boolean hasFocus) {
        if (!hasFocus) {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(groupEdit.getWindowToken(), 0);
            } catch (Exception ignored) {
            }
        }
    }

    private void searchContractors(String debtor, String isPolish) {
        // The shared section list is emptied first, so showPaymentDetails never reads groups from
        // an earlier load.
        App.component.app().setMenuSections(new ArrayList<>());

        App.component.repository().loadContractorGroups(debtor, isPolish, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String obj) {

                // The progress dialog is dismissed only while the activity is not finishing, which
                // avoids touching a dialog whose window is going away.
                if (progressDialog != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }

                // Form details and listeners appear only for a non-blank payload with an "OK"
                // result, compared case-insensitively; on any other outcome the save button has no
                // listener and does nothing.
                if (obj != null && !obj.trim().equalsIgnoreCase("")
                        && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    showPaymentDetails(dekret, rec1, rec2);
                    setupListeners();
                }
            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {

                if (progressDialog != null && !getActivity().isFinishing()) {
                    progressDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }

    /**
     * With no sections, only the free-text group field is shown and the switch is hidden, so a new
     * group name is the only choice; otherwise the spinner and switch are shown and the text field
     * is hidden.
     */
    private void showPaymentDetails(String dekret, String rec1, String rec2) {

        if (App.component.app().getMenuSections().size() <= 0) {

            groupSpinner.setVisibility(View.GONE);
            groupEdit.setVisibility(View.VISIBLE);
            groupSwitchText.setVisibility(View.GONE);
            groupSwitch.setVisibility(View.GONE);
        } else {
            groupSpinner.setVisibility(View.VISIBLE);
            groupEdit.setVisibility(View.GONE);
            groupSwitchText.setVisibility(View.VISIBLE);
            groupSwitch.setVisibility(View.VISIBLE);
        }

        // The activity's chosen group wins, for example one picked on the chooser screen; failing
        // that, the first section is used, and with no sections the spinner is left without items.
        if (activity != null) {
            selectedGroup = activity.getGroup();

            if (selectedGroup != null) {

                showSelectedContractor(selectedGroup);
            } else {
                if (App.component.app().getMenuSections().size() > 0) {

                    selectedGroup = App.component.app().getMenuSections().get(0);
                    showSelectedContractor(selectedGroup);
                }
            }
        } else {
            if (App.component.app().getMenuSections().size() > 0) {

                selectedGroup = App.component.app().getMenuSections().get(0);
                showSelectedContractor(selectedGroup);
            }
        }

        // Shown as given; spaces are removed only when the contractor is built on save.
        accountText.setText(dekret);


        // Joins the trimmed lines with the platform line separator: rec1 "A " and rec2 " B" give
        // "A", a newline, then "B"; a blank rec1 with rec2 "B" yields a leading separator before
        // "B".
        String odbiorca = "";

        if (!rec1.trim().equalsIgnoreCase("")) {
            odbiorca += rec1.trim();
        }

        if (!rec2.trim().equalsIgnoreCase("")) {
            odbiorca += System.getProperty("line.separator") + rec2.trim();
        }

        // The trimmed lines are kept so that save can store them as the contractor's first name
        // and street.
        this.addressLine1 = rec1.trim();
        this.addressLine2 = rec2.trim();

        recipientText.setText(odbiorca);
    }

    /**
     * DPAD_CENTER is consumed on both key down and key up but navigates only on up, so one press
     * opens the chooser once; other keys return false and keep their default handling.
     */
    private boolean onSelectKeyPressed(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Bundle args = new Bundle();
                args.putBoolean("hideSearch", true);
                Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_add_contractor_from_payment)
                        .navigate(R.id.action_addContractorFromPaymentFragment_to_chooseContractorGroupFragment3, args);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the group chooser with hideSearch set to true when the finger lifts; down and move
     * events are consumed without action.
     */
    private boolean onGroupTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Bundle args = new Bundle();
            args.putBoolean("hideSearch", true);
            Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_add_contractor_from_payment)
                    .navigate(R.id.action_addContractorFromPaymentFragment_to_chooseContractorGroupFragment3, args);
        }
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Locates the nav controller, creates a non-cancelable-flag wait dialog and resolves the
     * theme, falling back to LightTheme when resolution throws.
     */
    private void bindViews(@NonNull View view) {
        navController = Navigation.findNavController(activity, R.id.my_nav_host_fragment_add_contractor_from_payment);

        progressDialog = AppUtils.createWaitDialog(getActivity(), false);

        themeResId = R.style.LightTheme;

        try {
            themeResId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }

        // Reads the text2pom attribute of the resolved theme as a string; the TypedArray is
        // recycled straight after the read.
        TypedArray themeArray = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        this.textColor = themeArray.getString(0);
        themeArray.recycle();

        // Toolbar views
        this.toolbarImage = view.findViewById(R.id.new_toolbar_image);
        this.toolbarText = view.findViewById(R.id.new_toolbar_text);
        this.toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        // Contractor fields
        this.groupSpinner = view.findViewById(R.id.kontrahent_grupa_spinner);
        this.groupEdit = view.findViewById(R.id.kontrahent_grupa_edit);
        // The text field starts hidden and the switch unchecked; showPaymentDetails later sets the
        // final visibility once groups are known.
        this.groupEdit.setVisibility(View.GONE);
        this.groupSwitchText = view.findViewById(R.id.kontrahent_grupa_switch_text);
        this.groupSwitch = view.findViewById(R.id.kontrahent_grupa_switch);
        this.groupSwitch.setChecked(false);

        this.descriptionEdit = view.findViewById(R.id.kontrahent_opis_edit);

        this.accountText = view.findViewById(R.id.kontrahent_rachunek_text);
        this.recipientText = view.findViewById(R.id.kontrahent_odbiorca_text);

        this.saveButton = view.findViewById(R.id.kontrahent_button);
    }

    /**
     * Fills the spinner with a single item, the section title with its first letter upper-cased
     * and the rest lower-cased in Polish rules: "GRUPA A" becomes "Grupa a". A null section leaves
     * the spinner unchanged.
     */
    public void showSelectedContractor(MenuSection section) {

        if (section != null) {
            List<String> spinnerArray = new ArrayList<>();
            try {
                spinnerArray.add(String.valueOf(section.getTitle().substring(0, 1).toUpperCase(new Locale("pl", "PL")) + section.getTitle().substring(1).toLowerCase(new Locale("pl", "PL"))));
            } catch (Exception e) {
                // An empty or null title makes substring or the call throw, so the first app-wide
                // section's title is used instead.
                spinnerArray.add(App.component.app().getMenuSections().get(0).getTitle());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item, spinnerArray);
            groupSpinner.setAdapter(adapter);
            // The adapter has exactly one entry, so index 0 is the only possible selection.
            groupSpinner.setSelection(0);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stored here because the save click later uses this field to hide the keyboard.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void onBackClicked(View v) {
        activity.finish();
    }

    /**
     * Checks run in order and the first failure shows one error dialog and returns false; an
     * already showing error dialog is dismissed first, so only one stays open. When the activity
     * is finishing or destroyed, no dialog is shown but false is still returned.
     */
    private boolean validateForm() {

        // Fails when both the typed name and the spinner item are blank or the spinner has no
        // item.
        if (groupEdit.getText().toString().trim().equalsIgnoreCase("") && (groupSpinner.getSelectedItem() == null || groupSpinner.getSelectedItem().toString().trim().equalsIgnoreCase(""))) {

            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }

                errorDialog = AppUtils.createAlertDialog(buildErrorDialog(getString(R.string.nazwa_grupy_pusta)));
                activity.styleDialog(errorDialog);
            }
            return false;
        } else if (groupEdit.getVisibility() == View.VISIBLE && groupEdit.getText().toString().trim().equalsIgnoreCase("")) {

            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog = AppUtils.createAlertDialog(buildErrorDialog(getString(R.string.nazwa_grupy_pusta)));
                activity.styleDialog(errorDialog);
            }
            return false;
        } else if (descriptionEdit.getText().toString().trim().equalsIgnoreCase("")) {

            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog = AppUtils.createAlertDialog(buildErrorDialog(getString(R.string.opis_pusty)));
                activity.styleDialog(errorDialog);
            }
            return false;
        } else {
            return true;
        }
    }

    private void setupListeners() {
        // Spinner listeners
        groupSpinner.setOnTouchListener(groupTouchListener);
        groupSpinner.setOnKeyListener(groupKeyListener);

        // Switch toggles between choosing an existing group and typing a new one
        groupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    groupSpinner.setVisibility(View.GONE);
                    groupEdit.setVisibility(View.VISIBLE);
                } else {
                    groupSpinner.setVisibility(View.VISIBLE);
                    groupEdit.setVisibility(View.GONE);
                    groupEdit.getText().clear();
                }
            }
        });

        // Button click listener
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden before validation, so any error dialog is not covered by
                // it.
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                if (validateForm()) {
                    Contractor2 contractor = new Contractor2();

                    // A visible text field means a new group: id -1, the typed name and always the
                    // domestic type string, whatever the isKrajowa argument was.
                    if (groupEdit.getVisibility() == View.VISIBLE) {

                        contractor.setGroupId(-1);

                        if (!groupEdit.getText().toString().trim().equalsIgnoreCase("")) {
                            contractor.setGroupName(groupEdit.getText().toString().trim());
                        }

                        contractor.setGroupType(getString(R.string.typ_grupy_krajowa));
                    } else {

                        // An existing group takes selectedGroup's id, the spinner's case-adjusted
                        // title as its name and a type from getEnabled: false maps to the foreign
                        // type string and true maps to the domestic one.
                        contractor.setGroupId(selectedGroup.getId());

                        if (!groupSpinner.getSelectedItem().toString().trim().equalsIgnoreCase("")) {
                            contractor.setGroupName(groupSpinner.getSelectedItem().toString().trim());
                        }

                        if (selectedGroup != null) {
                            if (!selectedGroup.getEnabled()) {
                                contractor.setGroupType(getString(R.string.typ_grupy_zagraniczna));
                            } else {
                                contractor.setGroupType(getString(R.string.typ_grupy_krajowa));
                            }
                        }
                    }

                    contractor.setDescription(descriptionEdit.getText().toString().trim());

                    // All spaces are removed: "12 3456 7890" is stored as "1234567890".
                    contractor.setAccountNumber(accountText.getText().toString().trim().replaceAll(" ", ""));
                    // The first recipient line is stored as the first name and the second as the
                    // street.
                    contractor.setFirstName(addressLine1);
                    contractor.setStreet(addressLine2);
                    contractor.setLastName(detailText1);
                    contractor.setHouseNumber(detailText2);

                    // The activity receives the finished contractor; this fragment does not
                    // navigate or finish by itself.
                    activity.returnContractor(contractor);
                }
            }
        });

        // Focus change listener for group EditText
        groupEdit.setOnFocusChangeListener((v, hasFocus) -> hideKeyboardOnFocusLost(v, hasFocus));
    }
}
