/*
 * Collects a child's personal data and an optional identity document, prefills them from the
 * hosting JuniorActivity's selected profile, and on save writes them back to the activity as a new
 * ChildProfile before navigating on. onViewCreated runs a fixed sequence: initViews binds and
 * styles the views and hides the document fields, then the spinner listener is attached, the
 * adapter is set, the form is filled and the click listeners are wired. The document-type spinner
 * decides whether the document fields are shown. Date fields take no typed input: a tap opens
 * DataMenuFragment with the field's current date, and onDateSelected writes the picked date into
 * whichever date field holds focus. Saving runs validateForm, which stops at the first blank or
 * invalid required field, shows a warning dialog and focuses that field.
 */
package pl.alnedex.mobile2.fragment.junior;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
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

import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.JuniorActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.DataMenuFragment;
import pl.alnedex.mobile2.model.junior.ChildProfile;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.SpinnerAdapter;

/**
 * Three callback roles: spinner selection toggles the document fields, SimpleCallback.onAction
 * jumps to the junior main screen, and DateSelectListener receives the date chosen in
 * DataMenuFragment.
 */
public class JuniorDodajDzieckoFragment extends Fragment implements AdapterView.OnItemSelectedListener, SimpleCallback, DataMenuFragment.DateSelectListener {

    /**
     * Set in onViewCreated; the form reads the document type list and the selected profile from it
     * and writes the collected profile back to it.
     */
    JuniorActivity activity;
    private InputMethodManager inputMethodManager;

    private Dialog progressDialog;

    private View rootView;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    private MyNewEditText firstNameEdit;
    private MyNewEditText secondNameEdit;
    private MyNewEditText lastNameEdit;
    private MyNewEditText peselEdit;
    private MyNewEditText phoneEdit;
    private MyNewEditText emailEdit;

    private Spinner documentTypeSpinner;
    private MyNewEditText documentEdit;

    private TextView documentLabel;
    private TextView issueDateLabel;
    private TextView validUntilLabel;
    private TextView issuingAuthorityLabel;

    private TextInputLayout issueDateLayout;
    private EditText issueDateEdit;
    private TextInputLayout validUntilLayout;
    private EditText validUntilEdit;
    private MyNewEditText issuingAuthorityEdit;
    private MyNewButton saveButton;

    private String emptyText = "";
    /**
     * Fallback only; initViews replaces it with the theme's text2pom attribute read as a string.
     */
    private String toolbarTextColor = "#414141";
    /**
     * Remembers the last validation dialog so repeated save taps while one is still showing do not
     * stack further dialogs.
     */
    private Dialog activeDialog = null;
    /**
     * A single pattern (four-digit year, two-digit month and day) is used both to write the date
     * fields and to parse them back for the picker, so any text not in this pattern makes the
     * picker fail to open.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private ConfirmDialogParams lastMessageDialog = null;

    NavController navController;
    /**
     * Default theme, kept when resolving the user's theme in initViews throws.
     */
    int themeRes = R.style.LightTheme;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_junior_dodaj_dziecko, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // Must come before initViews, which uses activity for the NavController, the theme and the
        // spinner data.
        activity = (JuniorActivity) getActivity();
        initViews(view);
        // The listener goes on before the adapter is set, so the Spinner's own report of its
        // selection after layout reaches onItemSelected and sets the document fields' visibility.
        documentTypeSpinner.setOnItemSelectedListener(this);
        setupSpinner();
        // Runs after setupSpinner because selectDocumentType needs the adapter's items to be in
        // place to select a position.
        fillForm();
        setupListeners();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for the keyboard to be shown and the window to shrink above it, so the long form
        // can scroll past the keyboard.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // onActivityCreated runs after onViewCreated, so getView() is non-null here; this hides
        // the keyboard once at startup even though onCreate requested it visible.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void initViews(View view) {
        navController = Navigation.findNavController(activity, R.id.my_nav_host_junior_fragment);
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);

        themeRes = R.style.LightTheme;
        // Any failure while resolving the theme is swallowed and LightTheme stays in effect for
        // the attribute lookup below.
        try {
            themeRes = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }

        TypedArray a = activity.getTheme().obtainStyledAttributes(themeRes, new int[]{R.attr.text2pom});
        toolbarTextColor = a.getString(0);
        a.recycle();

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);

        setupToolbar();

        firstNameEdit = (MyNewEditText) view.findViewById(R.id.junior_dodaj_dziecko_imie_edit);
        secondNameEdit = (MyNewEditText) view.findViewById(R.id.junior_dodaj_dziecko_imie_drugie_edit);
        lastNameEdit = (MyNewEditText) view.findViewById(R.id.junior_dodaj_dziecko_nazwisko_edit);
        peselEdit = (MyNewEditText) view.findViewById(R.id.junior_dodaj_dziecko_pesel_edit);
        phoneEdit = (MyNewEditText) view.findViewById(R.id.junior_dodaj_dziecko_telefon_edit);
        emailEdit = (MyNewEditText) view.findViewById(R.id.junior_dodaj_dziecko_email_edit);

        documentTypeSpinner = (Spinner) view.findViewById(R.id.junior_dodaj_dziecko_typ_dokumentu_spinner);
        Drawable spinnerDrawable = documentTypeSpinner.getBackground();
        // Assumes the spinner background is a LayerDrawable with at least two layers; layer 1
        // (presumably the arrow) is tinted with the accent colour, and any other background throws
        // a ClassCastException.
        LayerDrawable ld = (LayerDrawable) spinnerDrawable;
        DrawableCompat.setTint(ld.getDrawable(1), ThemeColors.getInstance().getAccentColor());

        documentLabel = (TextView) view.findViewById(R.id.junior_dodaj_dziecko_dokument_label);
        // Document fields start hidden; they appear only when onItemSelected reports a position
        // other than 0.
        documentLabel.setVisibility(View.GONE);
        documentEdit = (MyNewEditText) view.findViewById(R.id.junior_dodaj_dziecko_dokument_edit);
        documentEdit.setVisibility(View.GONE);

        issueDateLabel = (TextView) view.findViewById(R.id.junior_dodaj_dziecko_dokument_data_wydania_label);
        issueDateLabel.setVisibility(View.GONE);

        issueDateLayout = (TextInputLayout) view.findViewById(R.id.junior_dodaj_dziecko_dokument_data_wydania_til);
        issueDateLayout.setEndIconDrawable(R.drawable.ic_icon_kalendarz);
        issueDateLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        DrawableCompat.setTint(issueDateLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        issueDateLayout.setVisibility(View.GONE);

        issueDateEdit = (EditText) view.findViewById(R.id.junior_dodaj_dziecko_dokument_data_wydania_edit);
        // TYPE_NULL stops the keyboard from editing the date, so its text changes only through
        // onItemSelected, fillForm or onDateSelected.
        issueDateEdit.setInputType(InputType.TYPE_NULL);

        validUntilLabel = (TextView) view.findViewById(R.id.junior_dodaj_dziecko_dokument_data_waznosci_label);
        validUntilLabel.setVisibility(View.GONE);

        validUntilLayout = (TextInputLayout) view.findViewById(R.id.junior_dodaj_dziecko_dokument_data_waznosci_til);
        validUntilLayout.setEndIconDrawable(R.drawable.ic_icon_kalendarz);
        validUntilLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        DrawableCompat.setTint(validUntilLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        validUntilLayout.setVisibility(View.GONE);

        validUntilEdit = (EditText) view.findViewById(R.id.junior_dodaj_dziecko_dokument_data_waznosci_edit);
        validUntilEdit.setInputType(InputType.TYPE_NULL);

        issuingAuthorityLabel = (TextView) view.findViewById(R.id.junior_dodaj_dziecko_organ_wydajacy_label);
        issuingAuthorityLabel.setVisibility(View.GONE);
        issuingAuthorityEdit = (MyNewEditText) view.findViewById(R.id.junior_dodaj_dziecko_organ_wydajacy_edit);
        issuingAuthorityEdit.setVisibility(View.GONE);

        saveButton = (MyNewButton) view.findViewById(R.id.junior_dodaj_dziecko_button);
    }

    private void setupToolbar() {
        // The back arrow simply delegates to the activity's back handling; the toolbar menu is
        // hidden on this screen.
        toolbarText.setText(getString(R.string.dodaj_dane_dziecka));

        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(v -> onBackClick(v));
    }

    private void setupSpinner() {
        // Item order comes straight from activity.getDocumentTypes(); onItemSelected treats index
        // 0 as the no-document entry.
        SpinnerAdapter<String> spinnerArrayAdapter = new SpinnerAdapter<>(activity.getApplicationContext(), activity.getDocumentTypes());
        documentTypeSpinner.setAdapter(spinnerArrayAdapter);
    }

    private void setupListeners() {
        issueDateLayout.setEndIconOnClickListener(v -> onIssueDateIconClick(v));
        issueDateEdit.setOnClickListener(v -> onIssueDateClick(v));

        validUntilLayout.setEndIconOnClickListener(v -> onValidUntilIconClick(v));
        validUntilEdit.setOnClickListener(v -> onValidUntilClick(v));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is stored or navigated on a failed check; on success collectData
                // replaces the activity's profile before leaving, so the next screen sees the new
                // data.
                if (validateForm()) {
                    collectData();
                    navController.navigate(R.id.action_juniorDodajDzieckoFragment_to_juniorDodajDaneDzieckaZgodyFragment);
                }
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any exception here, for example from views not yet bound, is swallowed and the
        // visibility stays as it was.
        try {
            if (activity.getDocumentTypes() != null) {
                // Position 0 hides the document fields and resets them: number and authority
                // blanked, both dates set to today, so a later tap on a date field still parses.
                if (position == 0) {
                    setDocumentFieldsVisible(false);
                    documentEdit.setText("");
                    issueDateEdit.setText(dateFormat.format(new Date()));
                    validUntilEdit.setText(dateFormat.format(new Date()));
                    issuingAuthorityEdit.setText("");
                } else {
                    setDocumentFieldsVisible(true);
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void onBackClick(View v) {
        activity.onBackPressed();
    }

    @Override
    public void onAction() {
        // Called through SimpleCallback; leaves this form for the junior main screen without
        // saving.
        navController.navigate(R.id.action_juniorDodajDzieckoFragment_to_juniorMainFragment);
    }

    private void setDocumentFieldsVisible(boolean isVisible) {
        documentLabel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        documentEdit.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        issueDateLabel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        issueDateLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        validUntilLabel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        validUntilLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        issuingAuthorityLabel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        issuingAuthorityEdit.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void fillForm() {
        // With a selected profile every field is prefilled from it; with none, document fields get
        // blank text and today's date so the date pickers can parse them.
        if (activity.getSelectedSetup() != null) {
            firstNameEdit.setText(activity.getSelectedSetup().getFirstName());
            secondNameEdit.setText(activity.getSelectedSetup().getSecondName());
            lastNameEdit.setText(activity.getSelectedSetup().getLastName());
            peselEdit.setText(activity.getSelectedSetup().getPesel());
            phoneEdit.setText(activity.getSelectedSetup().getPhone());
            emailEdit.setText(activity.getSelectedSetup().getEmail());

            // Selects the spinner entry before the document fields are filled; the visibility
            // change itself comes later through onItemSelected.
            selectDocumentType(activity.getSelectedSetup().getDocumentType());

            documentEdit.setText(activity.getSelectedSetup().getDocumentNumber());
            issueDateEdit.setText(activity.getSelectedSetup().getIssueDate());
            validUntilEdit.setText(activity.getSelectedSetup().getValidUntil());
            issuingAuthorityEdit.setText(activity.getSelectedSetup().getIssuingAuthority());
        } else {
            documentEdit.setText(emptyText);
            issueDateEdit.setText(dateFormat.format(new Date()));
            validUntilEdit.setText(dateFormat.format(new Date()));
            issuingAuthorityEdit.setText(emptyText);
        }
    }

    /**
     * The spinner argument is not used; the search runs over activity.getDocumentTypes(), ignoring
     * case, and returns the first match. Example: "paszport" matches an item "Paszport" at index 2
     * and returns 2; no match, or an exception while reading the list, returns 0, the no-document
     * entry.
     */
    private int findSpinnerIndex(Spinner spinner, String searchString) {
        int index = 0;
        try {
            for (int i = 0; i < activity.getDocumentTypes().size(); i++) {
                if (activity.getDocumentTypes().get(i).equalsIgnoreCase(searchString)) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return index;
    }

    private void selectDocumentType(String documentType) {
        try {
            String docTypeName = "Brak";
            // Maps the stored one-letter code (trimmed, any case) to a spinner label: D, P and L
            // have labels, any other code falls back to "Brak". A null code throws inside the try,
            // so the selection is left unchanged.
            if (documentType.trim().equalsIgnoreCase("D")) {
                docTypeName = "Dowód osobisty";
            } else if (documentType.trim().equalsIgnoreCase("P")) {
                docTypeName = "Paszport";
            } else if (documentType.trim().equalsIgnoreCase("L")) {
                docTypeName = "Legitymacja";
            }

            // If the label is missing from the list, index 0 is selected.
            int docTypeIndex = findSpinnerIndex(documentTypeSpinner, docTypeName);
            documentTypeSpinner.setSelection(docTypeIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void collectData() {
        ChildProfile childProfile = new ChildProfile();
        childProfile.setFirstName(firstNameEdit.getText().toString().trim());
        childProfile.setSecondName(secondNameEdit.getText().toString().trim());
        childProfile.setLastName(lastNameEdit.getText().toString().trim());
        childProfile.setPesel(peselEdit.getText().toString().trim());
        childProfile.setPhone(phoneEdit.getText().toString().trim());
        childProfile.setEmail(emailEdit.getText().toString().trim());

        // Reverse of selectDocumentType: the selected label maps back to D, P or L; "Brak" or an
        // unrecognised label leaves the document type unset, but the document text fields below
        // are still copied.
        if (!activity.getDocumentTypes().get(documentTypeSpinner.getSelectedItemPosition()).trim().equalsIgnoreCase("Brak")) {
            if (activity.getDocumentTypes().get(documentTypeSpinner.getSelectedItemPosition()).trim().equalsIgnoreCase("Dowód osobisty")) {
                childProfile.setDocumentType("D");
            } else if (activity.getDocumentTypes().get(documentTypeSpinner.getSelectedItemPosition()).trim().equalsIgnoreCase("Paszport")) {
                childProfile.setDocumentType("P");
            } else if (activity.getDocumentTypes().get(documentTypeSpinner.getSelectedItemPosition()).trim().equalsIgnoreCase("Legitymacja")) {
                childProfile.setDocumentType("L");
            }
        }

        childProfile.setDocumentNumber(documentEdit.getText().toString().trim());
        childProfile.setIssueDate(issueDateEdit.getText().toString().trim());
        childProfile.setValidUntil(validUntilEdit.getText().toString().trim());
        childProfile.setIssuingAuthority(issuingAuthorityEdit.getText().toString().trim());

        // The activity's selected profile is replaced by this newly built object, not merged into
        // the previous one.
        activity.setSelectedSetup(childProfile);
    }

    private void onIssueDateIconClick(View v) {
        try {
            // Focus is requested before opening the picker because onDateSelected chooses its
            // target field by focus; a direct tap on the edit already focuses it.
            issueDateEdit.requestFocus();
            // Text that does not match yyyy-MM-dd, such as an empty field, throws ParseException,
            // which is only logged, so no picker appears.
            showDatePicker(dateFormat.parse(issueDateEdit.getText().toString()).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void onIssueDateClick(View v) {
        try {
            showDatePicker(dateFormat.parse(issueDateEdit.getText().toString()).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void onValidUntilIconClick(View v) {
        try {
            validUntilEdit.requestFocus();
            showDatePicker(dateFormat.parse(validUntilEdit.getText().toString()).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void onValidUntilClick(View v) {
        try {
            showDatePicker(dateFormat.parse(validUntilEdit.getText().toString()).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order — first name, last name, PESEL present, PESEL valid — and the first
     * failure wins. A field holding only spaces counts as empty. Second name, phone, email and the
     * document fields are not checked. On failure a warning dialog is shown unless one is already
     * showing, the failing field gets focus, and false is returned.
     */
    private boolean validateForm() {
        EditText currentEdit;

        if (firstNameEdit.getText().toString().trim().equalsIgnoreCase(emptyText)) {
            if (activeDialog == null || !activeDialog.isShowing()) {
                activeDialog = AppUtils.createAlertDialog(showMessageDialog(getString(R.string.imie_nie_moze_byc_puste)));
                activity.styleDialog(activeDialog);
            }

            currentEdit = firstNameEdit;
        } else if (lastNameEdit.getText().toString().trim().equalsIgnoreCase(emptyText)) {
            if (activeDialog == null || !activeDialog.isShowing()) {
                activeDialog = AppUtils.createAlertDialog(showMessageDialog(getString(R.string.nazwisko_nie_moze_byc_puste)));
                activity.styleDialog(activeDialog);
            }

            currentEdit = lastNameEdit;
        } else if (peselEdit.getText().toString().trim().equalsIgnoreCase(emptyText)) {
            if (activeDialog == null || !activeDialog.isShowing()) {
                activeDialog = AppUtils.createAlertDialog(showMessageDialog(getString(R.string.pesel_pusty)));
                activity.styleDialog(activeDialog);
            }

            currentEdit = peselEdit;
        } else if (!App.component.clock().isValidPesel(peselEdit.getText().toString().trim())) {
            if (activeDialog == null || !activeDialog.isShowing()) {
                activeDialog = AppUtils.createAlertDialog(showMessageDialog(getString(R.string.nieprawidlowy_pesel)));
                activity.styleDialog(activeDialog);
            }

            currentEdit = peselEdit;
        } else {
            return true;
        }

        currentEdit.requestFocus();

        return false;
    }

    /**
     * Builds the dialog parameters only and does not display anything itself: the title is the
     * warning string uppercased with Polish locale rules, the positive label is the system OK, the
     * negative label is empty, and every callback does nothing. The result is also kept in
     * lastMessageDialog.
     */
    private ConfirmDialogParams showMessageDialog(String messageText) {
        lastMessageDialog = new ConfirmDialogParams(
                activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                messageText,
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
                });

        return lastMessageDialog;
    }

    private void showDatePicker(long date) {
        Bundle bundle = new Bundle();
        // The picker receives the starting date under the key "data" as epoch milliseconds, as
        // produced by Date.getTime().
        bundle.putLong("data", date);

        DataMenuFragment dataMenuFragment = new DataMenuFragment();
        dataMenuFragment.setArguments(bundle);
        // Registers this fragment as the target with request code 300; the picked date comes back
        // through onDateSelected.
        dataMenuFragment.setTargetFragment(JuniorDodajDzieckoFragment.this, 300);
        dataMenuFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    @Override
    public void onDateSelected(long date) {
        // The picked date goes into whichever date field (or its layout) has focus
        if (issueDateEdit.hasFocus()) {
            // Written in the same yyyy-MM-dd pattern so the next tap on this field can parse it
            // again.
            issueDateEdit.setText(dateFormat.format(new java.util.Date(date)));
        } else if (issueDateLayout.hasFocus()) {
            issueDateEdit.setText(dateFormat.format(new java.util.Date(date)));
        } else if (validUntilEdit.hasFocus()) {
            validUntilEdit.setText(dateFormat.format(new java.util.Date(date)));
        } else if (validUntilLayout.hasFocus()) {
            validUntilEdit.setText(dateFormat.format(new java.util.Date(date)));
        }
    }
}
