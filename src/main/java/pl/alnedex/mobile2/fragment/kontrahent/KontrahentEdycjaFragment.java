/*
 * Shows an editable form for one contractor and hands the edited copy on to the details screen.
 * onActivityCreated reads the group and contractor from the fragment arguments, then runs
 * initViews to bind and theme the views, fillForm to copy the contractor's values into them, and
 * setupListeners to wire the clicks, in that order. The order matters because each step uses
 * fields the one before it set, starting with the activity that initViews needs. On save,
 * validateForm checks the fields in a fixed order and shows one alert for the first failure. When
 * every check passes, a new Contractor is built from the inputs and passed as a navigation
 * argument.
 */
package pl.alnedex.mobile2.fragment.kontrahent;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KontrahentActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.AccountGroup;
import pl.alnedex.mobile2.model.Contractor;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.WaitDialog;

public class KontrahentEdycjaFragment extends Fragment implements SimpleCallback {

    /**
     * Kept from onViewCreated because initViews only runs later, in onActivityCreated, and needs
     * the inflated view to find its children.
     */
    private View rootView;

    private TextView currencyLabel;

    private TextView descriptionLabel;
    private MyNewEditText descriptionEdit;

    private TextView nipLabel;
    private MyNewEditText nipEdit;

    private TextView peselLabel;
    private MyNewEditText peselEdit;

    private TextView regonLabel;
    private MyNewEditText regonEdit;

    private MyNewButton saveButton;

    private InputMethodManager inputMethodManager;

    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;

    private ConstraintLayout rootLayout;

    private CardView headerCard;
    private ConstraintLayout headerLayout;
    private TextView groupLabel;
    private MyNewEditText groupEdit;

    private CardView bodyCard;
    private ConstraintLayout bodyLayout;
    private TextView recipientLabel;
    private MyNewEditText recipientEdit;
    private TextView accountLabel;
    private MyNewEditText accountEdit;
    private TextView addAddressLabel;
    private ImageView addAddressIcon;
    private MyNewEditText addressEdit;

    private CardView dataCard;
    private ConstraintLayout dataLayout;
    private TextView titleLabel;
    private TextView titleCounter;
    private MyNewEditText titleEdit;
    private TextView amountLabel;
    private MyNewEditText amountEdit;

    private String placeholderText = "";
    /**
     * Fallback value; initViews replaces it with the string the theme gives for the text2pom
     * attribute.
     */
    private String themeTextColor = "#414141";
    /**
     * Starts as LightTheme and is replaced by the activity's declared theme when the package
     * manager lookup in initViews succeeds.
     */
    int themeResId = R.style.LightTheme;

    /**
     * The single validation alert. validateForm builds a new one only when none is showing, and
     * onDestroyView dismisses it.
     */
    private Dialog dialog = null;

    /**
     * Both come from the fragment arguments. group decides whether the NIP, PESEL and REGON fields
     * appear and whether the account number gets the IBAN check; contractor supplies the id and
     * the starting values.
     */
    private AccountGroup group = null;
    private Contractor contractor = null;

    /**
     * Set by casting getActivity() in onActivityCreated and null before that, so initViews and
     * every listener depend on that call having run.
     */
    KontrahentActivity activity;

    private ConfirmDialogParams messageDialog = null;

    /**
     * The title is the R.string.uwaga text upper-cased with the Polish locale, and the only button
     * label is the platform OK string. All four callbacks are empty, so the dialog simply closes.
     * The built params are also kept in messageDialog.
     */
    private ConfirmDialogParams createMessageDialog(String message) {
        messageDialog = new ConfirmDialogParams(activity, getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), message, getString(android.R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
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
        return messageDialog;
    }

    NavController navController;
    WaitDialog controller;

    /**
     * The six identity views are VISIBLE only when group.isExpanded() is true and GONE otherwise,
     * so hidden fields take no layout space.
     */
    private void setNipFieldsVisible(AccountGroup group) {
        nipLabel.setVisibility(group.isExpanded() ? View.VISIBLE : View.GONE);
        nipEdit.setVisibility(group.isExpanded() ? View.VISIBLE : View.GONE);
        peselLabel.setVisibility(group.isExpanded() ? View.VISIBLE : View.GONE);
        peselEdit.setVisibility(group.isExpanded() ? View.VISIBLE : View.GONE);
        regonLabel.setVisibility(group.isExpanded() ? View.VISIBLE : View.GONE);
        regonEdit.setVisibility(group.isExpanded() ? View.VISIBLE : View.GONE);
    }

    /**
     * Both arguments must be non-null and every getter must return a non-null string, since each
     * result is trimmed. Multi-line values are joined with single spaces and blank lines are
     * skipped. For example, recipient lines "ABC " and "" give "ABC", while "ABC" and "XYZ" give
     * "ABC XYZ". A field whose joined value is empty is left untouched, so it keeps its layout
     * hint.
     */
    private void fillForm(AccountGroup group, Contractor contractor) {
        setNipFieldsVisible(group);
        groupEdit.setText(group.getTitle());
        String recipient = "";
        if (!contractor.getRecipientLine1().trim().equalsIgnoreCase("")) {
            recipient = recipient + contractor.getRecipientLine1().trim();
        }
        if (!contractor.getRecipientLine2().trim().equalsIgnoreCase("")) {
            recipient = recipient + " " + contractor.getRecipientLine2().trim();
        }
        if (!recipient.trim().equalsIgnoreCase("")) {
            recipientEdit.setText(recipient);
        }
        // Set untrimmed. The bank-account watcher added in initViews regroups the digits as the
        // text arrives.
        if (!contractor.getAccountNumber().trim().equalsIgnoreCase("")) {
            accountEdit.setText(contractor.getAccountNumber());
        }
        String address = "";
        if (!contractor.getAddressLine1().trim().equalsIgnoreCase("")) {
            address = address + contractor.getAddressLine1().trim();
        }
        if (!contractor.getAddressLine2().trim().equalsIgnoreCase("")) {
            address = address + " " + contractor.getAddressLine2().trim();
        }
        // A stored address opens the address section the same way toggleAddress does, so the label
        // and arrow match the visible field.
        if (!address.trim().equalsIgnoreCase("")) {
            addressEdit.setVisibility(View.VISIBLE);
            addAddressLabel.setText(getString(R.string.usun_adres_odbiorcy));
            addAddressIcon.setImageResource(R.drawable.ic_arrow_up);
            DrawableCompat.setTint(addAddressIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
            addressEdit.setText(address);
        }
        // Up to four title lines are joined the same way as the recipient. Setting the text fires
        // the watcher, so the counter shows the loaded length.
        String title = "";
        if (!contractor.getTitleLine1().trim().equalsIgnoreCase("")) {
            title = title + contractor.getTitleLine1().trim();
        }
        if (!contractor.getTitleLine2().trim().equalsIgnoreCase("")) {
            title = title + " " + contractor.getTitleLine2().trim();
        }
        if (!contractor.getTitleLine3().trim().equalsIgnoreCase("")) {
            title = title + " " + contractor.getTitleLine3().trim();
        }
        if (!contractor.getTitleLine4().trim().equalsIgnoreCase("")) {
            title = title + " " + contractor.getTitleLine4().trim();
        }
        if (!title.trim().equalsIgnoreCase("")) {
            titleEdit.setText(title);
        }
        // Only the exact string "0" counts as no amount, so an amount of zero shows the hint. A
        // value such as "0.00" would still be copied into the field.
        if (!contractor.getAmount().trim().equalsIgnoreCase("") && !contractor.getAmount().trim().equalsIgnoreCase("0")) {
            amountEdit.setText(contractor.getAmount());
        }
        if (!contractor.getDescription().trim().equalsIgnoreCase("")) {
            descriptionEdit.setText(contractor.getDescription());
        }
        if (!contractor.getNip().trim().equalsIgnoreCase("")) {
            nipEdit.setText(contractor.getNip());
        }
        if (!contractor.getPesel().trim().equalsIgnoreCase("")) {
            peselEdit.setText(contractor.getPesel());
        }
        if (!contractor.getRegon().trim().equalsIgnoreCase("")) {
            regonEdit.setText(contractor.getRegon());
        }
    }

    /**
     * Uses activity for the nav controller, the wait dialog and the theme lookup, so activity must
     * be assigned first.
     */
    private void initViews(View view) {
        navController = Navigation.findNavController(activity, R.id.my_nav_host_kontrahent_fragment);
        controller = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));
        themeResId = R.style.LightTheme;

        // If the lookup throws, themeResId stays LightTheme. ActivityInfo.getThemeResource falls
        // back to the application theme when the activity declares none.
        try {
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            themeResId = activityInfo.getThemeResource();
        } catch (Exception e) {
        }

        // Reads the single text2pom attribute from the chosen style. getString gives null when the
        // attribute is missing or not a string, and the TypedArray is recycled right after
        // reading.
        TypedArray textThemeAttr = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        themeTextColor = textThemeAttr.getString(0);
        textThemeAttr.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        // Called only after the three toolbar views are found, because setupToolbar dereferences
        // them.
        setupToolbar();

        rootLayout = view.findViewById(R.id.fragment_kontrahent_edycja);

        headerCard = view.findViewById(R.id.fragment_kontrahent_edycja_header_card);
        headerLayout = view.findViewById(R.id.fragment_kontrahent_szczegoly_header_body);
        groupLabel = view.findViewById(R.id.fragment_kontrahent_edycja_grupa_label);
        groupEdit = view.findViewById(R.id.fragment_kontrahent_edycja_grupa);

        bodyCard = view.findViewById(R.id.fragment_kontrahent_edycja_body_card);
        bodyLayout = view.findViewById(R.id.fragment_kontrahent_szczegoly_body_body);
        recipientLabel = view.findViewById(R.id.fragment_kontrahent_edycja_odbiorca_label);
        recipientEdit = view.findViewById(R.id.fragment_kontrahent_edycja_odbiorca);
        accountLabel = view.findViewById(R.id.fragment_kontrahent_edycja_rachunek_label);
        accountEdit = view.findViewById(R.id.fragment_kontrahent_edycja_rachunek);
        // Groups the account number with spaces while typing
        accountEdit.addTextChangedListener(pl.alnedex.mobile2.utils.TextWatchers.BankAccountNumber.create(accountEdit, ' ', "nrb"));
        // Places the cursor after any existing text so typing appends to the account number.
        accountEdit.setSelection(accountEdit.getText().length());

        addAddressLabel = view.findViewById(R.id.fragment_kontrahent_edycja_dodaj_adres);
        addAddressLabel.setTextColor(ThemeColors.getInstance().getAccentColor());

        addAddressIcon = view.findViewById(R.id.fragment_kontrahent_edycja_dodaj_adres_image);
        // The icon is tinted here for the collapsed state. Every later icon swap tints it again,
        // because a newly set drawable arrives untinted.
        DrawableCompat.setTint(addAddressIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        addressEdit = view.findViewById(R.id.fragment_kontrahent_edycja_adres);

        dataCard = view.findViewById(R.id.fragment_kontrahent_edycja_data_card);
        dataLayout = view.findViewById(R.id.fragment_kontrahent_edycja_data_body);
        titleLabel = view.findViewById(R.id.fragment_kontrahent_edycja_tytul_label);
        titleCounter = view.findViewById(R.id.fragment_kontrahent_edycja_tytul_size);
        titleEdit = view.findViewById(R.id.fragment_kontrahent_edycja_tytul_edit);
        // The counter only changes after an edit, so until fillForm or the user sets the title it
        // shows whatever text the layout gives it.
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts characters of the whole text, for example 12 characters shows "12/140".
                // Nothing here stops input beyond 140.
                titleCounter.setText(s.toString().length() + "/140");
            }
        });
        amountLabel = view.findViewById(R.id.fragment_kontrahent_edycja_kwota_label);
        amountEdit = view.findViewById(R.id.fragment_kontrahent_edycja_kwota_edit);
        // The amount field gets the shared DecimalInputWatcher, which receives both the field and
        // the activity.
        amountEdit.addTextChangedListener(new DecimalInputWatcher(amountEdit, activity));
        currencyLabel = view.findViewById(R.id.fragment_kontrahent_edycja_kwota_edit_waluta);
        descriptionLabel = view.findViewById(R.id.fragment_kontrahent_edycja_opis_edit_label);
        descriptionEdit = view.findViewById(R.id.fragment_kontrahent_edycja_opis_edit);
        nipLabel = view.findViewById(R.id.fragment_kontrahent_edycja_nip_edit_label);
        nipEdit = view.findViewById(R.id.fragment_kontrahent_edycja_nip_edit);
        peselLabel = view.findViewById(R.id.fragment_kontrahent_edycja_pesel_edit_label);
        peselEdit = view.findViewById(R.id.fragment_kontrahent_edycja_pesel_edit);
        regonLabel = view.findViewById(R.id.fragment_kontrahent_edycja_regon_edit_label);
        regonEdit = view.findViewById(R.id.fragment_kontrahent_edycja_regon_edit);
        saveButton = view.findViewById(R.id.fragment_kontrahent_edycja_button);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, because the fragment manager attaches the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_kontrahent_edycja, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Bound to the arrow icon, while onAddAddressClick is bound to the label, and both flip the
     * same state. Collapsing clears the address text, so a hidden address is saved as empty.
     */
    private void toggleAddress(View v) {
        if (addressEdit.getVisibility() == View.GONE) {
            addressEdit.setVisibility(View.VISIBLE);
            addAddressLabel.setText(getString(R.string.usun_adres_odbiorcy));
            addAddressIcon.setImageResource(R.drawable.ic_arrow_up);
            DrawableCompat.setTint(addAddressIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        } else if (addressEdit.getVisibility() == View.VISIBLE) {
            addAddressLabel.setText(getString(R.string.dodaj_adres_odbiorcy));
            addressEdit.setText("");
            addressEdit.setVisibility(View.GONE);
            addAddressIcon.setImageResource(R.drawable.ic_arrow_down);
            DrawableCompat.setTint(addAddressIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Hides any soft keyboard left open from the previous screen before the form is built.
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            activity = (KontrahentActivity) getActivity();
            // Each parcelable is read in its own try, so a failure on one leaves only that field
            // null. Without arguments, the activity is asked to finish.
            if (getArguments() != null) {
                try {
                    group = getArguments().getParcelable("grupa");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    contractor = getArguments().getParcelable("kontrahent");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                activity.finish();
            }

            // When neither value arrived, the activity is also asked to finish.
            if (group == null && contractor == null) {
                activity.finish();
            }

            // initViews binds the views, fillForm writes into them and setupListeners wires them.
            // Any exception in this block is only printed.
            initViews(rootView);
            fillForm(group, contractor);
            setupListeners();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The toolbar shows the contractor title, hides its menu and tints the back image with the
     * accent color.
     */
    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.kontrahent));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        // The toolbar image acts as a back button and passes control to the activity's back
        // handling.
        toolbarImage.setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View v) {
        activity.onBackPressed();
    }

    /**
     * The address label and the icon each get a toggle, and the save button gets the
     * validate-and-navigate handler.
     */
    private void setupListeners() {
        addAddressLabel.setOnClickListener(this::onAddAddressClick);
        addAddressIcon.setOnClickListener(this::toggleAddress);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless validateForm passes, and that check has already shown any
                // error. The new Contractor takes the id from the received contractor and the
                // group id from the received group; the rest comes from the inputs.
                if (validateForm()) {
                    Bundle args = new Bundle();
                    Contractor c = new Contractor();
                    c.setId(contractor.getId());
                    c.setGroupId(group.getId());
                    c.setDescription(descriptionEdit.getText().toString().trim());
                    c.setRecipient(recipientEdit.getText().toString().trim());
                    c.setAddress(addressEdit.getText().toString().trim());
                    // Removes every space the account watcher inserted, for example "12 3456"
                    // becomes "123456".
                    c.setAccountNumber(accountEdit.getText().toString().replaceAll(" ", ""));
                    c.setNip(nipEdit.getText().toString().trim());
                    c.setPesel(peselEdit.getText().toString().trim());
                    c.setRegon(regonEdit.getText().toString().trim());
                    // The title is stored untrimmed, while the other text fields are trimmed.
                    c.setTitle(titleEdit.getText().toString());
                    c.setAmount(amountEdit.getText().toString().trim());

                    // The destination gets the action string under "akcja" and the edited copy
                    // under the same "kontrahent" key this fragment reads its input from.
                    args.putString("akcja", "edytuj_kontrahenta");
                    args.putParcelable("kontrahent", c);
                    navController.navigate(R.id.action_kontrahentEdycjaFragment_to_kontrahentSzczegolyFragment, args);
                }
            }
        });
    }

    // Shows a message for the first invalid field and focuses it
    private boolean validateForm() {
        // The checks run in this order: recipient, account presence, IBAN (expanded groups only),
        // recipient or address, amount, description, NIP, PESEL, REGON. The first failure sets the
        // message and focus target, and true is returned only when every check passes.
        String errorMessage = "";
        View focusView = null;

        if (!recipientEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (accountEdit.getText().toString().trim().equalsIgnoreCase("")) {
                errorMessage = getString(R.string.rachunek_pusty);
                focusView = accountEdit;
            } else {
                // The raw field text, spaces included, gets the prefix "PL" before the check, so
                // "12 3456" is checked as "PL12 3456".
                if (group.isExpanded() && !accountEdit.getText().toString().trim().equalsIgnoreCase("") && !App.component.clock().isValidIban(String.valueOf("PL" + accountEdit.getText()))) {
                    errorMessage = getString(R.string.nieprawidlowy_rachunek);
                    focusView = accountEdit;
                } else if (("" + recipientEdit.getText() + addressEdit.getText()).trim().replace(" ", "").equalsIgnoreCase("")) {
                    errorMessage = getString(R.string.odbiorca_pusty);
                    focusView = recipientEdit;
                } else {
                    // The amount is optional. Commas become dots and all whitespace is dropped, so
                    // "1 234,50" parses to 1234.5 and passes. "0,00" parses to 0 and gets
                    // kwota_wieksza_od_0, while "abc" throws and gets nieprawidlowa_kwota.
                    if (!amountEdit.getText().toString().trim().equalsIgnoreCase("")) {
                        try {
                            Float tempValue = Float.valueOf(amountEdit.getText().toString().replace(",", ".").replaceAll("\\s", ""));
                            if (tempValue <= 0) {
                                errorMessage = getString(R.string.kwota_wieksza_od_0);
                                focusView = amountEdit;
                            }
                        } catch (Exception ex) {
                            errorMessage = getString(R.string.nieprawidlowa_kwota);
                            focusView = amountEdit;
                        }
                    }
                    // Runs only when the amount check set no error. The description is required,
                    // while NIP, PESEL and REGON are checked only when filled in.
                    if (focusView == null) {
                        if (descriptionEdit.getText().toString().trim().equalsIgnoreCase("")) {
                            errorMessage = getString(R.string.opis_pusty);
                            focusView = descriptionEdit;
                        } else if (!nipEdit.getText().toString().trim().equalsIgnoreCase("") && !App.component.clock().isValidNip(nipEdit.getText().toString())) {
                            errorMessage = getString(R.string.nieprawidlowy_identyfikator_nip);
                            focusView = nipEdit;
                        } else if (!peselEdit.getText().toString().trim().equalsIgnoreCase("") && !App.component.clock().isValidPesel(peselEdit.getText().toString())) {
                            errorMessage = getString(R.string.nieprawidlowy_identyfikator_nip);
                            focusView = peselEdit;
                        } else if (!regonEdit.getText().toString().trim().equalsIgnoreCase("") && !App.component.clock().isValidRegon(regonEdit.getText().toString())) {
                            errorMessage = getString(R.string.nieprawidlowy_regon);
                            focusView = regonEdit;
                        } else {
                            return true;
                        }
                    }
                }
            }
        } else {
            errorMessage = getString(R.string.odbiorca_pusty);
            focusView = recipientEdit;
        }

        // A new dialog is built and styled only when none is showing, so repeated taps on save
        // don't stack alerts.
        if (!errorMessage.equalsIgnoreCase("")) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(createMessageDialog(errorMessage));
                activity.styleDialog(dialog);
            }
        }

        // Moves focus to the field that failed so the user lands on it.
        if (focusView != null) {
            focusView.requestFocus();
        }
        return false;
    }

    @Override
    public void onAction() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The label's toggle. Expanding shows the address field with the up arrow, and collapsing
     * clears the text and restores the down arrow.
     */
    private void onAddAddressClick(View v) {
        if (addressEdit.getVisibility() == View.GONE) {
            addressEdit.setVisibility(View.VISIBLE);
            addAddressLabel.setText(getString(R.string.usun_adres_odbiorcy));
            addAddressIcon.setImageResource(R.drawable.ic_arrow_up);
            DrawableCompat.setTint(addAddressIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        } else if (addressEdit.getVisibility() == View.VISIBLE) {
            addAddressLabel.setText(getString(R.string.dodaj_adres_odbiorcy));
            addressEdit.setText("");
            addressEdit.setVisibility(View.GONE);
            addAddressIcon.setImageResource(R.drawable.ic_arrow_down);
            DrawableCompat.setTint(addAddressIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        }
    }
}
